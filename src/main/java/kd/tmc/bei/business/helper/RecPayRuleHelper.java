/*
 * Works out which receipt or payment rule applies to each bank transaction detail and builds the
 * values a generated bill should be filled with. getBillNameByMatchRuleApiFill drives the work: it
 * loads all detail rows in one query and finds a rule, either by the rule name stored for the
 * detail or by an org-scoped lookup that falls back to rules with no org. It then picks the
 * matching rule entry, using matchRuleBill for data filters and the account group check in
 * isMatchFcaDefaultRule, and gathers fill values through getFillInfo and fillConvertFields.
 * Counterparty ids come from dealPayerValue and dealCustomerOrSupplier, which try bank account,
 * then exact name, then cleaned name, and return "999" when more than one candidate is left.
 * Errors are thrown or added to the caller's OperationResult, depending on isThrowErr.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.tmc.bei.match.IMatchRuleByAccountService;
import kd.tmc.bei.common.enums.AsstActTypeEnum;
import kd.tmc.bei.common.enums.DataTypeEnum;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class RecPayRuleHelper {
    private static final Log LOGGER = LogFactory.getLog(RecPayRuleHelper.class);
    /**
     * Handle-bill values that make the result pair carry the bill value instead of the type, and
     * that also require the account group check; the methods compare against the same literals
     * written inline.
     */
    private static final String UP_BILL = "upbill";
    private static final String DOWN_BILL = "downbill";
    /**
     * Value that the counterparty lookups return when more than one record matches; dealPayerValue
     * turns it into a "not unique" error.
     */
    private static final String LARGETHANONCE_FLAG = "999";
    private static final String EMPTY_REGEX = "\\s+";
    /**
     * Matches any character that is not a letter, a digit or a CJK unified ideograph; after
     * whitespace is also removed, "Foo Trading (Ltd.)" becomes "FooTradingLtd" for name
     * comparison.
     */
    private static final String SYMBOL_REGEX = "[^\\p{L}\\p{N}\\u4e00-\\u9fff]";

    /**
     * Returns, for each detail id, a pair of the bill key (the type, or "upbill"/"downbill") and a
     * map of fill values; the map is empty when no rule entry matched. Returns null when type is
     * blank or ids is empty. Ids are parsed with toString then Long.valueOf, so both numbers and
     * numeric strings are accepted; a non-numeric id throws NumberFormatException.
     */
    public static Map<Long, Pair<String, Map<String, Object>>> getBillNameByMatchRuleApiFill(Object[] ids, String type, boolean isThrowErr, OperationResult result) {
        Map<Long, Pair<String, Map<String, Object>>> pairHashMap = new HashMap<>(ids.length);
        if (!StringUtils.isBlank(type) && !EmptyUtil.isEmpty(ids)) {
            List<Long> detailIds = Arrays.asList(ids).stream().map((id) -> {
                return Long.valueOf(id.toString());
            }).collect(Collectors.toList());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cas_billconvertfieldcfg");
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            // "1=1" starts a filter that is always true, so the enable condition is added only
            // when the config entity has an enable field; without one, every config row is used.
            QFilter cfgFilter = QFilter.of("1=1");
            if (properties.containsKey("enable")) {
                cfgFilter.and("enable", "=", "1");
            }

            // Conversion configs are loaded once here and reused by fillConvertFields for every
            // detail in the batch.
            DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg", "billtype, datatype, extendname, tarfieldname", cfgFilter.toArray());
            List<String> selProps = getTransDetailSelectProp();
            // The select list comes from entity metadata, and all requested rows are fetched in a
            // single query keyed by id.
            Map<Long, DynamicObject> detailAll = getBankDetailDy(selProps, detailIds);

            for(int i = 0; i < detailIds.size(); ++i) {
                Long detailId = detailIds.get(i);
                // Maps each selected property name to the row's dynamic property; the formula
                // evaluation in matchRuleBill reads detail values through this map.
                Map<String, DynamicProperty> fldProperties = new HashMap<>();
                DynamicObject detailRow = detailAll.get(detailId);
                // An id with no detail row still gets an entry (type plus empty map), so callers
                // can expect a key for every id they passed.
                if (detailRow == null) {
                    pairHashMap.put(detailId, Pair.of(type, new HashMap<>(8)));
                } else {
                    DynamicObjectType dType = detailRow.getDynamicObjectType();
                    Iterator<String> selPropIterator = selProps.iterator();

                    while(selPropIterator.hasNext()) {
                        String prop = selPropIterator.next();
                        fldProperties.put(prop, dType.getProperty(prop));
                    }

                    // If the plain detail row has no rulename column, the name is read from the
                    // intelligent receipt or payment entity under the same id.
                    String entityName = "rec".equals(type) ? "bei_intelrec" : "bei_intelpay";
                    DynamicObject rule = null;
                    String ruleName = "";
                    if (!detailRow.containsProperty("rulename")) {
                        DynamicObject transDetail = QueryServiceHelper.queryOne(entityName, "rulename", (new QFilter("id", "=", detailId)).toArray());
                        ruleName = transDetail.getString("rulename");
                    } else {
                        ruleName = detailRow.getString("rulename");
                    }

                    DynamicObjectCollection entryrules;
                    // Named-rule path: the rule is loaded first with the detail's company as org
                    // and then, if none is found, from rules with no org. Its first entry with
                    // that name and scheme "rule" is used directly, with no data-filter
                    // evaluation. If the rule exists but has no such entry, control falls through
                    // to the generic entry scan below with that same rule.
                    if (StringUtils.isNotBlank(ruleName)) {
                        QFilter commonFilter = getRuleCommonFilter(detailRow, type, false);
                        QFilter qFilter = new QFilter("entryentity.e_rulesname", "=", ruleName);
                        rule = BusinessDataServiceHelper.loadSingleFromCache("cas_recpayrule", new QFilter[]{commonFilter, qFilter});
                        if (rule == null) {
                            QFilter comFilter = getRuleCommonFilter(detailRow, type, true);
                            rule = BusinessDataServiceHelper.loadSingleFromCache("cas_recpayrule", new QFilter[]{comFilter, qFilter});
                        }

                        if (rule != null) {
                            entryrules = rule.getDynamicObjectCollection("entryentity");
                            String finalRuleName = ruleName;
                            List<DynamicObject> ruleEntry = entryrules.stream().filter((e) -> {
                                return finalRuleName.equals(e.getString("e_rulesname")) && "rule".equals(e.getString("e_handlescheme"));
                            }).collect(Collectors.toList());
                            if (EmptyUtil.isNoEmpty(ruleEntry)) {
                                DynamicObject matchRule = ruleEntry.get(0);
                                String billType = matchRule.getString("e_handlebill");
                                // Only the two handle-bill values replace the type as the pair
                                // key; any other value, including null, keeps the type.
                                if (!UP_BILL.equals(billType) && !DOWN_BILL.equals(billType)) {
                                    pairHashMap.put(detailId, Pair.of(type, getFillInfo(type, matchRule, detailRow, isThrowErr, result)));
                                } else {
                                    pairHashMap.put(detailId, Pair.of(billType, getFillInfo(type, matchRule, detailRow, isThrowErr, result)));
                                }

                                fillConvertFields(pairHashMap, detailId, billConFieldConfigs, matchRule);
                                // Skips the generic scan, because the named entry has already
                                // decided the result.
                                continue;
                            }
                        }
                    } else {
                        // No stored rule name: searches with handle scheme "rule" and no
                        // write-back, which also tries org-specific rules before org-less ones.
                        rule = getMatchingRule(detailRow, type, "rule", false);
                    }

                    if (EmptyUtil.isEmpty(rule)) {
                        pairHashMap.put(detailId, Pair.of(type, new HashMap<>(8)));
                    } else {
                        entryrules = rule.getDynamicObjectCollection("entryentity");
                        if (CollectionUtils.isEmpty(entryrules)) {
                            pairHashMap.put(detailId, Pair.of(type, new HashMap<>(8)));
                        } else {
                            String bill = null;
                            boolean isMatch = false;

                            // Entries are tested in their stored order; the first "rule" entry
                            // whose filter passes (and, for up/down bills, the account group
                            // check) wins, and the loop stops there.
                            for(int j = 0; j < entryrules.size(); ++j) {
                                DynamicObject entryrule = entryrules.get(j);
                                if ("rule".equals(entryrule.getString("e_handlescheme"))) {
                                    bill = matchRuleBill(entryrule, detailRow, fldProperties);
                                    if (bill != null) {
                                        isMatch = true;
                                        if (!UP_BILL.equals(bill) && !DOWN_BILL.equals(bill)) {
                                            pairHashMap.put(detailId, Pair.of(type, getFillInfo(type, entryrule, detailRow, isThrowErr, result)));
                                        } else {
                                            pairHashMap.put(detailId, Pair.of(bill, getFillInfo(type, entryrule, detailRow, isThrowErr, result)));
                                        }

                                        fillConvertFields(pairHashMap, detailId, billConFieldConfigs, entryrule);
                                        break;
                                    }
                                }
                            }

                            // The rule was found but none of its entries matched, so the detail
                            // still gets an empty map under the type.
                            if (!isMatch) {
                                pairHashMap.put(detailId, Pair.of(type, new HashMap<>(8)));
                            }
                        }
                    }
                }
            }

            return pairHashMap;
        } else {
            return null;
        }
    }

    /**
     * Copies extension fields of a rule entry into the fill map already stored for detailId, so
     * the put for that id must come first. For each config row whose billtype equals the entry's
     * e_handlebill, the entry's extendname value is converted by the datatype ordinal and stored
     * under tarfieldname. Values are copied only when the entry has that property, the value is
     * non-empty and the ordinal is recognised; a later config with the same target overwrites an
     * earlier one.
     */
    private static void fillConvertFields(Map<Long, Pair<String, Map<String, Object>>> pairHashMap, Long detailId, DynamicObjectCollection billConFieldConfigs, DynamicObject entryrule) {
        Pair<String, Map<String, Object>> rulMapPair = pairHashMap.get(detailId);
        Map<String, Object> ruleMap = rulMapPair.getValue();
        String entryRuleBillType = entryrule.getString("e_handlebill");
        billConFieldConfigs.stream().forEach((ruleEntityFieldConfig) -> {
            if (ruleEntityFieldConfig.getString("billtype").equals(entryRuleBillType)) {
                String extendName = ruleEntityFieldConfig.getString("extendname");
                String tarFieldName = ruleEntityFieldConfig.getString("tarfieldname");
                int dataType = ruleEntityFieldConfig.getInt("datatype");
                if (entryrule.containsProperty(extendName)) {
                    Object value = entryrule.get(extendName);
                    if (EmptyUtil.isNoEmpty(value) && DataTypeEnum.getDataTypeByOrdinal(dataType) != null) {
                        ruleMap.put(tarFieldName, DataTypeEnum.convertValue(DataTypeEnum.getDataTypeByOrdinal(dataType).ordinal, value));
                    }
                }

            }
        });
    }

    /**
     * True when the detail's bank account and its counterparty account belong to an account group.
     * The company's isunacctgroup parameter chooses the check: isUnAcctGroup when it is set,
     * unAcctGroup otherwise. An empty object, or an empty company, account or counterparty number,
     * gives false.
     */
    public static boolean isMatchFcaDefaultRule(DynamicObject dynamicObject) {
        if (EmptyUtil.isEmpty(dynamicObject)) {
            return false;
        } else {
            Long company = dynamicObject.getLong("company.id");
            Long account = dynamicObject.getLong("accountbank.id");
            String sonAcct = dynamicObject.getString("oppbanknumber");
            // An extension service may supply a replacement counterparty account number; only the
            // first element is used, and only when it is non-empty, otherwise oppbanknumber is
            // kept.
            PluginProxy<IMatchRuleByAccountService> pluginProxy = PluginProxy.create(IMatchRuleByAccountService.class, "kd.sdk.tmc.bei.match.IMatchRuleByAccountService");
            List<String> resultList = pluginProxy.callReplace((service) -> {
                return service.replaceAccount(dynamicObject);
            });
            if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
                sonAcct = resultList.get(0);
            }

            if (!EmptyUtil.isEmpty(company) && !EmptyUtil.isEmpty(account) && !EmptyUtil.isEmpty(sonAcct)) {
                // The company was checked as non-empty just above, which matters because the
                // parameter method takes a primitive long.
                boolean isUnAcctGroup = getFcaParameterBoolean(company, "isunacctgroup");
                if (isUnAcctGroup) {
                    if (isUnAcctGroup(account, sonAcct)) {
                        return true;
                    }
                } else if (unAcctGroup(account, sonAcct)) {
                    return true;
                }

                return false;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks only groups whose accountbank is the detail's account: the counterparty account is
     * found by bank account number, and the result is true if its id appears in the entrys of any
     * of those groups. The account is loaded only to confirm that it exists.
     */
    private static boolean unAcctGroup(Long acctId, String sonAcct) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        } else {
            DynamicObject son = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", sonAcct)});
            if (EmptyUtil.isEmpty(son)) {
                return false;
            } else {
                // This load brings back only ids; the groups are loaded again in full below so
                // that their entrys collection is available.
                Map<Object, DynamicObject> acctGroup = BusinessDataServiceHelper.loadFromCache("fca_acctgroup", "id", new QFilter[]{new QFilter("accountbank", "=", acctId)});
                if (EmptyUtil.isEmpty(acctGroup)) {
                    return false;
                } else {
                    List<Long> ids = acctGroup.keySet().stream().map((pk) -> {
                        return (Long)pk;
                    }).collect(Collectors.toList());
                    Map<Object, DynamicObject> acctGroups = BusinessDataServiceHelper.loadFromCache(ids.toArray(), EntityMetadataCache.getDataEntityType("fca_acctgroup"));
                    boolean flag = false;

                    for (DynamicObject dynamicObject : acctGroups.values()) {
                        DynamicObjectCollection sons = dynamicObject.getDynamicObjectCollection("entrys");
                        Set<Long> sonIds = sons.stream().map((e) -> {
                            return e.getDynamicObject("bankacct").getLong("id");
                        }).collect(Collectors.toSet());
                        if (sonIds.contains(son.getLong("id"))) {
                            flag = true;
                            break;
                        }
                    }

                    return flag;
                }
            }
        }
    }

    /**
     * Looser check: true if any group belongs to the account's creating org and the counterparty
     * account appears in the entries of any group at all, not necessarily one of that org's
     * groups.
     */
    private static boolean isUnAcctGroup(Long acctId, String sonAcct) {
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountbanks", "createorg");
        if (EmptyUtil.isEmpty(acct)) {
            return false;
        } else {
            DynamicObject org = acct.getDynamicObject("createorg");
            boolean existsGroup = QueryServiceHelper.exists("fca_acctgroup", new QFilter[]{new QFilter("company", "=", org.getLong("id"))});
            if (!existsGroup) {
                return false;
            } else {
                DynamicObject son = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id", new QFilter[]{new QFilter("bankaccountnumber", "=", sonAcct)});
                if (EmptyUtil.isEmpty(son)) {
                    return false;
                } else {
                    // Searches entries across all groups, with no company condition.
                    boolean extisSon = QueryServiceHelper.exists("fca_acctgroup", new QFilter[]{new QFilter("entrys.bankacct", "=", son.getLong("id"))});
                    return !extisSon ? false : true;
                }
            }
        }
    }

    /**
     * Reads an application parameter for the org from cache; it accepts either a Boolean or the
     * string "true", and a missing value counts as false.
     */
    private static boolean getFcaParameterBoolean(long orgId, String key) {
        AppParam appParam = new AppParam();
        appParam.setOrgId(orgId);
        appParam.setViewType("08");
        appParam.setAppId("/WJL3RFSDXE9");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
        if (value == null) {
            return false;
        } else {
            return value instanceof Boolean ? (Boolean)value : "true".equals(value);
        }
    }

    /**
     * Builds the fill map for one rule entry. For "rec" it sets the receiving type, the payer type
     * and the rule's payer text. When the payer type is not OTHER, a resolved counterparty id from
     * dealPayerValue replaces that text. "pay" does the same with payment type, payee type and
     * e_recer. Every map gets e_rulesname, while fund flow item and remark are added only when
     * non-empty; any other type yields just these common keys.
     */
    private static Map<String, Object> getFillInfo(String type, DynamicObject entryRule, DynamicObject detail, boolean isThrowErr, OperationResult result) {
        Map<String, Object> ruleMap = new HashMap<>(8);
        if ("rec".equals(type)) {
            String e_payertype = entryRule.getString("e_payertype");
            ruleMap.put("e_receivingtype", entryRule.getDynamicObject("e_receivingtype"));
            ruleMap.put("e_payertype", e_payertype);
            String e_payer = entryRule.getString("e_payer");
            if (!EmptyUtil.isEmpty(e_payer)) {
                ruleMap.put("e_payer", e_payer);
            }

            if (!AsstActTypeEnum.OTHER.getValue().equals(e_payertype)) {
                // May throw or add an error to result; a null return leaves the rule's own payer
                // text in place.
                Object payerValue = dealPayerValue(detail, entryRule, isThrowErr, result);
                if (!EmptyUtil.isEmpty(payerValue)) {
                    ruleMap.put("e_payer", payerValue);
                }
            }
        }

        if ("pay".equals(type)) {
            String payeetype = entryRule.getString("e_payeetype");
            ruleMap.put("e_paymenttype", entryRule.getDynamicObject("e_paymenttype"));
            ruleMap.put("e_payeetype", payeetype);
            String e_recer = entryRule.getString("e_recer");
            if (!EmptyUtil.isEmpty(e_recer)) {
                ruleMap.put("e_recer", e_recer);
            }

            if (!AsstActTypeEnum.OTHER.getValue().equals(payeetype)) {
                // The payee side uses the same resolver, so its IsCustomer/IsSupplier filter
                // decides which base data is searched.
                Object payerValue = dealPayerValue(detail, entryRule, isThrowErr, result);
                if (!EmptyUtil.isEmpty(payerValue)) {
                    ruleMap.put("e_recer", payerValue);
                }
            }
        }

        String e_rulesname = entryRule.getString("e_rulesname");
        ruleMap.put("e_rulesname", e_rulesname);
        DynamicObject e_fundflowitem = entryRule.getDynamicObject("e_fundflowitem");
        if (!EmptyUtil.isEmpty(e_fundflowitem)) {
            ruleMap.put("e_fundflowitem", entryRule.getDynamicObject("e_fundflowitem"));
        }

        String e_remark = entryRule.getString("e_remark");
        if (!EmptyUtil.isEmpty(e_remark)) {
            ruleMap.put("e_remark", entryRule.getString("e_remark"));
        }

        return ruleMap;
    }

    /**
     * Fetches the plain detail rows for the ids, ordered by id, and indexes them by id. When there
     * are no rows it returns the shared immutable empty map, so callers must only read from the
     * result.
     */
    private static Map<Long, DynamicObject> getBankDetailDy(List<String> selProps, List<Long> ids) {
        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        Map<Long, DynamicObject> id2DetailPlainObj = Collections.EMPTY_MAP;
        QFilter idFilter = new QFilter("id", "in", ids);

        DataSet dsn = QueryServiceHelper.queryDataSet(RecPayRuleHelper.class.getName(),
                "bei_transdetail_cas", selectString, (new QFilter[]{idFilter}), "id");
        DynamicObjectCollection rows = null;
        // This try/finally does what try-with-resources does: the DataSet is always closed, and a
        // close failure is attached as suppressed to the original error so that error is not lost.
        Throwable primaryError = null;
        try {
            // 将 DataSet 转化为 DynamicObjectCollection
            rows = ORM.create().toPlainDynamicObjectCollection(dsn);
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (dsn != null) {
                if (primaryError != null) {
                    try {
                        dsn.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    dsn.close();
                }

            }
        }

        if (rows != null && rows.size() > 0) {
            // Capacity is rows/0.75 rounded up, for example 6 rows gives 8, so the map does not
            // resize at the default load factor.
            id2DetailPlainObj = new HashMap<>((int)Math.ceil((double) rows.size() / 0.75D));
            Iterator<DynamicObject> rowIterator = rows.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject detail = rowIterator.next();
                Long id = detail.getLong("id");
                id2DetailPlainObj.putIfAbsent(id, detail);
            }
        }

        return id2DetailPlainObj;
    }

    /**
     * Builds the select list for the transaction detail entity from metadata. Properties with a
     * blank alias, meaning no stored column, and names containing "_id" are skipped. A base data
     * property adds "prop.sub" for each stored sub-property, or "prop.sub.leaf" when the
     * sub-property is itself base data, but never the bare property name. For example, base data
     * "a" with plain "b" and base data "c" holding "d" gives "a.b" and "a.c.d".
     */
    private static List<String> getTransDetailSelectProp() {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        Iterator<IDataEntityProperty> propertyIterator = properties.iterator();

        nextProperty:
        while(true) {
            IDataEntityProperty property;
            String propName;
            do {
                do {
                    if (!propertyIterator.hasNext()) {
                        return selProps;
                    }

                    property = propertyIterator.next();
                } while(StringUtils.isBlank(property.getAlias()));

                propName = property.getName();
            } while(propName.contains("_id"));

            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp)property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                Iterator<IDataEntityProperty> bdPropertyIterator = bdProperties.iterator();

                while(true) {
                    while(true) {
                        IDataEntityProperty prop;
                        String secPropName;
                        do {
                            do {
                                if (!bdPropertyIterator.hasNext()) {
                                    // Returns to the outer loop without reaching the add at the
                                    // end, which is why a base data property is never added as a
                                    // bare name.
                                    continue nextProperty;
                                }

                                prop = bdPropertyIterator.next();
                            } while(StringUtils.isBlank(prop.getAlias()));

                            secPropName = prop.getName();
                        } while(prop.getName().contains("_id"));

                        // Rebuilds the path from the outer name; the value assigned inside the
                        // loop condition is only used for the "_id" test.
                        secPropName = propName + "." + prop.getName();
                        if (prop instanceof BasedataProp) {
                            BasedataProp tProp = (BasedataProp)prop;
                            DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                            Iterator<IDataEntityProperty> tPropertyIterator = tProperties.iterator();

                            while(tPropertyIterator.hasNext()) {
                                IDataEntityProperty tp = tPropertyIterator.next();
                                if (!StringUtils.isBlank(tp.getAlias()) && !tp.getName().contains("_id")) {
                                    selProps.add(secPropName + "." + tp.getName());
                                }
                            }
                        } else {
                            selProps.add(secPropName);
                        }
                    }
                }
            }

            // Reached only by non-base-data properties, which are selected by their own name.
            selProps.add(propName);
        }
    }

    /**
     * Returns the entry's e_handlebill when its data filter passes or is absent, otherwise null.
     * The filter JSON is turned into a CRCondition, built into a formula over the transaction
     * detail entity, and evaluated against the row through fldProperties. For "upbill"/"downbill"
     * the account group check must also pass, otherwise null is returned and the caller moves on
     * to the next entry.
     */
    private static String matchRuleBill(DynamicObject entryrule, DynamicObject detailDy, Map<String, DynamicProperty> fldProperties) {
        String bill = null;
        String filterStr = entryrule.getString("e_datafilter_TAG");
        if (!EmptyUtil.isEmpty(filterStr)) {
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bei_transdetail_cas");
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            // An empty formula means no conditions, so the entry matches.
            if (!"".equals(baseFilterStr)) {
                try {
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
                    // A null result would throw when unboxed below; like any other evaluation
                    // error it is caught, logged, and treated as no match.
                    Boolean baseBoolean = (Boolean)basebillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
                    if (baseBoolean) {
                        bill = entryrule.getString("e_handlebill");
                    }
                } catch (Exception ee) {
                    LOGGER.info("匹配异常，{}", ee.toString());
                }
            } else {
                bill = entryrule.getString("e_handlebill");
            }
        } else {
            bill = entryrule.getString("e_handlebill");
        }

        if (bill != null && (UP_BILL.equals(bill) || DOWN_BILL.equals(bill))) {
            if (!isMatchFcaDefaultRule(detailDy)) {
                return null;
            }
        }

        return bill;
    }

    /**
     * Tries rules tied to the detail's company first and falls back to rules with no org only when
     * none is found, so company-specific rules take precedence.
     */
    private static DynamicObject getMatchingRule(DynamicObject detailDy, String type, String dealBizType, boolean isWriteBack) {
        QFilter ruleCommonFilter = getRuleCommonFilter(detailDy, type, false, dealBizType, isWriteBack);

        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("cas_recpayrule", new QFilter[]{ruleCommonFilter});
        if (EmptyUtil.isEmpty(rule)) {
            ruleCommonFilter = getRuleCommonFilter(detailDy, type, true, dealBizType, isWriteBack);
            rule = BusinessDataServiceHelper.loadSingleFromCache("cas_recpayrule", new QFilter[]{ruleCommonFilter});
        }

        return rule;
    }
    
    /**
     * Filters enabled rules of the given biztype. Unless this is write-back or the type is "pay",
     * at least one entry must have the given handle scheme. isFaceAllOrg switches between rules
     * assigned to the detail's company and rules with no org assigned.
     */
    private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg, String dealBizType, Boolean isWriteBack) {
        Object company = detailDy.get("company.id");
        QFilter filter = (new QFilter("biztype", "=", type)).and(new QFilter("enable", "=", "1"));
        if (!isWriteBack && !"pay".equals(type)) {
            filter.and(new QFilter("entryentity.e_handlescheme", "=", dealBizType));
        }

        if (!isFaceAllOrg) {
            filter.and(new QFilter("org_entry.u_org", "=", company));
        } else {
            // An org-less rule is matched by either a missing or a null org entry value.
            filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }

        return filter;
    }

    /**
     * Same as the five-argument variant, except that scheme "rule" is always required, for "pay"
     * as well.
     */
    private static QFilter getRuleCommonFilter(DynamicObject detailDy, String type, Boolean isFaceAllOrg) {
        Object company = detailDy.get("company.id");
        QFilter filter = (new QFilter("biztype", "=", type)).and(new QFilter("enable", "=", "1")).and(new QFilter("entryentity.e_handlescheme", "=", "rule"));
        if (!isFaceAllOrg) {
            filter.and(new QFilter("org_entry.u_org", "=", company));
        } else {
            filter.and(QFilter.isNull("org_entry.u_org").or("org_entry.u_org", "=", null));
        }

        return filter;
    }

    /**
     * Resolves a counterparty id only when the entry's filter mentions IsCustomer or IsSupplier;
     * if both appear, supplier wins. Returns the id on a single match. When several records match
     * or none exists, it reports an error through doException and returns null, which makes the
     * caller keep the rule's text value.
     */
    private static Object dealPayerValue(DynamicObject detailDO, DynamicObject entryrule, boolean isThrowErr, OperationResult result) {
        String filterStr = entryrule.getString("e_datafilter_TAG");
        if (!EmptyUtil.isEmpty(filterStr) && (filterStr.contains("IsCustomer") || filterStr.contains("IsSupplier"))) {
            String entityName = AsstActTypeEnum.CUSTOMER.getValue();
            String entityNameStr = AsstActTypeEnum.CUSTOMER.getName();
            if (filterStr.contains("IsSupplier")) {
                entityName = AsstActTypeEnum.SUPPLIER.getValue();
                entityNameStr = AsstActTypeEnum.SUPPLIER.getName();
            }

            DynamicObject detailDY = detailDO;
            // Plain rows from the batch query may lack these columns, so the detail is queried
            // again by id with exactly the fields needed here.
            if (!detailDO.containsProperty("company.id") || !detailDO.containsProperty("oppunit") || !detailDO.containsProperty("oppbanknumber") || !detailDO.containsProperty("billno")) {
                Object pkValue = detailDO.get("id");
                detailDY = QueryServiceHelper.queryOne("bei_transdetail_cas", "company.id,oppunit,oppbanknumber,billno", (new QFilter("id", "=", pkValue)).toArray());
            }

            String oppunitName = detailDY.getString("oppunit");
            Long companyId = detailDY.getLong("company.id");
            Object dealId = dealCustomerOrSupplier(entityName, detailDY, oppunitName, companyId);
            if (dealId != null) {
                // The marker for more than one candidate is turned into a "not unique" message
                // that includes the bill number, the counterparty name and the base data type
                // name.
                if (!LARGETHANONCE_FLAG.equals(dealId)) {
                    return dealId;
                } else {

                    String errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败，系统根据对方信息匹配到多个“%2$s”%3$s基础资料，匹配结果不唯一。", "CAS-E-647417", "tmc-bei-business"), detailDY.getString("billno"), oppunitName, entityNameStr);
                    doException(detailDO, errorMsg, isThrowErr, result);
                    return null;
                }
            } else {
                String errorMsg = String.format(ResManager.loadKDString("交易明细（编号：%1$s）生单失败，“%2$s”%3$s基础数据不存在。", "RecPayRuleHelper_0", "tmc-bei-business"), detailDY.getString("billno"), oppunitName, entityNameStr);
                doException(detailDO, errorMsg, isThrowErr, result);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns true when no enabled "enable_nomatch_acc" config row exists, so the bank-account
     * pass in dealCustomerOrSupplier runs unless such a row is present.
     */
    public static boolean isEnableNoMatchAcc() {
        QFilter number =  new QFilter("number", "=", "enable_nomatch_acc");
        QFilter enable =  new QFilter("enable", "=", "1");
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{number, enable});
        return config == null;
    }

    /**
     * Returns a customer or supplier id, "999" when the result is ambiguous, or null when nothing
     * matches. Only enabled records with status C are considered. The bank-account pass, which
     * uses the detail's company, runs first; the name pass, which uses orgId, runs when the
     * account pass is skipped or finds no candidates.
     */
    public static Object dealCustomerOrSupplier(String oppType, DynamicObject detail, String matchingText, Long orgId) {
        QFilter baseFilter = new QFilter("enable", "=", "1");
        baseFilter.and("status", "=", "C");
        if (EmptyUtil.isNoEmpty(detail) && isEnableNoMatchAcc()) {
            String oppBankNumber = detail.getString("oppbanknumber");
            if (EmptyUtil.isNotEmpty(oppBankNumber)) {
                long companyId = detail.getLong("company.id");
                // Candidates are records visible to the company that have a bank entry with the
                // counterparty account number.
                Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, companyId,
                        (new QFilter("entry_bank.bankaccount", "=", oppBankNumber)).and(baseFilter), "id,name,entry_bank.accountname,entry_bank.bankaccount");
                List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() == 1) {
                    return customerOrSupplier.get(0).get("id");
                }

                // Several records share the account, so they are narrowed by the account name on
                // that bank entry: exact equality first, then equality after cleaning, ignoring
                // case; each step falls back to name matching among what remains.
                if (EmptyUtil.isNoEmpty(customerOrSupplier) && customerOrSupplier.size() > 1) {
                    if (EmptyUtil.isNoEmpty(matchingText)) {
                        List<DynamicObject> filterNameData = customerOrSupplier.stream().filter((e) -> {
                            return e.getDynamicObjectCollection("entry_bank").stream().anyMatch((b) -> {
                                return oppBankNumber.equals(b.getString("bankaccount")) && matchingText.equals(b.getString("accountname"));
                            });
                        }).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(filterNameData) && filterNameData.size() == 1) {
                            return filterNameData.get(0).get("id");
                        }

                        // Several candidates with the exact account name are resolved by their
                        // record name.
                        if (filterNameData.size() > 1) {
                            return matchCustomerSupplierName(matchingText, filterNameData);
                        }

                        String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                        LOGGER.info("kd.tmc.bei.business.helper.RecPayRuleHelper.dealCustomerOrSupplier#cleanedString:{}", cleanedString);
                        List<DynamicObject> nameMatchList = customerOrSupplier.stream().filter((e) -> {
                            return e.getDynamicObjectCollection("entry_bank").stream().anyMatch((b) -> {
                                return oppBankNumber.equals(b.getString("bankaccount")) &&
                                        b.getString("accountname") != null &&
                                        cleanedString.equalsIgnoreCase(b.getString("accountname").replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, ""));
                            });
                        }).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1) {
                            return nameMatchList.get(0).get("id");
                        }

                        if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() > 1) {
                            return matchCustomerSupplierName(matchingText, nameMatchList);
                        }

                        // A null from the name match is returned as is, so the name-only pass
                        // below is not tried once the account matched.
                        return matchCustomerSupplierName(matchingText, customerOrSupplier);
                    }

                    // Several account matches and no text to tell them apart give the ambiguity
                    // marker.
                    return LARGETHANONCE_FLAG;
                }
            }
        }

        if (EmptyUtil.isNoEmpty(matchingText)) {
            // Exact record name within orgId: one match gives its id, and any number above one
            // gives the marker.
            Map<Object, DynamicObject> customerOrSupplierMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, (new QFilter("name", "=", matchingText)).and(baseFilter), "id");
            List<DynamicObject> customerOrSupplier = customerOrSupplierMap.values().stream().collect(Collectors.toList());
            if (customerOrSupplier != null && customerOrSupplier.size() == 1) {
                return customerOrSupplier.get(0).get("id");
            }

            if (!EmptyUtil.isEmpty(customerOrSupplier)) {
                return LARGETHANONCE_FLAG;
            }

            QFilter qFilter = new QFilter("number", "=", "fi.cas.clean.name");
            qFilter.and("enable", "=", "1");
            qFilter.and("configvalue", "=", "true");
            // Cleaned-name matching runs only when an enabled "fi.cas.clean.name" config row has
            // configvalue "true".
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "id", qFilter.toArray());
            if (config != null) {
                String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
                LOGGER.info("config#kd.tmc.bei.business.helper.RecPayRuleHelper.dealCustomerOrSupplier#cleanedString:{}", cleanedString);
                // Loads every eligible record visible to the org and compares cleaned names in
                // memory, ignoring case, so the cost grows with the number of records.
                Map<Object, DynamicObject> oppTypeMap = BaseDataServiceHelper.queryBaseDataFromCache(oppType, orgId, baseFilter, "id,name");
                if (oppTypeMap != null && oppTypeMap.size() > 0) {
                    List<DynamicObject> nameMatchList = oppTypeMap.values().stream().filter((s) -> {
                        return EmptyUtil.isNotEmpty(s.getString("name"));
                    }).filter((s) -> {
                        return cleanedString.equalsIgnoreCase(s.getString("name").replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, ""));
                    }).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() == 1) {
                        return nameMatchList.get(0).get("id");
                    }

                    if (EmptyUtil.isNoEmpty(nameMatchList) && nameMatchList.size() > 1) {
                        return LARGETHANONCE_FLAG;
                    }

                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Picks one record by name: an exact match first, then a match after removing whitespace and
     * symbols, which here is case-sensitive. One match gives the id, several give "999", none
     * gives null. For example, text "Foo  Co." and a name of "Foo Co" both clean to "FooCo".
     */
    private static Object matchCustomerSupplierName(String matchingText, List<DynamicObject> basedataList) {
        List<DynamicObject> nameExaMatchList = basedataList.stream().filter((o) -> {
            return matchingText.equals(o.getString("name"));
        }).collect(Collectors.toList());
        if (nameExaMatchList.size() == 1) {
            return nameExaMatchList.get(0).get("id");
        } else if (nameExaMatchList.size() > 1) {
            return LARGETHANONCE_FLAG;
        } else {
            String cleanedString = matchingText.replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, "");
            List<DynamicObject> cleanedNameMatchList = basedataList.stream().filter((o) -> {
                return cleanedString.equals(o.getString("name").replaceAll(EMPTY_REGEX, "").replaceAll(SYMBOL_REGEX, ""));
            }).collect(Collectors.toList());
            if (cleanedNameMatchList.size() == 1) {
                return cleanedNameMatchList.get(0).get("id");
            } else {
                return cleanedNameMatchList.size() > 1 ? LARGETHANONCE_FLAG : null;
            }
        }
    }

    /**
     * With isThrowErr set, it throws and aborts the caller's whole batch. Otherwise it adds an
     * error-level entry keyed by the detail id to result, which must then be non-null.
     */
    private static void doException(DynamicObject detailDO, String errorStr, boolean isThrowErr, OperationResult result) {
        LOGGER.info("RecPayRuleHelper.doException");
        if (isThrowErr) {
            throw new KDBizException(errorStr);
        } else {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setPkValue(detailDO.get("id"));
            operateErrorInfo.setMessage(errorStr);
            result.addErrorInfo(operateErrorInfo);
        }
    }
}
