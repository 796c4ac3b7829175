/*
 * Declares one default hook that returns null for every transaction detail until an implementation
 * overrides it.
 */
package kd.sdk.tmc.bei.match;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：按交易明细替换用于匹配规则的对方账号；默认不替换（返回 null）
 */
public interface IMatchRuleByAccountService {

    default String replaceAccount(DynamicObject transDetail) {
        return null;
    }
}
