/*
 * Immutable result holder that RecPayRuleMatchUtil creates for each matched transaction detail.
 * The three final fields are set once in the constructor and are only read through getters. Ids
 * are typed Object because they come from getPkValue.
 */
package kd.sdk.tmc.bei.util;

/**
 * 入账规则匹配结果：交易明细ID、匹配的规则分录ID及其规则名称
 */
public class MatchResultBean {

    private final Object id;

    private final Object entryRuleId;

    private final String newRuleName;

    public MatchResultBean(Object id, Object entryRuleId, String newRuleName) {
        this.id = id;
        this.entryRuleId = entryRuleId;
        this.newRuleName = newRuleName;
    }

    public Object getId() {
        return id;
    }

    public Object getEntryRuleId() {
        return entryRuleId;
    }

    public String getNewRuleName() {
        return newRuleName;
    }
}
