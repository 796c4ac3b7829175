/*
 * Supplies the row limit for a business type (autoMatch or workBench). A BEI app custom parameter
 * keyed by the type overrides the built-in default, capped at a per-type maximum.
 */
package kd.tmc.bei.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class TransDetailCountLimiter {

    private static final Log logger = LogFactory.getLog(TransDetailCountLimiter.class);
    //自动核销
    public static final String AUTO_MATCH = "autoMatch";

    //工作台
    public static final String WORK_BENCH = "workBench";

    //最大的数据量，默认值
    public static final Map<String,Integer> BIZ_TYPE_MAX_COUNT_MAP_DEFAULT = new HashMap<>(16);

    //最大的数据量，调整值（超过该数不能被调整）
    public static final Map<String,Integer> BIZ_TYPE_ADJUST_MAX_COUNT_MAP = new HashMap<>(16);

    static {
        // Defaults apply when the parameter is absent or fails to load or parse; the adjust map
        // caps configured values.
        BIZ_TYPE_MAX_COUNT_MAP_DEFAULT.put(AUTO_MATCH,2000);
        BIZ_TYPE_MAX_COUNT_MAP_DEFAULT.put(WORK_BENCH,2000);

        BIZ_TYPE_ADJUST_MAX_COUNT_MAP.put(AUTO_MATCH,5000);
        BIZ_TYPE_ADJUST_MAX_COUNT_MAP.put(WORK_BENCH,4000);
    }

    /**
     * 获取结果总数限制
     *
     * @param bizType 业务类型
     * @return 限制数
     */
    public static Integer getCount(String bizType) {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.BEI.getId());
        //默认值
        Integer count = BIZ_TYPE_MAX_COUNT_MAP_DEFAULT.get(bizType);
        try {
            Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
            if (paramValue == null) {
                return count;
            }
            String value = paramValue.get(bizType);
            if (value == null) {
                return count;
            }
            try {
                count = Integer.valueOf(value);
                Integer adjustMax = BIZ_TYPE_ADJUST_MAX_COUNT_MAP.get(bizType);
                // E.g. a workBench value of 6000 returns 4000 and 3000 returns 3000; there is no
                // lower bound.
                return adjustMax==null||count<=adjustMax?count:adjustMax;
            } catch (NumberFormatException e) {
                logger.error("解析自定义参数失败，非法数值: {}", value, e);
                return count;
            }
        } catch (Exception e) {
            logger.error("获取自定义参数失败", e);
            // Any failure while loading parameters falls back to the default instead of
            // propagating.
            return count;
        }
    }
}
