/*
 * Stand-in for the host platform's code rule: the bos_coderule record the stand-in
 * CodeRuleServiceHelper picked for an entity (prefix, date part, serial length).
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public String getBizObjectId() {
        return rule.getString("bizobjectid");
    }

    public String getPrefix() {
        return rule.getString("prefix") == null ? "" : rule.getString("prefix");
    }

    public String getDateFormat() {
        return rule.getString("dateformat");
    }

    public int getSerialLength() {
        return rule.getInt("seriallength") > 0 ? rule.getInt("seriallength") : 4;
    }
}
