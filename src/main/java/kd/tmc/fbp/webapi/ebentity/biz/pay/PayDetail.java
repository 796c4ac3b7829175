/*
 * Request and reply bean for one payment detail sent to the bank gateway. With the field-based
 * JSON features, fastjson2 works on the private fields themselves, so each field name is its JSON
 * key and fields with only a setter are still written. The fields after the reply marker have
 * getters but no setters, so only deserialization fills them. Setters store values as given, and
 * the booleans read false when never set or absent from the JSON.
 */
package kd.tmc.fbp.webapi.ebentity.biz.pay;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONType;

/**
 * 付款明细：请求银企网关的一笔付款，以及网关应答的该笔处理结果（按字段序列化）
 */
@JSONType(serializeFeatures = JSONWriter.Feature.FieldBased, deserializeFeatures = JSONReader.Feature.FieldBased)
public class PayDetail {

    /**
     * Spelled with a capital ID, unlike bankBatchSeqId; renaming any field here changes its JSON
     * key.
     */
    private String batchSeqID;

    /**
     * A separate key from the reply field bankDetailSeqId.
     */
    private String detailSeqID;

    /**
     * Java code can write this field but not read it, since it has a setter and no getter, yet it
     * still appears in the JSON.
     */
    private String detailBizNo;

    /**
     * One of the few request fields with a getter, alongside batchSeqID, detailSeqID,
     * incomeCountry, amount, payerFeeType and payerFeeCurrency.
     */
    private String incomeAccName;

    private String incomeAccNo;

    private String incomeBankName;

    private String incomeCnapsCode;

    private String incomeBankAddress;

    private String incomeCountry;

    private String incomeProvince;

    private String incomeCity;

    /**
     * Kept as text, so the caller controls its format; nothing here parses or rounds it.
     */
    private String amount;

    /**
     * Also plain text; this class applies no date type or pattern.
     */
    private String bookingTime;

    private String explanation;

    private String abstractMsg;

    /**
     * Primitive booleans such as urgent, force, mergeFlag and notify read false when never set, so
     * an unset value cannot be told apart from false.
     */
    private boolean urgent;

    private boolean force;

    private String useCode;

    private String useCN;

    private String verifyField;

    private String email;

    private String incomeType;

    private boolean mergeFlag;

    private String certType;

    private String certNum;

    private String mobile;

    private String incomeAreaCode;

    private String incomeSwiftCode;

    private String feeNo;

    private String payerFeeType;

    private String payerFeeAccNo;

    private String payerFeeCurrency;

    private String paymentMethod;

    private String serviceLevel;

    /**
     * Text like amount; this class does no arithmetic between amount, exchangeRate and
     * actualAmount.
     */
    private String exchangeRate;

    private String actualAmount;

    private String incomeBankCode;

    private String transactionRemarks;

    private String payCurrency;

    private String exContract;

    private String proxyAccNo;

    private String proxyAccName;

    private String proxyBankCountry;

    private String proxyBankArea;

    private String proxyBankSwiftCode;

    private String proxyBankName;

    private String proxyBankAddress;

    private String proxyFeeType;

    private String proxyFeeCurrency;

    private String incomeAddress;

    private String incomeBankLocalClearingCode;

    private String incomeBankLocalClearingBranchCode;

    /**
     * The JSON key has exactly this spelling, with a lower-case "sub".
     */
    private String incomeBankLocalClearingBranchsubCode;

    private String receiverName;

    private String receiverAddress;

    private String incomeBankCountry;

    private String deliveryMethod;

    private String chequeType;

    private String chequeUsage;

    private String settlementMethod;

    private String beneFPSId;

    private String beneCountryCode;

    private boolean notify;

    private String beneEmail;

    /**
     * Free text stored as given; any structure inside it is up to the caller.
     */
    private String extData;

    // 网关应答
    private String ebStatus;

    /**
     * This field and the reply fields after it share their names with SyncStatusDetail; ebStatus,
     * just before it, has no counterpart there.
     */
    private String ebStatusMsg;

    private String ebSeqId;

    private String bankMsg;

    private String bankBatchSeqId;

    private String bankDetailSeqId;

    private String responseSerialNo;

    public String getBatchSeqID() {
        return batchSeqID;
    }

    /**
     * Stores the value unchanged, with no trimming or validation.
     */
    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public void setDetailBizNo(String detailBizNo) {
        this.detailBizNo = detailBizNo;
    }

    public String getIncomeAccName() {
        return incomeAccName;
    }

    public void setIncomeAccName(String incomeAccName) {
        this.incomeAccName = incomeAccName;
    }

    public void setIncomeAccNo(String incomeAccNo) {
        this.incomeAccNo = incomeAccNo;
    }

    public void setIncomeBankName(String incomeBankName) {
        this.incomeBankName = incomeBankName;
    }

    public void setIncomeCnapsCode(String incomeCnapsCode) {
        this.incomeCnapsCode = incomeCnapsCode;
    }

    public void setIncomeBankAddress(String incomeBankAddress) {
        this.incomeBankAddress = incomeBankAddress;
    }

    public String getIncomeCountry() {
        return incomeCountry;
    }

    public void setIncomeCountry(String incomeCountry) {
        this.incomeCountry = incomeCountry;
    }

    public void setIncomeProvince(String incomeProvince) {
        this.incomeProvince = incomeProvince;
    }

