/*
 * Stand-in for the host platform's application custom parameter key.
 */
package kd.bos.entity.param;

public class AppCustomParam {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
