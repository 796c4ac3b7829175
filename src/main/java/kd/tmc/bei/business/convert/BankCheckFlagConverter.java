/*
 * Fills the reconciliation-code fields of each target bill after a conversion. It first gathers
 * the ids of every source row behind all target bills and loads those source bills in one batch.
 * For each target bill it then joins the non-empty bankcheckflag values of its sources with commas
 * and writes the result to both bankcheckflag and bankcheckflag_tag. Along the way,
 * setBankCheckFlagEntity keeps one bankcheckentity row per distinct flag and fills that row's
 * detail fields. It uses a field map that is fetched once per conversion.
 */
package kd.tmc.bei.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.helper.DetailInfoExtFieldsHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 银企对账码单据转换插件
 *
 */
public class BankCheckFlagConverter extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityNumber = this.getTgtMainType().getName();

        // Only target entities of the target main type are processed. Both loops below walk this
        // same array.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        List<Object> srcIdList = new ArrayList<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            for (DynamicObject srcRow : srcRows) {
                // The id is read through the property that the conversion registered under "id",
                // so it is the source row's primary key.
                Object pkValue = e.getFldProperties().get("id").getValue(srcRow);
                srcIdList.add(pkValue);
            }
        }
        // A single batch load replaces one query per source row.
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(srcIdList.toArray(),
                EntityMetadataCache.getDataEntityType(this.getSrcMainType().getName()));
        // The empty map lets later lookups simply return null when nothing was loaded, so every
        // source is then skipped.
        Map<Long, DynamicObject> sourceBillMap = Collections.EMPTY_MAP;
        if (EmptyUtil.isNoEmpty(sourceBills)) {
            sourceBillMap = Arrays.stream(sourceBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        }

        // The field map is fetched once here and reused for every source and every detail row.
        Map<String, Pair<String, DataType>> detailInfoFieldsMap = DetailInfoExtFieldsHelper.getDetailInfoFields(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            StringBuilder flagBuilder = new StringBuilder();
            DynamicObject targetBill = billDataEntity.getDataEntity();
            for (DynamicObject srcRow : srcRows) {
                Object pkValue = e.getFldProperties().get("id").getValue(srcRow);
                // Lookup is by the id value. A source bill that was not loaded contributes neither
                // a flag nor a detail row.
                DynamicObject sourceBill = sourceBillMap.get(pkValue);
                if (sourceBill != null) {
                    Object bankCheckFlag = sourceBill.get("bankcheckflag");
                    // 设置对账码明细
                    setBankCheckFlagEntity(sourceBill, targetBill, detailInfoFieldsMap);
                    if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
                        // Flags are appended in source order without de-duplication. For example,
                        // sources with "A", "" and "A" give "A,A,".
                        flagBuilder.append(bankCheckFlag).append(',');
                    }
                }
            }
            String strFlag = flagBuilder.toString();
            // 去掉末尾逗号
            if(EmptyUtil.isNoEmpty(strFlag) && strFlag.length() >= 1){
                // Removes the one trailing comma, so "A,B," becomes "A,B". When no source had a
                // flag, strFlag stays the empty string.
                strFlag = strFlag.substring(0, strFlag.length() - 1);
            }
            // The same joined string is written to both fields. This overwrites whatever the
            // conversion mapped into them.
            targetBill.set("bankcheckflag_tag", strFlag);
            targetBill.set("bankcheckflag", strFlag);
        }
    }

    /**
     * 为目标单设置对账码明细
     */
    private void setBankCheckFlagEntity(DynamicObject sourceBill, DynamicObject targetBill,
                                        Map<String, Pair<String, DataType>> detailInfoFieldsMap) {
        // Targets without the bankcheckentity entry set are left untouched.
        if (targetBill.containsProperty("bankcheckentity")) {
            DynamicObjectCollection bankCheckEntity = targetBill.getDynamicObjectCollection("bankcheckentity");
            Object bankCheckFlag = sourceBill.get("bankcheckflag");
            if (bankCheckFlag == null) {
                return;
            }
            String flag = bankCheckFlag.toString();
            if (EmptyUtil.isEmpty(flag)) {
                return;
            }
            // A new row is added only when no existing row matches the flag ignoring case. The new
            // row is then filled from the source bill.
            if (bankCheckEntity.stream().noneMatch(o -> flag.equalsIgnoreCase(o.getString("ebankcheckflag")))) {
                DynamicObject entry = bankCheckEntity.addNew();
                entry.set("ebankcheckflag", flag);
                DetailInfoExtFieldsHelper.setDetailInfoEntry(sourceBill, entry, detailInfoFieldsMap);
            } else if (bankCheckEntity.stream().anyMatch(o -> Objects.equals(o.getString("ebankcheckflag"), flag))) {
                List<DynamicObject> eBankCheckEntity = bankCheckEntity.stream().filter(o -> flag.equals(o.getString("ebankcheckflag")))
                        .collect(Collectors.toList());
                if (!eBankCheckEntity.isEmpty()) {
                    for (DynamicObject dynamicObject : eBankCheckEntity) {
                        DetailInfoExtFieldsHelper.setDetailInfoEntry(sourceBill, dynamicObject, detailInfoFieldsMap);
                    }
                }
            }
        }
    }

}
