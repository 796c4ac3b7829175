/*
 * Copies transaction detail values into a bill's bankcheckentity rows using a fixed field map.
 * getDetailInfoFields narrows that map to the fields the given bill entity defines, and its result
 * is meant to be passed to setDetailInfoEntry. setDetailInfoEntry reads each source field with a
 * getter matching its declared type. getExtSkipKDFlagCheck separately reads each detail's
 * skipkdflagcheck list to decide, per operation key, whether the KD flag check is skipped.
 */
package kd.tmc.bei.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 交易明细信息字段帮助类：单据对账码分录（bankcheckentity）上记录的交易明细信息
 */
public class DetailInfoExtFieldsHelper {

    private static final String BANK_CHECK_ENTITY = "bankcheckentity";

    /** 对账码分录字段 -> (交易明细字段, 数据类型) */
    private static final Map<String, Pair<String, DataType>> DETAIL_INFO_FIELDS = new LinkedHashMap<>();

    static {
        DETAIL_INFO_FIELDS.put("edetailid", Pair.of("id", DataType.LongType));
        DETAIL_INFO_FIELDS.put("ebillno", Pair.of("billno", DataType.StringType));
        DETAIL_INFO_FIELDS.put("ebizdate", Pair.of("bizdate", DataType.DateType));
        DETAIL_INFO_FIELDS.put("edebitamount", Pair.of("debitamount", DataType.BigDecimalType));
        DETAIL_INFO_FIELDS.put("ecreditamount", Pair.of("creditamount", DataType.BigDecimalType));
        DETAIL_INFO_FIELDS.put("eoppunit", Pair.of("oppunit", DataType.StringType));
        DETAIL_INFO_FIELDS.put("eoppbanknumber", Pair.of("oppbanknumber", DataType.StringType));
    }

    /**
     * 单据对账码分录上的交易明细信息字段
     *
     * @param entityName 单据实体标识
     * @return 分录字段 -> (交易明细字段, 数据类型)，单据无对账码分录时为空
     */
    public static Map<String, Pair<String, DataType>> getDetailInfoFields(String entityName) {
        Map<String, Pair<String, DataType>> fields = new LinkedHashMap<>();
        // A blank bill is created only to inspect its metadata, and nothing here saves it.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entityName);
        if (!bill.containsProperty(BANK_CHECK_ENTITY)) {
            return fields;
        }
        // Entry fields can only be tested on a row, so a throwaway row is added to check each
        // field name.
        DynamicObject entryRow = bill.getDynamicObjectCollection(BANK_CHECK_ENTITY).addNew();
        DETAIL_INFO_FIELDS.forEach((field, source) -> {
            if (entryRow.containsProperty(field)) {
                fields.put(field, source);
            }
        });
        return fields;
    }

    /**
     * 用源单（交易明细）的值填写对账码分录行上的明细信息字段，源单没有的字段不填
     */
    public static void setDetailInfoEntry(DynamicObject sourceBill, DynamicObject entry, Map<String, Pair<String, DataType>> detailInfoFields) {
        for (Map.Entry<String, Pair<String, DataType>> field : detailInfoFields.entrySet()) {
            String sourceField = field.getValue().getLeft();
            // Fields absent from the source are skipped, leaving the entry's value untouched
            // rather than cleared.
            if (!sourceBill.containsProperty(sourceField)) {
                continue;
            }
            DataType dataType = field.getValue().getRight();
            Object value;
            // Typed getters convert the value, so id is read as a long. StringType and any
            // unlisted type fall back to getString.
            if (dataType == DataType.LongType) {
                value = sourceBill.getLong(sourceField);
            } else if (dataType == DataType.BigDecimalType) {
                value = sourceBill.getBigDecimal(sourceField);
            } else if (dataType == DataType.DateType) {
                value = sourceBill.getDate(sourceField);
            } else {
                value = sourceBill.getString(sourceField);
            }
            entry.set(field.getKey(), value);
        }
    }

    /**
     * 按扩展字段 skipkdflagcheck（逗号分隔的操作编码）判断各明细在该操作中是否跳过KD标识校验
     *
     * @param operateKey 操作编码
     * @param ids 交易明细ID
     * @return 明细ID -> 是否跳过
     */
    public static Map<Long, Boolean> getExtSkipKDFlagCheck(String operateKey, List<Long> ids) {
        Map<Long, Boolean> skipMap = new HashMap<>(16);
        // Null or empty ids return an empty map without querying.
        if (EmptyUtil.isEmpty(ids)) {
            return skipMap;
        }
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id,skipkdflagcheck",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject detail : details) {
            String ops = detail.getString("skipkdflagcheck");
            // Operation codes are trimmed before comparison, so "audit, submit" skips for
            // "submit"; a null or empty list gives false.
            boolean skip = EmptyUtil.isNoEmpty(ops) && Arrays.stream(ops.split(",")).anyMatch(op -> op.trim().equals(operateKey));
            // Ids not found in bei_transdetail_cas get no entry, so callers see null rather than
            // false.
            skipMap.put(detail.getLong("id"), skip);
        }
        return skipMap;
    }
}
