/*
 * Turns payment bills held as DynamicObjects into the request data an electronic banking service
 * reads: one PayDetail per entry row for a payment batch, or a PayStatusBody for manually changing
 * entry statuses. Both constructors fix the bill list and batch sequence id, and every method
 * reads from them. Account number and currency come from the first bill only. getPayDetail walks
 * every entry of every bill, and its detail ids are the entry primary keys that getUpdateBody
 * later matches against. getUpdateBody accepts only a single bill.
 */
package kd.tmc.bei.business.ebservice.request.datasource.bankagent;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.business.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.bei.business.helper.BankPayQueryExtHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusDetail;

public class BankAgentRequestDataSource implements IEBRequestDataSource {

    /**
     * Must be non-empty, because getAcctNo and getCurrency read element 0 without a check.
     */
    private List<DynamicObject> bankAgentBillList;
    /**
     * Returned both as batch sequence id and as batch business number, and stamped on every
     * PayDetail.
     */
    private String batchSeqId;

    /**
     * The batch id is the bill's serialnumber, so it matches the batch id getUpdateBody writes
     * from the same field.
     */
    public BankAgentRequestDataSource(DynamicObject bankAgentBill) {
        this.batchSeqId = bankAgentBill.getString("serialnumber");
        this.bankAgentBillList = Collections.singletonList(bankAgentBill);
    }

    /**
     * The caller supplies the batch id. The list must be non-empty, and getUpdateBody further
     * requires it to hold exactly one bill.
     */
    public BankAgentRequestDataSource(String batchSeqId, List<DynamicObject> bankAgentBillList) {
        this.batchSeqId = batchSeqId;
        this.bankAgentBillList = bankAgentBillList;
    }

    @Override
    public String getBatchSeqId() {
        return batchSeqId;
    }

    @Override
    public String getBatchBizNo() {
        return batchSeqId;
    }

    @Override
    public String getAcctNo() {
        // Assumes all bills in the batch share the first bill's paying account; an empty list or
        // unset accountbank throws.
        return this.bankAgentBillList.get(0).getDynamicObject("accountbank").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        // Same first-bill assumption as getAcctNo; this currency code is also copied into each
        // detail's pay currency for cross-border bills.
        return this.bankAgentBillList.get(0).getDynamicObject("currency").getString("number");
    }

