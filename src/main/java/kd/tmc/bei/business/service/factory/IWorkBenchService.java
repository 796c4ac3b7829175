/*
 * Contract for generating bills from selected details, reporting through a boolean and the given
 * OperationResult.
 */
package kd.tmc.bei.business.service.factory;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 收付工作台：由交易明细生成业务单据
 */
public interface IWorkBenchService {

    boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way);
}
