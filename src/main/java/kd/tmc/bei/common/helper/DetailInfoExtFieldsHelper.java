package kd.tmc.bei.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易明细扩展字段帮助类
 */
public class DetailInfoExtFieldsHelper {

    /**
     * 按扩展字段 skipkdflagcheck（逗号分隔的操作编码）判断各明细在该操作中是否跳过KD标识校验
     *
     * @param operateKey 操作编码
     * @param ids 交易明细ID
     * @return 明细ID -> 是否跳过
     */
    public static Map<Long, Boolean> getExtSkipKDFlagCheck(String operateKey, List<Long> ids) {
        Map<Long, Boolean> skipMap = new HashMap<>(16);
        if (EmptyUtil.isEmpty(ids)) {
            return skipMap;
        }
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id,skipkdflagcheck",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject detail : details) {
            String ops = detail.getString("skipkdflagcheck");
            boolean skip = EmptyUtil.isNoEmpty(ops) && Arrays.stream(ops.split(",")).anyMatch(op -> op.trim().equals(operateKey));
            skipMap.put(detail.getLong("id"), skip);
        }
        return skipMap;
    }
}
