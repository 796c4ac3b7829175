/*
 * Carries one balance query through processing. It holds the fixed BalanceQueryParam given at
 * construction, plus settings filled in later: accounts, their SWIFT codes, account, currency,
 * bank version, org and request ids. Only queryParam is final, and every other field stays null
 * until its setter is called.
 */
package kd.tmc.bei.business.opservice.queryinfo;

import java.util.List;

import kd.tmc.bei.business.opservice.param.BalanceQueryParam;

/**
 * 余额查询消息：查询参数及一批账号（同币别、同接口）
 */
public class BalanceQueryInfo {

    private final BalanceQueryParam queryParam;

    private List<String> bankAccts;

    /**
     * Holds a list, not a single code, even though the name is singular.
     */
    private List<String> swiftCode;

    /**
     * The id fields are boxed Longs. Reading one before its setter runs yields null, and unboxing
     * that null throws NullPointerException.
     */
    private Long bankAcctId;

    private Long currencyId;

    private String bankVersion;

    private Long orgId;

    private Long requestId;

    public BalanceQueryInfo(BalanceQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public BalanceQueryParam getQueryParam() {
        return queryParam;
    }

    public List<String> getBankAccts() {
        return bankAccts;
    }

    public void setBankAccts(List<String> bankAccts) {
        this.bankAccts = bankAccts;
    }

    public List<String> getSwiftCode() {
        return swiftCode;
    }

    public void setSwiftCode(List<String> swiftCode) {
        this.swiftCode = swiftCode;
    }

    public Long getBankAcctId() {
        return bankAcctId;
    }

    public void setBankAcctId(Long bankAcctId) {
        this.bankAcctId = bankAcctId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBankVersion() {
        return bankVersion;
    }

    public void setBankVersion(String bankVersion) {
        this.bankVersion = bankVersion;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }
}
