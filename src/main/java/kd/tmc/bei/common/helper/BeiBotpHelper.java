/*
 * Wraps the platform's push conversion: builds PushArgs from source bills and returns the unsaved
 * target bills, throwing a business exception on failure.
 */
package kd.tmc.bei.common.helper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 银企单据转换（下推）帮助类
 */
public class BeiBotpHelper {

    private static final Log logger = LogFactory.getLog(BeiBotpHelper.class);

    /**
     * 按转换规则下推生成目标单据（不保存）
     *
     * @param src          源单，实体取自第一张源单
     * @param targetEntity 目标单实体标识
     * @param ruleId       转换规则id，为空时取默认规则
     * @return 生成的目标单据
     */
    public static DynamicObject[] push(DynamicObject[] src, String targetEntity, String ruleId) {
        // Null or empty input yields an empty array without calling the converter.
        if (src == null || src.length == 0) {
            return new DynamicObject[0];
        }
        PushArgs pushArgs = new PushArgs();
        // The source entity comes from the first bill only; bills of other entities in the array
        // are not separated out.
        pushArgs.setSourceEntityNumber(src[0].getDataEntityType().getName());
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        // Each bill becomes one selected row keyed by its primary key.
        pushArgs.setSelectedRows(Arrays.stream(src).map(s -> new ListSelectedRow(s.getPkValue())).collect(Collectors.toList()));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        // The failure is logged with source, target and message before the exception is thrown,
        // and the exception text carries the same message.
        if (!result.isSuccess()) {
            logger.error("push " + pushArgs.getSourceEntityNumber() + " to " + targetEntity + " failed: " + result.getMessage());
            throw new KDBizException(ResManager.loadKDString("下推失败：%s", "BeiBotpHelper_0", "tmc-bei-common", result.getMessage()));
        }
        return result.loadTargetDataObjects();
    }
}
