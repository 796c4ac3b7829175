/*
 * Mutable download outcome; errMsg stays null, meaning success, until an error is set.
 */
package kd.tmc.bei.business.opservice.result;

/**
 * 电子对账单下载结果：errMsg 为空表示成功
 */
public class ELecStatementResult {

    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
