/*
 * Data part of a scanning service response: an access token and the address of the bank receipt
 * page, with plain getters and setters.
 */
package kd.tmc.bei.common.scan;

/**
 * 影像系统响应数据
 */
public class ScanResponseData {

    private String accessToken;

    private String bankReceiptPageUrl;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getBankReceiptPageUrl() {
        return bankReceiptPageUrl;
    }

    public void setBankReceiptPageUrl(String bankReceiptPageUrl) {
        this.bankReceiptPageUrl = bankReceiptPageUrl;
    }
}
