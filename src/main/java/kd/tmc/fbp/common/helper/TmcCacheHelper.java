/*
 * Builds the tmc distributed cache, and cache keys that carry the current account id.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * 资金云缓存
 */
public class TmcCacheHelper {

    private static final String REGION = "tmc";

    private TmcCacheHelper() {
    }

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        // Each call creates a new cache object over the same region.
        return new DistributeSessionlessCache(REGION);
    }

    /** 按租户账套区分的缓存键 */
    public static String getCacheKey(String key) {
        // Needs a current RequestContext; key "rate" under account A1 becomes "tmc_A1_rate".
        return REGION + "_" + RequestContext.get().getAccountId() + "_" + key;
    }
}
