/*
 * Stand-in for the host platform's request context: the current user, organization and account,
 * set from the data file's "context".
 */
package kd.bos.context;

public class RequestContext {

    /**
     * One static context is shared by every thread here, where the platform keeps a context per
     * request thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;

    private long orgId = 1L;

    private String accountId = "1";

    private String traceId = "trace-1";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLang() {
        return "zh_CN";
    }
}
