/*
 * Stand-in for the host platform's application parameter key: application, view type and
 * organization.
 */
package kd.bos.entity.param;

/**
 * Keys an application, view type and organization; the constructors accept further ids but store
 * none of them.
 */
public class AppParam {

    private String appId;

    private String viewType;

    private Long orgId;

    public AppParam() {
    }

    public AppParam(String appId, String viewType, Long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public AppParam(String cloudId, String appId, String viewType, long orgId, long actBookId, long orgFuncId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