    @Override
    public List<PayDetail> getPayDetail() {
        List<PayDetail> list = new ArrayList<PayDetail>(10);
        // Fetched once per call and applied to every entry of every bill.
        Set<String> extFieldSet = BankPayQueryExtHelper.getPayExtDataExtFields();
        for (DynamicObject bankAgentBill : this.bankAgentBillList) {
            boolean isIndividual = bankAgentBill.getBoolean("ispersonpay");
            boolean isTranspay = bankAgentBill.getBoolean("istranspay");
            DynamicObjectCollection entries = bankAgentBill.getDynamicObjectCollection("entrys");
            // Built once per bill, not per entry, so all entries of a bill share and re-serialize
            // the same map.
            Map<String, String> extDatas = new HashMap<>(16);
            // A null or empty description becomes "", so the abstract message is never null.
            String abstractMsg = EmptyUtil.isEmpty(bankAgentBill.getString("description")) ? "" : bankAgentBill.getString("description");
            for (DynamicObject entryInfo : entries) {
                PayDetail detail = new PayDetail();
                // 第一层
                detail.setBatchSeqID(this.batchSeqId);
                extDatas.put("idempotency", "true");
                // 第二层
                detail.setDetailSeqID(entryInfo.getPkValue().toString());
                detail.setDetailBizNo(entryInfo.getString("sourceentryid"));
                detail.setIncomeAccName(entryInfo.getString("recname"));
                detail.setIncomeAccNo(entryInfo.getString("recaccountbank"));
                detail.setIncomeBankName(entryInfo.getString("recbank"));
                detail.setIncomeCnapsCode(entryInfo.getString("recbanknumber"));
                // The bank address is filled from the receiving city, the same value as the income
                // city below.
                detail.setIncomeBankAddress(entryInfo.getString("reccity"));

                detail.setIncomeCountry("CHN");
                detail.setIncomeProvince(entryInfo.getString("recprovince"));
                detail.setIncomeCity(entryInfo.getString("reccity"));
                // Rounded half-up to two decimals, e.g. 12.345 becomes 12.35 and 100 becomes
                // 100.00; a null recamount throws.
                BigDecimal amount = entryInfo.getBigDecimal("recamount").setScale(2, RoundingMode.HALF_UP);
                detail.setAmount(String.valueOf(amount));
                // A bill-level value applied to every entry; when null, no booking time is set.
                Date expectDealTime = bankAgentBill.getDate("expectdealtime");
                if (expectDealTime != null) {
                    detail.setBookingTime(DateUtils.formatString(expectDealTime, "yyyyMMddHHmmss"));
                }
                String entryRemark = entryInfo.getString("remark");
                // An empty entry remark falls back to a localized default text.
                if (EmptyUtil.isEmpty(entryRemark)){
                    entryRemark = ResManager.loadKDString("代发", "BankRequestBodyHelper_0", "tmc-bei-business");
                }
                //分录附言
                detail.setExplanation(entryRemark);
                //单据大标题-业务摘要
                detail.setAbstractMsg(abstractMsg);
                //是否加急
                detail.setUrgent(bankAgentBill.getBoolean("isurgent"));
                //是否强制执行
                detail.setForce(false);
                detail.setUseCode("-1");
                detail.setUseCN(bankAgentBill.getString("usecn"));
                detail.setVerifyField("");
                detail.setEmail(entryInfo.getString("recemail"));
                // Taken from the bill, so every entry of one bill gets the same income type.
                if (isIndividual) {
                    detail.setIncomeType("individual");
                } else {
                    detail.setIncomeType("company");
                }
                detail.setMergeFlag(entryInfo.getBoolean("isagencypersonpay"));
                detail.setCertType(entryInfo.getString("certtype"));
                detail.setCertNum(entryInfo.getString("certnum"));
                detail.setMobile(entryInfo.getString("mobile"));

                // The cross-border fields below are filled only for bills flagged istranspay;
                // otherwise they stay unset.
                if (isTranspay) {
                    detail.setIncomeAreaCode("");
                    detail.setIncomeSwiftCode(entryInfo.getString("incomeswiftcode"));
                    detail.setFeeNo("");
                    detail.setPayerFeeType(bankAgentBill.getString("payerfeetype"));
                    detail.setPayerFeeAccNo(bankAgentBill.getString("payerfeeaccno"));
                    DynamicObject feeCurrency = bankAgentBill.getDynamicObject("payerfeecurrency");
                    if (feeCurrency != null) {
                        detail.setPayerFeeCurrency(feeCurrency.getString("number"));
                    }
                    detail.setPaymentMethod(entryInfo.getString("paymentmethod"));
                    detail.setServiceLevel(bankAgentBill.getString("servicelevel"));

                    // Rounded half-up to six decimals, e.g. 6.1234567 becomes 6.123457; a null
                    // rate throws here.
                    detail.setExchangeRate(bankAgentBill.getBigDecimal("tolexchangerate").setScale(6, RoundingMode.HALF_UP).toString());
                    // Reuses the already rounded amount string; the exchange rate is not applied
                    // to it.
                    detail.setActualAmount(detail.getAmount());
                    detail.setIncomeBankCode(entryInfo.getString("incomebankcode"));
                    detail.setTransactionRemarks(entryInfo.getString("transremarks"));
                    detail.setPayCurrency(bankAgentBill.getDynamicObject("currency").getString("number"));
                    detail.setExContract(bankAgentBill.getString("excontract"));
                    detail.setProxyAccNo(bankAgentBill.getString("proxyaccno"));
                    detail.setProxyAccName(bankAgentBill.getString("proxyaccname"));
                    detail.setProxyBankCountry(bankAgentBill.getString("proxybankcountry"));
                    detail.setProxyBankArea(bankAgentBill.getString("proxybankarea"));
                    detail.setProxyBankSwiftCode(bankAgentBill.getString("proxyswiftcode"));
                    detail.setProxyBankName(bankAgentBill.getString("proxybankname"));
                    detail.setProxyBankAddress(bankAgentBill.getString("proxybankadds"));
                    // Copies payer values set above, so these lines must stay after them; the
                    // proxy fee currency stays null when payerfeecurrency is missing.
                    detail.setProxyFeeType(detail.getPayerFeeType());
                    detail.setProxyFeeCurrency(detail.getPayerFeeCurrency());

                    detail.setIncomeAddress(entryInfo.getString("incomeradds"));
                    detail.setIncomeBankLocalClearingCode("");
                    detail.setIncomeBankLocalClearingBranchCode("");
                    detail.setIncomeBankLocalClearingBranchsubCode("");
                    // The receiver name repeats the income account name, and the bank country
                    // repeats the "CHN" set earlier.
                    detail.setReceiverName(detail.getIncomeAccName());
                    detail.setReceiverAddress(entryInfo.getString("incomeradds"));
                    detail.setIncomeBankCountry(detail.getIncomeCountry());
                    detail.setDeliveryMethod(entryInfo.getString("deliverymethod"));
                    detail.setChequeType(entryInfo.getString("chequetype"));
                    detail.setChequeUsage(entryInfo.getString("chequeusage"));
                    detail.setSettlementMethod(bankAgentBill.getString("settlementmethod"));
                    detail.setBeneFPSId(entryInfo.getString("paymentfps"));
                    detail.setBeneCountryCode(entryInfo.getString("paymentareacode"));
                    detail.setNotify(entryInfo.getBoolean("inforpayment"));
                    detail.setBeneEmail(entryInfo.getString("informrecemail"));
                    // Written into the shared per-bill map, so they appear in the ext data of
                    // every entry of this bill.
                    extDatas.put("applyname",bankAgentBill.getString("applyname"));
                    extDatas.put("applyphone",bankAgentBill.getString("applyphone"));
                }

                // A configured field is copied only if the bill has that property and its value is
                // a String; same-named keys put earlier are overwritten.
                if (!extFieldSet.isEmpty()) {
                    for (String extField:extFieldSet) {
                        if (bankAgentBill.containsProperty(extField) && bankAgentBill.get(extField) instanceof String) {
                            extDatas.put(extField,bankAgentBill.getString(extField));
                        }
                    }
                }
                // Serialized per detail, so each detail carries a JSON snapshot of the map as it
                // is at that point.
                detail.setExtData(JSON.toJSONString(extDatas));

                list.add(detail);
            }
        }
        // Empty when no bill has entries.
        return list;
    }

