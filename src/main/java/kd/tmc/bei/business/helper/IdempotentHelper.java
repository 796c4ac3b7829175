/*
 * Builds keys of the form prefix, underscore, then a fresh global long id.
 */
package kd.tmc.bei.business.helper;

import kd.bos.db.DB;

/**
 * 幂等键：业务前缀加全局唯一id，同一次调用的分支以此识别重复执行
 */
public class IdempotentHelper {

    public static String generateIdempotentKey(String prefix) {
        return prefix + "_" + DB.genGlobalLongId();
    }
}
