/*
 * Request body sent to the scanning service to obtain a token. It holds a client id, a signature,
 * a timestamp, a phone number, a language, and the bank accounts and account names as strings.
 */
package kd.tmc.bei.common.scan;

/**
 * 影像系统获取token请求
 */
public class ScanTokenRequest {

    private String clientId;

    private String sign;

    /**
     * Primitive long, so it is 0 rather than null when never set.
     */
    private long timestamp;

    private String fphoneNumber;

    private String language;

    /**
     * Accounts and names are each a single string; how several values are joined is up to the
     * caller, not this class.
     */
    private String bankAccounts;

    private String accountNames;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFphoneNumber() {
        return fphoneNumber;
    }

    public void setFphoneNumber(String fphoneNumber) {
        this.fphoneNumber = fphoneNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getBankAccounts() {
        return bankAccounts;
    }

    public void setBankAccounts(String bankAccounts) {
        this.bankAccounts = bankAccounts;
    }

    public String getAccountNames() {
        return accountNames;
    }

    public void setAccountNames(String accountNames) {
        this.accountNames = accountNames;
    }
}
