/*
 * Contract for running and cancelling automatic matching of details to business bills over lists
 * of AutoMatchInfoParam.
 */
package kd.tmc.bei.business.service.factory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 交易明细与业务单据的自动匹配（分布式事务）
 */
public interface IAutoMatchService {

    void execute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receivedWay, Map<Object, String> tRuleNameMap, boolean doExecute, Set<Object> autoRecPayBizBillIdSet);

    void cancel(List<AutoMatchInfoParam> tAutoMatchInfoList, boolean isDeleteWork);
}
