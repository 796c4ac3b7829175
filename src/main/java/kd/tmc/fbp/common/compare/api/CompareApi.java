package kd.tmc.fbp.common.compare.api;

import java.util.List;

import kd.tmc.fbp.common.compare.result.CompareResult;

/**
 * 单据比对接口
 */
public interface CompareApi {

    /**
     * 按比对规则将源单与目标单两两配对
     *
     * @param srcIds    源单id
     * @param tarIds    目标单id（按优先顺序）
     * @param srcEntity 源单实体
     * @param tarEntity 目标单实体
     * @param orgField  组织字段，配对双方须相同
     * @return 配对结果，未配对的单据不在其中
     */
    List<CompareResult> compare(List<Object> srcIds, List<Object> tarIds, String srcEntity, String tarEntity, String orgField);
}
