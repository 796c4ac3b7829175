/*
 * Mutable bean answering a receipt lookup, in which openType picks which of the other fields the
 * caller reads. An unset openType is 0, the preview form case.
 */
package kd.tmc.bei.common.constants;

/**
 * 联查回单结果：openType 0 打开预览表单(spStr)，1 直接打开url，2 提示msg
 */
public class ResultRpc {

    private int openType;

    private String url;

    private String msg;

    private String spStr;

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getSpStr() {
        return spStr;
    }

    public void setSpStr(String spStr) {
        this.spStr = spStr;
    }
}
