/*
 * Response body from the scanning service, holding an error code, a description and a data part
 * that carries a token and a page address.
 */
package kd.tmc.bei.common.scan;

/**
 * 影像系统响应：errcode 为 0000 时成功
 */
public class ScanResponse {

    /**
     * Kept as a String so that the success code 0000 keeps its leading zeros.
     */
    private String errcode;

    private String description;

    private ScanResponseData data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ScanResponseData getData() {
        return data;
    }

    public void setData(ScanResponseData data) {
        this.data = data;
    }
}
