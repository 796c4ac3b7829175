/*
 * Produces a bill number from a code rule, looking the rule up only when the caller does not
 * supply one.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 编码规则帮助类
 */
public class CodeRuleHelper {

    /**
     * 按编码规则生成单据编号；codeRule 为空时取实体在该组织下的编码规则，没有规则时返回 null
     */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, CodeRuleInfo codeRule) {
        // A supplied rule is used as is and skips the lookup by entity, data and organisation.
        CodeRuleInfo rule = codeRule != null ? codeRule : CodeRuleServiceHelper.getCodeRule(entityName, dataEntity, orgId);
        return rule == null ? null : CodeRuleServiceHelper.getNumber(rule, dataEntity);
    }
}
