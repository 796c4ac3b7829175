/*
 * Turns selected transaction detail records into downstream receipt, payment or transfer bills by
 * push conversion, either through matching rules or toward one target the caller picks. In rule
 * mode, RecPayRuleHelper returns a target type and a map of rule values for each detail id.
 * Details are grouped by target entity and pushed with the rule id configured on the source
 * entity's operation. The produced bills are then filled from their detail's rule values and from
 * cas_billconvertfieldcfg. Initialisation errors go into the caller's OperationResult, and errors
 * already in it keep those details from being pushed. A separate method presets list filter
 * defaults for traced navigation.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.helper.BeiBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 智能资金工作台辅助类
 *
 */
public class WorkBenchHelper {

    private static final Log LOGGER = LogFactory.getLog(WorkBenchHelper.class);

    /**
     * Delegates with a null ruleNameMap, so no rule names are collected.
     */
    public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] selectedPks, String entity, String way, String target, boolean isThrowErr, OperationResult result) {
        return getTargetBillByWay(selectedPks, entity, way, target, isThrowErr, result, null);
    }

    /**
     * Only "rule" and "hand" produce bills; any other way returns the empty map created below. The
     * result is keyed by target entity name, and ruleNameMap, when non-null, is filled only in
     * rule mode.
     */
    public static Map<String, DynamicObject[]> getTargetBillByWay(Object[] selectedPks, String entity, String way, String target, boolean isThrowErr, OperationResult result, Map<Long, String> ruleNameMap) {
        Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
        switch (way) {
            case "rule":
                targetBills = createBusinessBillRule(selectedPks, entity, isThrowErr, result, ruleNameMap);
                break;
            case "hand":
                // Here target is a short type such as "recbill" or "pay", and isThrowErr, result
                // and ruleNameMap are not used.
                targetBills = createBusinessBillHand(selectedPks, entity, target);
            default:
                break;
        }
        return targetBills;
    }

    /**
     * 检查汇率体系中，是否结束初始化
     * @param srcBills
     * @param isThrowErr
     * @param result
     * @return
     */
    private static List<DynamicObject> checkOrgIni(List<DynamicObject> srcBills, boolean isThrowErr, OperationResult result) {
        // Null or empty input yields a new empty list, so the caller can test size without a null
        // check.
        if (srcBills == null || srcBills.size() == 0){
            return new ArrayList<>(16);
        }

        // The same list instance comes back unfiltered, so every receipt bill is pushed and no
        // initialisation errors are recorded.
        if (isThrowErr) { //抛错模式下不做检查
            return srcBills;
        }
        
        // orgIds marks companies already decided and orgIds_err those that failed, so each company
        // is looked up once while every one of its bills still gets its own error entry.
        Set<Long> orgIds = new HashSet<>(srcBills.size());
        Set<Long> orgIds_err = new HashSet<>(srcBills.size());
        List<DynamicObject> returns = new ArrayList<>(srcBills.size());

        // One query covers all companies: a company counts as initialised when a cas_cashmgtinit
        // row for it has an exchange-rate table id above zero, and duplicate rows keep the first.
        Set<Long> intOrgIds = srcBills.stream().map(o -> o.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
        QFilter qInit = new QFilter("org", "in", intOrgIds);
        qInit.and(new QFilter("exratetable.id", ">", 0L));
        DynamicObjectCollection initOrgs = QueryServiceHelper.query("cas_cashmgtinit", "id,org", qInit.toArray());
        Map<Long, DynamicObject> initOrgMap = initOrgs.stream().collect(Collectors.toMap(o -> o.getLong("org"), o -> o, (o1, o2) -> o1));

        // Input order is kept. For example, bills A and B of initialised company 1 are returned,
        // while bill C of company 2, which has no such row, gets an error and is dropped.
        for (DynamicObject srcBill : srcBills){
            Long orgId = srcBill.getDynamicObject("company").getLong("id");
            if (orgIds.add(orgId)){
                DynamicObject systemStatusCtrol = initOrgMap.get(orgId);
                if (systemStatusCtrol != null ){
                    returns.add(srcBill);
                } else {
                    orgIds_err.add(orgId);
                    doException(srcBill, result);
                }
            } else{
                if (orgIds_err.contains(orgId)){
                    doException(srcBill, result);
                } else {
                    returns.add(srcBill);
                }
            }
        }

        return returns;
    }

    /**
     * 按匹配规则生成下游业务单据
     *
     * @param selectedPks 选中流水单据id
     * @param entity      entity
     */
    public static Map<String, DynamicObject[]> createBusinessBillRule(Object[] selectedPks, String entity, boolean isThrowErr, OperationResult result, Map<Long, String> ruleNameMap) {
        LOGGER.info("createBusinessBillRule begin");
        //转换物理类型
        DynamicObject[] transDetail = BusinessDataServiceHelper.load(Arrays.stream(selectedPks).map(p -> Long.valueOf(p.toString())).toArray(), EntityMetadataCache.getDataEntityType(entity));
        // Every entity other than bei_intelpay counts as the receipt side, which decides both the
        // type sent to the rule lookup and which branch pushes below.
        String type = "rec";
        if ("bei_intelpay".equals(entity)) {
            type = "pay";
        }
        // Lets rule results, which are keyed by detail id, be turned back into the loaded records.
        Map<Long, DynamicObject> detailMap = new HashMap<>(8);
        for (DynamicObject dynamicObject : transDetail) {
            detailMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        //按规则获取下游单据类型和对应的规则参数
        Map<Long, Pair<String, Map<String, Object>>> billNameFillMap = RecPayRuleHelper.getBillNameByMatchRuleApiFill(selectedPks, type, isThrowErr,result);
        // Keeps each detail's rule values so fillTargetBills can find them again through a
        // produced bill's sourcebillid.
        Map<Long, Map<String, Object>> fillMap = new HashMap<>(4);
        if (null != billNameFillMap && null != ruleNameMap) {
            setRuleNameMap(ruleNameMap, billNameFillMap);
        }
        Map<String, List<DynamicObject>> listMap = new HashMap<>(4);
        // Collects the pks of errors already in result at this point, and the rule lookup receives
        // the same result; details listed here are neither grouped nor filled.
        List<Object> errorPks = result.getAllErrorOrValidateInfo().stream().map(v -> v.getPkValue()).collect(Collectors.toList());
        if (null != billNameFillMap) {
            //分类
            for (Map.Entry<Long, Pair<String, Map<String, Object>>> entry : billNameFillMap.entrySet()) {
                Long transDetailId = entry.getKey();
                String targetType = entry.getValue().getLeft();
                Map<String, Object> ruleMap = entry.getValue().getRight();
                if (!errorPks.contains(entry.getKey())) {
                    String targetEntity = getEntityNameByString(targetType);
                    // The list is created on first use and put back into listMap every time; both
                    // branches add the same record.
                    List<DynamicObject> transDetails = listMap.get(targetEntity);
                    if (EmptyUtil.isEmpty(transDetails)) {
                        transDetails = new ArrayList<>(8);
                        transDetails.add(detailMap.get(transDetailId));
                    } else {
                        transDetails.add(detailMap.get(transDetailId));
                    }
                    fillMap.put(transDetailId, ruleMap);
                    listMap.put(targetEntity, transDetails);
                }
            }
        }

        Map<String, DynamicObject[]> targetBills = new HashMap<>(4);
        // 按下推操作上配置的转换规则下推单据
        String ruleId = "";
        LOGGER.info("[createBusinessBillRule]下推单据：{}", listMap.keySet());
        // Only cas_recbill bills go through the initialisation check; transfer and payment bills
        // are pushed without it. If every receipt bill fails, no cas_recbill key is added.
        if ("rec".equals(type)) {
            if (EmptyUtil.isNoEmpty(listMap.get("cas_recbill"))) {
                //检查有无结束初始化
                List<DynamicObject> bills_ok = checkOrgIni(listMap.get("cas_recbill"), isThrowErr, result);
                if (bills_ok.size() > 0){
                    ruleId = getRuleIdByOP("bei_intelrec", "pushandsave");
                    targetBills.put("cas_recbill", BeiBotpHelper.push(bills_ok.toArray(new DynamicObject[0]), "cas_recbill", ruleId));
                }
            }
            if (EmptyUtil.isNoEmpty(listMap.get("fca_transupbill"))) {
                ruleId = getRuleIdByOP("bei_intelrec", "pushandsavefca");
                targetBills.put("fca_transupbill", BeiBotpHelper.push(listMap.get("fca_transupbill").toArray(new DynamicObject[0]), "fca_transupbill", ruleId));
            }
        } else {
            if (EmptyUtil.isNoEmpty(listMap.get("cas_paybill"))) {
                ruleId = getRuleIdByOP("bei_intelpay", "pushandsave");
                targetBills.put("cas_paybill", BeiBotpHelper.push(listMap.get("cas_paybill").toArray(new DynamicObject[0]), "cas_paybill", ruleId));
            }
            if (EmptyUtil.isNoEmpty(listMap.get("fca_transdownbill"))) {
                ruleId = getRuleIdByOP("bei_intelpay", "pushandsavefca");
                targetBills.put("fca_transdownbill", BeiBotpHelper.push(listMap.get("fca_transdownbill").toArray(new DynamicObject[0]), "fca_transdownbill", ruleId));
            }
        }
        // The pushed bills are filled in place before the map is returned.
        return fillTargetBills(targetBills, fillMap);
    }

    /**
     * Copies e_rulesname by detail id, skips details whose rule map is empty, and overwrites an
     * existing entry for the same id.
     */
    private static void setRuleNameMap(Map<Long, String> ruleNameMap, Map<Long, Pair<String, Map<String, Object>>> billNameFillMap) {
        for (Map.Entry<Long, Pair<String, Map<String, Object>>> entry : billNameFillMap.entrySet()) {
            Long transDetailId = entry.getKey();
            Map<String, Object> ruleMap = entry.getValue().getRight();
            if (EmptyUtil.isNoEmpty(ruleMap)) {
                ruleNameMap.put(transDetailId, (String) ruleMap.get("e_rulesname"));
            }
        }
    }

    /**
     * Same as the full overload but collects no rule names.
     */
    public static Map<String, DynamicObject[]> createBusinessBillRule(Object[] selectedPks, String entity, boolean isThrowErr, OperationResult result) {
        return createBusinessBillRule(selectedPks, entity, isThrowErr, result, null);
    }

    private static String getRuleIdByOP(String entity, String opKey) {
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate(entity, opKey);
        Map<String, Object> opParameter = (Map<String, Object>) operateMetaMap.get("parameter");
        String ruleId = (String) opParameter.get("ruleid");
        if (StringUtils.equals(ruleId, "@all")) {
            ruleId = "";
        }
        return ruleId;
    }

    /**
     * 填充规则上的字段值到单据中
     *
     * @param targetBills
     * @param fillMap
     * @return
     */
    private static Map<String, DynamicObject[]> fillTargetBills(Map<String, DynamicObject[]> targetBills, Map<Long,  Map<String, Object>> fillMap) {
        // Builds a new map around the same arrays. Entries with null or empty arrays are dropped,
        // so a target that produced no bills is missing from the result.
        Map<String, DynamicObject[]> stringHashMap = new HashMap<>(4);
        for (Map.Entry<String, DynamicObject[]> entry : targetBills.entrySet()) {
            DynamicObject[] dynamicObjects = entry.getValue();
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                continue;
            }
            for (int i = 0; i < dynamicObjects.length; i++) {
                // Each produced bill finds its detail's rule values through sourcebillid; bills
                // whose detail has no rule values stay as pushed.
                Long sourceBillId = dynamicObjects[i].getLong("sourcebillid");
                Map<String, Object> fills = fillMap.get(sourceBillId);
                if (EmptyUtil.isNoEmpty(fills)) {
                    fillBillByRule(dynamicObjects[i], fills, entry.getKey());
                }
            }
            stringHashMap.put(entry.getKey(), dynamicObjects);
        }
        return stringHashMap;
    }

    private static void fillBillByRule(DynamicObject dynamicObject, Map<String, Object> fills, String key) {
        if (fills == null || fills.isEmpty()) {
            return;
        }
        // The type-specific fill runs first and the extension config second, so a configured field
        // can override a value that WorkBenchFillBill set. Unknown keys still get the extension
        // config.
        switch (key) {
            case "cas_recbill":
                WorkBenchFillBill.setRecValueByRule(fills, dynamicObject);
                break;
            case "cas_paybill":
                WorkBenchFillBill.setPayValueByRule(fills, dynamicObject);
                break;
            case "fca_transdownbill":
            case "fca_transupbill":
                WorkBenchFillBill.setTransBillValue(fills, dynamicObject);
                break;
            default:
                break;
        }
        setValueByExtConfig(dynamicObject, fills, key);
    }

    /**
     * 通过扩展字段配置界面配置的字段设置值
     * @param dynamicObject
     * @param fills
     * @param key
     */
    private static void setValueByExtConfig(DynamicObject dynamicObject, Map<String, Object> fills, String key) {
        // This configuration query runs once for every bill filled. The enable filter and the
        // entryname column are only used when the config entity has those properties, so the code
        // works with either form of its metadata.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("cas_billconvertfieldcfg");
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        QFilter qFilter = QFilter.of("1=1");
        if (properties.containsKey("enable")) {
            qFilter.and("enable", "=", "1");
        }
        boolean hasEntryname = properties.containsKey("entryname");
        String pros = hasEntryname ? "billtype, datatype, tarfieldname, entryname" : "billtype, datatype, tarfieldname";
        DynamicObjectCollection billConFieldConfigs = QueryServiceHelper.query("cas_billconvertfieldcfg", pros, qFilter.toArray());

        //非分录
        billConFieldConfigs.stream().filter(billConFieldConfig -> {
            String billtype = billConFieldConfig.getString("billtype");
            if ("recvbill".equals(billtype)) { //单据类型都没有v
                billtype = billtype.replace("v", "");
            }
            boolean entryNameEm = true;
            if (hasEntryname) {
                entryNameEm = EmptyUtil.isEmpty(billConFieldConfig.getString("entryname"));
            }
            return EmptyUtil.isNoEmpty(key) && key.contains(billtype) && entryNameEm;
        }).forEach(billConFieldConfig -> {
            String tarfieldname = billConFieldConfig.getString("tarfieldname");
            // A field is written only when the bill has it and fills holds a non-empty value under
            // the same name, so empty rule values never clear data.
            if (dynamicObject.containsProperty(tarfieldname)) {
                Object tarfieldVal = fills.get(tarfieldname);
                if (EmptyUtil.isNoEmpty(tarfieldVal)) {
                    dynamicObject.set(tarfieldname, tarfieldVal);
                }
            }
        });

        // Entry-level configs are grouped by entryname, and each configured field is set to the
        // same fills value on every row of that entry collection.
        if (hasEntryname) {
            //分录
            billConFieldConfigs.stream().filter(billConFieldConfig -> {
                String billtype = billConFieldConfig.getString("billtype");
                if ("recvbill".equals(billtype)) { //单据类型都没有v
                    billtype = billtype.replace("v", "");
                }
                return EmptyUtil.isNoEmpty(key) && key.contains(billtype) && EmptyUtil.isNoEmpty(billConFieldConfig.getString("entryname")); //分录字段
            }).collect(Collectors.groupingBy(billConFieldConfig -> billConFieldConfig.getString("entryname"))).forEach((entryName, configs) -> {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection(entryName);
                entryEntity.stream().forEach(entryRow -> {
                    configs.stream().forEach(config -> {
                        String tarfieldname = config.getString("tarfieldname");
                        if (entryRow.containsProperty(tarfieldname)) {
                            Object targetFieldVal = fills.get(tarfieldname);
                            if (EmptyUtil.isNoEmpty(targetFieldVal)) {
                                entryRow.set(tarfieldname, targetFieldVal);
                            }
                        }
                    });
                });
            });
        }
    }


    /**
     * 手动生成下游业务单据
     *
     * @param selectedPks 选中流水单据id
     * @param entity      entity
     * @param targetEntity
     */
    public static Map<String, DynamicObject[]> createBusinessBillHand(Object[] selectedPks, String entity, String targetEntity) {
        // Maps the short target type to an entity name. All loaded records go into one push with
        // no rule lookup and no initialisation check.
        targetEntity = getEntityNameByString(targetEntity);
        //转换物理类型
        DynamicObject[] transDetail = BusinessDataServiceHelper.load(Arrays.stream(selectedPks).map(p -> Long.valueOf(p.toString())).toArray(), EntityMetadataCache.getDataEntityType(entity));

        Map<String, DynamicObject[]> targetBills = new HashMap<>(4);

        String ruleId = "";
        String opKey = "";
        // Cash bills use pushandsave and transfer bills pushandsavefca. The rule comes from
        // bei_intelpay for payment-side targets and from bei_intelrec otherwise, whatever entity
        // was loaded; for example, "downbill" gives fca_transdownbill with pushandsavefca on
        // bei_intelpay.
        if ("cas_recbill".equals(targetEntity) || "cas_paybill".equals(targetEntity)) {
            opKey = "pushandsave";
        } else {
            opKey = "pushandsavefca";
        }
        if ("cas_paybill".equals(targetEntity) || "fca_transdownbill".equals(targetEntity)) {
            ruleId = getRuleIdByOP("bei_intelpay", opKey);
        } else {
            ruleId = getRuleIdByOP("bei_intelrec", opKey);
        }
        targetBills.put(targetEntity, BeiBotpHelper.push(transDetail, targetEntity, ruleId));

        return targetBills;
    }

    /**
     * Serves both the rule lookup's target types and the manual target argument; an unknown type
     * yields null.
     */
    private static String getEntityNameByString(String type) {
        switch (type) {
            case "rec":
            case "recbill":
                return "cas_recbill";
            case "pay":
            case "paybill":
                return "cas_paybill";
            case "downbill":
                return "fca_transdownbill";
            case "upbill":
                return "fca_transupbill";
        }
        return null;
    }

    /**
     * Records one Error-level entry on result, keyed by the detail's id, with a localised message
     * naming its billno. Nothing is thrown, so processing of the other bills goes on.
     */
    private static void doException(DynamicObject detailDO, OperationResult result) {
        LOGGER.info("WorkBenchHelper.doException");
        String errorStr = String.format(ResManager.loadKDString("单据“%1$s”上的资金组织没有结束初始化。", "WorkBenchHelper_01",
                "tmc-bei-business"), detailDO.getString("billno"));
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(detailDO.get("id"));
        operateErrorInfo.setMessage(errorStr);
        result.addErrorInfo(operateErrorInfo);
    }

    public static void setTraceFilter(FormShowParameter formShowParameter, List<FilterColumn> filterColumns) {
        //追踪跳转进来时按传入的组织、日期设置过滤条件默认值
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        // isTrack must be a Boolean when present, or the cast fails; any empty value means no
        // defaults are set.
        boolean fromTrack = !EmptyUtil.isEmpty(isTrack) && (boolean) isTrack;
        if (fromTrack) {
            // Only the four listed columns are touched. Bank type and account number are cleared,
            // and trackOrg must be present when a company.name column exists.
            for (FilterColumn filterColumn : filterColumns) {
                String fieldName = filterColumn.getFieldName();
                if ("company.name".equals(fieldName)) {
                    filterColumn.setDefaultValue(formShowParameter.getCustomParam("trackOrg").toString());
                } else if ("accountbank.finorgtype".equals(fieldName)) {
                    filterColumn.setDefaultValues(new Object[]{""});
                } else if ("bizdate".equals(fieldName)) {
                    String startDate = (String) formShowParameter.getCustomParam("trackStartDate");
                    String endDate = (String) formShowParameter.getCustomParam("trackEndDate");
                    filterColumn.setDefaultValues(new Object[]{startDate, endDate});
                } else if ("accountbank.bankaccountnumber".equals(fieldName)){
                    filterColumn.setDefaultValue("");
                }

            }
        }


    }
}
