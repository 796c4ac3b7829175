/*
 * Stand-in for the host platform's distributed-transaction context: the business type the
 * current thread's transaction locks its business ids under.
 */
package kd.bos.kdtx.common.context;

public final class DtxContext {

    private static final ThreadLocal<String> BUSINESS_TYPE = ThreadLocal.withInitial(() -> "default");

    private DtxContext() {
    }

    public static void setBusinessType(String businessType) {
        BUSINESS_TYPE.set(businessType);
    }

    public static String getBusinessType() {
        return BUSINESS_TYPE.get();
    }
}