    public void setIncomeCity(String incomeCity) {
        this.incomeCity = incomeCity;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The text goes into the JSON unchanged, so "100.5" stays "100.5".
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setBookingTime(String bookingTime) {
        this.bookingTime = bookingTime;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public void setAbstractMsg(String abstractMsg) {
        this.abstractMsg = abstractMsg;
    }

    public void setUrgent(boolean urgent) {
        this.urgent = urgent;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setUseCode(String useCode) {
        this.useCode = useCode;
    }

    public void setUseCN(String useCN) {
        this.useCN = useCN;
    }

    public void setVerifyField(String verifyField) {
        this.verifyField = verifyField;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIncomeType(String incomeType) {
        this.incomeType = incomeType;
    }

    public void setMergeFlag(boolean mergeFlag) {
        this.mergeFlag = mergeFlag;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setCertNum(String certNum) {
        this.certNum = certNum;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setIncomeAreaCode(String incomeAreaCode) {
        this.incomeAreaCode = incomeAreaCode;
    }

    public void setIncomeSwiftCode(String incomeSwiftCode) {
        this.incomeSwiftCode = incomeSwiftCode;
    }

    public void setFeeNo(String feeNo) {
        this.feeNo = feeNo;
    }

    /**
     * payerFeeType and payerFeeCurrency are the only fee fields with getters; the others are
     * write-only from Java.
     */
    public String getPayerFeeType() {
        return payerFeeType;
    }

    public void setPayerFeeType(String payerFeeType) {
        this.payerFeeType = payerFeeType;
    }

    public void setPayerFeeAccNo(String payerFeeAccNo) {
        this.payerFeeAccNo = payerFeeAccNo;
    }

    public String getPayerFeeCurrency() {
        return payerFeeCurrency;
    }

    public void setPayerFeeCurrency(String payerFeeCurrency) {
        this.payerFeeCurrency = payerFeeCurrency;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setServiceLevel(String serviceLevel) {
        this.serviceLevel = serviceLevel;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public void setActualAmount(String actualAmount) {
        this.actualAmount = actualAmount;
    }

    public void setIncomeBankCode(String incomeBankCode) {
        this.incomeBankCode = incomeBankCode;
    }

    public void setTransactionRemarks(String transactionRemarks) {
        this.transactionRemarks = transactionRemarks;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
    }

    public void setExContract(String exContract) {
        this.exContract = exContract;
    }

    public void setProxyAccNo(String proxyAccNo) {
        this.proxyAccNo = proxyAccNo;
    }

    public void setProxyAccName(String proxyAccName) {
        this.proxyAccName = proxyAccName;
    }

    public void setProxyBankCountry(String proxyBankCountry) {
        this.proxyBankCountry = proxyBankCountry;
    }

    public void setProxyBankArea(String proxyBankArea) {
        this.proxyBankArea = proxyBankArea;
    }

    public void setProxyBankSwiftCode(String proxyBankSwiftCode) {
        this.proxyBankSwiftCode = proxyBankSwiftCode;
    }

    public void setProxyBankName(String proxyBankName) {
        this.proxyBankName = proxyBankName;
    }

    public void setProxyBankAddress(String proxyBankAddress) {
        this.proxyBankAddress = proxyBankAddress;
    }

    public void setProxyFeeType(String proxyFeeType) {
        this.proxyFeeType = proxyFeeType;
    }

    public void setProxyFeeCurrency(String proxyFeeCurrency) {
        this.proxyFeeCurrency = proxyFeeCurrency;
    }

    public void setIncomeAddress(String incomeAddress) {
        this.incomeAddress = incomeAddress;
    }

    public void setIncomeBankLocalClearingCode(String incomeBankLocalClearingCode) {
        this.incomeBankLocalClearingCode = incomeBankLocalClearingCode;
    }

    public void setIncomeBankLocalClearingBranchCode(String incomeBankLocalClearingBranchCode) {
        this.incomeBankLocalClearingBranchCode = incomeBankLocalClearingBranchCode;
    }

    public void setIncomeBankLocalClearingBranchsubCode(String incomeBankLocalClearingBranchsubCode) {
        this.incomeBankLocalClearingBranchsubCode = incomeBankLocalClearingBranchsubCode;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress;
    }

    public void setIncomeBankCountry(String incomeBankCountry) {
        this.incomeBankCountry = incomeBankCountry;
    }

    public void setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    public void setChequeType(String chequeType) {
        this.chequeType = chequeType;
    }

    public void setChequeUsage(String chequeUsage) {
        this.chequeUsage = chequeUsage;
    }

    public void setSettlementMethod(String settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public void setBeneFPSId(String beneFPSId) {
        this.beneFPSId = beneFPSId;
    }

    public void setBeneCountryCode(String beneCountryCode) {
        this.beneCountryCode = beneCountryCode;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setBeneEmail(String beneEmail) {
        this.beneEmail = beneEmail;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }

    /**
     * Returned exactly as received; this class does not map it to BeBillStatusEnum.
     */
    public String getEbStatus() {
        return ebStatus;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public String getEbSeqId() {
        return ebSeqId;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public String getBankBatchSeqId() {
        return bankBatchSeqId;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    /**
     * Stays null until a reply carrying this key has been deserialized, since the field has no
     * setter.
     */
    public String getResponseSerialNo() {
        return responseSerialNo;
    }
}
