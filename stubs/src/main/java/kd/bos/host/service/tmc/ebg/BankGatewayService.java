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
 */
package kd.bos.host.service.tmc.ebg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public class BankGatewayService {

    public String send(String service, String request) {
        JSONObject body = JSON.parseObject(request);
        if ("statement".equals(service)) {
            return statement(body).toJSONString();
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
}
