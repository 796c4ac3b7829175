/*
 * Stand-in for the bank gateway (an outside server), reached through DispatchServiceHelper by
 * the product's EBGatewayClient: send(service, request JSON) answers a JSON envelope
 * {"code": "0" or an error code, "message": ..., "data": ...} computed from the request and the
 * data file's settings "bankGateway":
 *   {"accounts": {"<account number>": {
 *       "error": "text",          (optional: every request for the account answers this error)
 *       "statements": [{"period": "yyyy-MM", "currency": "CNY", "accName": ..., balances
 *           (accountBalance, reserveBalance, frozenBalance, overdraftBalance, availableBalance,
 *           identificationCode, bankBranch, codeCustomer), "details": [{"transDate": "yyyy-MM-dd",
 *           "transactionAmount": 1, "identificationOfCreditOrDebit": "1", ...}]}]}}}
 * Services are dispatched by name; an unknown service or account answers an error.
 * Service "pay" pays each detail of the request by the settings "bankGateway.payees" (keyed by the
 * detail's incomeAccNo): {"answer": "paid" (default) | "failed" | "processing" | "unknown" |
 * "prefail" | "noanswer", "message": text}. A payer account not served (or with an error) or any
 * "prefail" detail rejects the whole batch before processing (code PRE_PROCESS_FAIL, data: detail id
 * -> reason); "noanswer" details are left out, and when none is answered the gateway times out.
 */
package kd.bos.host.service.tmc.ebg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.Host;

public class BankGatewayService {

    public String send(String service, String request) {
        JSONObject body = JSON.parseObject(request);
        if ("statement".equals(service)) {
            return statement(body).toJSONString();
        }
        if ("pay".equals(service)) {
            return pay(body).toJSONString();
        }
        return envelope("UNSUPPORTED", "unknown service: " + service).toJSONString();
    }

    /** The settings of the account, or null when the gateway does not serve it. */
    private static JSONObject account(String accNo) {
        JSONObject accounts = settings().getJSONObject("accounts");
        return accounts == null || accNo == null ? null : accounts.getJSONObject(accNo);
    }

    /** The error answer for the account (not served, or its configured error), or null. */
    private static JSONObject accountError(String accNo) {
        JSONObject account = account(accNo);
        if (account == null) {
            return envelope("ACCOUNT_NOT_OPEN", "账户" + accNo + "未开通银企直连服务");
        }
        return account.getString("error") == null ? null : envelope("BANK_ERROR", account.getString("error"));
    }

    private static JSONObject settings() {
        JSONObject settings = Host.settings().getJSONObject("bankGateway");
        return settings == null ? new JSONObject() : settings;
    }

    private static JSONObject envelope(String code, String message) {
        JSONObject response = new JSONObject();
        response.put("code", code);
        response.put("message", message);
        return response;
    }

    /**
     * The account's statements of the months between startDate and endDate (yyyy-MM-dd) in the
     * requested currencies (all when none asked), with the details booked inside the window.
     */
    private static JSONObject statement(JSONObject request) {
        JSONObject error = accountError(request.getString("accNo"));
        if (error != null) {
            return error;
        }
        JSONObject account = account(request.getString("accNo"));
        String start = request.getString("startDate");
        String end = request.getString("endDate");
        JSONArray currencies = request.getJSONArray("currencies") == null ? new JSONArray() : request.getJSONArray("currencies");
        JSONArray data = new JSONArray();
        JSONArray statements = account.getJSONArray("statements") == null ? new JSONArray() : account.getJSONArray("statements");
        for (Object item : statements) {
            JSONObject statement = JSON.parseObject(JSON.toJSONString(item));
            String period = statement.getString("period");
            String currency = statement.getString("currency") != null ? statement.getString("currency")
                    : currencies.isEmpty() ? null : currencies.getString(0);
            if (period.compareTo(start.substring(0, 7)) < 0 || period.compareTo(end.substring(0, 7)) > 0
                    || !currencies.isEmpty() && !currencies.contains(currency)) {
                continue;
            }
            statement.remove("period");
            statement.put("accNo", request.getString("accNo"));
            statement.putIfAbsent("accName", request.getString("accName"));
            statement.put("currency", currency);
            statement.put("year", period.substring(0, 4));
            statement.put("month", period.substring(5, 7));
            JSONArray details = new JSONArray();
            for (Object detail : statement.getJSONArray("details") == null ? new JSONArray() : statement.getJSONArray("details")) {
                String date = ((JSONObject) detail).getString("transDate");
                if (date == null || date.compareTo(start) >= 0 && date.compareTo(end) <= 0) {
                    details.add(detail);
                }
            }
            statement.put("details", details);
            data.add(statement);
        }
        JSONObject response = envelope("0", null);
        response.put("data", data);
        return response;
    }

    private static JSONObject pay(JSONObject request) {
        JSONObject accountError = accountError(request.getString("accNo"));
        JSONObject payees = settings().getJSONObject("payees") == null ? new JSONObject() : settings().getJSONObject("payees");
        String batch = request.getString("batchSeqID");
        JSONObject rejected = new JSONObject();
        JSONArray answered = new JSONArray();
        for (Object item : request.getJSONArray("details")) {
            JSONObject detail = (JSONObject) item;
            String id = detail.getString("detailSeqID");
            JSONObject payee = payees.getJSONObject(detail.getString("incomeAccNo"));
            String answer = payee == null || payee.getString("answer") == null ? "paid" : payee.getString("answer");
            String message = payee == null ? null : payee.getString("message");
            if (accountError != null || "prefail".equals(answer)) {
                rejected.put(id, accountError != null ? accountError.getString("message") : message == null ? "收款信息校验未通过" : message);
                continue;
            }
            if ("noanswer".equals(answer)) {
                continue;
            }
            String status = "paid".equals(answer) ? "success" : "failed".equals(answer) ? "fail" : "processing".equals(answer) ? "processing" : "unknown";
            String text = "向" + detail.getString("incomeAccName") + "(" + detail.getString("incomeAccNo") + ")付款" + detail.getString("amount") + "元：" + status;
            JSONObject result = new JSONObject();
            result.put("batchSeqID", batch);
            result.put("detailSeqID", id);
            result.put("ebStatus", status);
            result.put("ebStatusMsg", text);
            result.put("bankMsg", message == null ? text : message);
            result.put("ebSeqId", "EB" + batch + "-" + id);
            result.put("bankBatchSeqId", "BK" + batch);
            result.put("bankDetailSeqId", "BK" + batch + "-" + id);
            result.put("responseSerialNo", "SN" + batch + "-" + id);
            answered.add(result);
        }
        if (!rejected.isEmpty()) {
            JSONObject response = envelope("PRE_PROCESS_FAIL", "处理前失败");
            response.put("data", rejected);
            return response;
        }
        if (answered.isEmpty()) {
            throw new KDException(new ErrorCode("TIMEOUT", "银企网关响应超时：批次" + batch + "无应答"));
        }
        JSONObject data = new JSONObject();
        data.put("batchSeqID", batch);
        data.put("details", answered);
        JSONObject response = envelope("0", null);
        response.put("data", data);
        return response;
    }
}
