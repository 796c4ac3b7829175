/*
 * Matches bank transaction details to receipt and payment posting rules. Both public entry points
 * funnel into one private match method, which loads all the given details at once. For each detail
 * it finds a single rule through getRuleFilter and tests the rule's entries in order with isMatch.
 * A map of the detail entity's field properties is built once per call and shared by every formula
 * evaluation.
 */
package kd.sdk.tmc.bei.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收付款入账规则（cas_recpayrule）匹配：按明细的收付类型取启用的规则，先取明细所属组织的规则，
 * 没有再取不分组织的规则；规则分录按顺序取第一条数据条件满足的分录
 */
public class RecPayRuleMatchUtil {

    private static final Log LOGGER = LogFactory.getLog(RecPayRuleMatchUtil.class);

    /**
     * Entity used both to load the details and as the source type when formulas are evaluated.
     */
    private static final String TRANS_DETAIL = "bei_transdetail_cas";

    /** 处理方案：通知认领 */
    private static final String NOTICE_SCHEME = "notice";

    /**
     * 匹配入账规则（任意处理方案），未匹配的明细不返回结果
     */
    public static List<MatchResultBean> match(Object[] ids) {
        // Passing a null scheme lets an entry with any handling scheme match.
        return match(ids, null);
    }

    /**
     * 匹配处理方案为通知认领的入账规则分录
     */
    public static List<MatchResultBean> matchNoticeClaim(Object[] ids) {
        return match(ids, NOTICE_SCHEME);
    }

    /**
     * Returns at most one result per detail, in load order. Details with no rule or no matching
     * entry are skipped. Null or empty ids give an empty list.
     */
    private static List<MatchResultBean> match(Object[] ids, String scheme) {
        List<MatchResultBean> results = new ArrayList<>();
        if (EmptyUtil.isEmpty(ids)) {
            return results;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(TRANS_DETAIL);
        Map<String, DynamicProperty> fldProperties = new HashMap<>();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            // Maps each field name to its dynamic property, which FormulaGetHandle needs in order
            // to read detail values while evaluating conditions.
            fldProperties.put(prop.getName(), entityType.getProperty(prop.getName()));
        }
        for (DynamicObject detail : BusinessDataServiceHelper.load(ids, entityType)) {
            // a receipt has a credit amount, otherwise it is a payment
            String type = BigDecimal.ZERO.compareTo(detail.getBigDecimal("creditamount")) != 0 ? "rec" : "pay";
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("cas_recpayrule",
                    new QFilter[]{getRuleFilter(detail, type, scheme, false)});
            // The rule open to all organizations is tried only when the detail's company has no
            // rule of its own.
            if (rule == null) {
                rule = BusinessDataServiceHelper.loadSingleFromCache("cas_recpayrule",
                        new QFilter[]{getRuleFilter(detail, type, scheme, true)});
            }
            if (rule == null) {
                continue;
            }
            for (DynamicObject entryRule : rule.getDynamicObjectCollection("entryentity")) {
                // The rule filter only guarantees that the rule has some entry with the requested
                // scheme, so each entry's scheme is checked again here.
                if ((scheme == null || scheme.equals(entryRule.getString("e_handlescheme")))
                        && isMatch(entryRule, detail, fldProperties, entityType)) {
                    results.add(new MatchResultBean(detail.getPkValue(), entryRule.getPkValue(), entryRule.getString("e_rulesname")));
                    // The first matching entry wins, so entry order within the rule sets priority.
                    break;
                }
            }
        }
        return results;
    }

    /**
     * 分录数据条件为空或计算为真时匹配；计算异常视为不匹配
     */
    private static boolean isMatch(DynamicObject entryRule, DynamicObject detail, Map<String, DynamicProperty> fldProperties, MainEntityType entityType) {
        // This field holds the entry's condition serialized as JSON.
        String filterStr = entryRule.getString("e_datafilter_TAG");
        if (EmptyUtil.isEmpty(filterStr)) {
            return true;
        }
        CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        String formula = filterObj.buildFullFormula(entityType);
        // A condition that builds to an empty formula places no restriction, so it matches.
        if ("".equals(formula)) {
            return true;
        }
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(entityType);
        try {
            // Boolean.FALSE is the handle's default value. Any exception from building or
            // evaluating the formula falls to the catch below and counts as no match.
            FormulaGetHandle<Boolean> handle = new FormulaGetHandle<>(taskContext, formula, Boolean.FALSE);
            return (Boolean) handle.GetVchFldValue(fldProperties, detail, null);
        } catch (Exception e) {
            LOGGER.info("匹配异常，{}", e.toString());
            return false;
        }
    }

    /**
     * 启用的该收付类型规则；scheme 不为空时须有该处理方案的分录；isFaceAllOrg 取不分组织的规则，否则取明细所属组织的规则
     */
    private static QFilter getRuleFilter(DynamicObject detail, String type, String scheme, boolean isFaceAllOrg) {
        // Only enabled rules of the detail's receipt or payment type are considered.
        QFilter filter = new QFilter("biztype", "=", type).and(new QFilter("enable", "=", "1"));
        if (scheme != null) {
            filter.and(new QFilter("entryentity.e_handlescheme", "=", scheme));
        }
        if (!isFaceAllOrg) {
            // Org-specific lookup: a rule whose organization entry holds the detail's company id.
            filter.and(new QFilter("org_entry.u_org", "=", detail.get("company.id")));
        } else {
            // Both the isNull form and the equals-null form are combined, so rules with no
            // organization are found either way.
            filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }
        return filter;
    }
}