    /**
     * 支付状态更新
     */
    @Override
    public PayStatusBody getUpdateBody(Map<Long,String> updateStatusMap) {
        // Demands exactly one bill; an empty list also fails here, despite the message.
        if (this.bankAgentBillList.size() != 1) {
            throw new IllegalArgumentException("Bank bill size can not > 1");
        }
        DynamicObject bankAgentBill = bankAgentBillList.get(0);
        List<PayStatusDetail> details = new ArrayList<PayStatusDetail>(updateStatusMap.size());
        for (DynamicObject entry : bankAgentBill.getDynamicObjectCollection("entrys")) {
            // Entries whose id is not a key in the map are left out.
            Long key = entry.getLong("id");
            if (!updateStatusMap.containsKey(key)) continue;
            String entry_Status = updateStatusMap.get(key);
            // Entries whose requested status is NC are skipped and produce no detail.
            if (BeBillStatusEnum.NC.getValue().equals(entry_Status)) {
                continue;
            }
            PayStatusDetail detail = new PayStatusDetail();
            detail.setDetailSeqID(key.toString());
            detail.setBatchSeqID(bankAgentBill.getString("serialnumber"));
            // TS maps to modify status 12, and every other status reaching here maps to 13.
            detail.setModifyStatus(entry_Status.equals(BeBillStatusEnum.TS.getValue()) ? 12 : 13);
            // Every detail reports the bank-success return status, whatever the requested status.
            detail.setUpdateStatus(BankReturnStatusEnum.BANK_SUCCESS.getValue());
            detail.setUpdateReason(ResManager.loadKDString("交易未确认，经核实，手工修改状态。", "BankRequestBodyHelper_2", "tmc-bei-business"));
            // Loads the current user once per included entry to put the localized user name in the
            // operator field.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
            detail.setOperator(user.getLocaleString("name").getLocaleValue());
            details.add(detail);
        }
        PayStatusBody body = new PayStatusBody();
        // If every entry was skipped, a business exception with a localized message is thrown and
        // the body is discarded.
        if (details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("页面数据未变化，请选择要执行的数据。", "BankRequestBodyHelper_3", "tmc-bei-business"));
        }
        body.setTotalCount(details.size());
        body.setDetails(details);
        return body;
    }
}
