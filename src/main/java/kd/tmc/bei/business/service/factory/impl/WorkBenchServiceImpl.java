/*
 * Runs the work bench action for selected transaction detail ids. Ids already held by a
 * transaction lock, or whose mutex request fails, get a per-id error. For the rest,
 * WorkBenchHelper builds target bills, each target entity's bills are saved, and outcomes are
 * mapped back to the source detail ids in the caller's OperationResult. Granted mutex locks are
 * always released in a finally block. A metrics record with elapsed time and success count is
 * collected whether the call returns or throws. The return value is true when the result ends
 * unsuccessful.
 */
package kd.tmc.bei.business.service.factory.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.bei.business.helper.TransDetailCountLimiter;
import kd.tmc.bei.business.helper.WorkBenchHelper;
import kd.tmc.bei.business.monitor.BeiMetricsHelper;
import kd.tmc.bei.business.monitor.BeiMonitorMetrics;
import kd.tmc.bei.business.service.factory.IWorkBenchService;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class WorkBenchServiceImpl implements IWorkBenchService {

	private static final Log LOGGER = LogFactory.getLog(WorkBenchServiceImpl.class);

	/**
	 * Holder-class idiom: the instance is created on first use of getInstance.
	 */
	static final class Singleton {
		private static WorkBenchServiceImpl instance = new WorkBenchServiceImpl();
	}

	public static WorkBenchServiceImpl getInstance() {
		return WorkBenchServiceImpl.Singleton.instance;
	}

	/**
	 * 校验本批次数据量不超过上限
	 * @see TransDetailCountLimiter
	 */
	public void checkMax(Long count) {
		// The limit comes from the "workBench" entry of TransDetailCountLimiter. With a limit of
		// 1000, a batch of 1001 throws and a batch of 1000 passes.
		Long MAX_COUNT = (long) TransDetailCountLimiter.getCount("workBench").intValue();
		if (count > MAX_COUNT) {
			throw new KDBizException(ResManager.loadKDString("本批次交易明细生单数据量超过%s，请分批操作。", "AutoMatchServiceImpl_3", "tmc-bei-business", MAX_COUNT));
		}
	}

	@Override
	@SdkDeprecated
	public boolean execute(Object[] selectedPks, String entity, OperationResult result, OperateOption option, String target, String way) {
		boolean errorFlag = false;
		// An empty selection returns before the metrics try block, so no metrics are collected for
		// it.
		if (selectedPks == null || selectedPks.length == 0) {
			return false;
		}
		List<String> businessIds = new ArrayList<>(selectedPks.length);
		for (Object selectedPk : selectedPks) {
			businessIds.add(String.valueOf(selectedPk));
		}
		long startTime = System.currentTimeMillis();
		try {
			checkMax((long) businessIds.size());
			// The batch fails outright only when every id is transaction-locked. For example, with
			// 3 ids of which 2 are locked, the call continues and only those 2 are reported below.
			List<String> lockBusinessIds = TxCheckUtil.getLocked(businessIds);
			if (businessIds.size() == lockBusinessIds.size()) {
				LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", lockBusinessIds.toString());
				throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_0", "tmc-bei-business"));
			}
			// The mutex is requested for every id, including transaction-locked ones. requestIds
			// holds only the granted ids, and those are what the finally block releases.
			Map<String, Boolean> request = MutexServiceHelper.batchRequest(businessIds, entity, "batchWork_bench");
			List<OperateErrorInfo> errors = new ArrayList<>();
			List<String> requestIds = MutexServiceHelper.getRequestResultList(businessIds, errors, request);
			List<Object> list = new ArrayList<>(8);
			try {
				for (Object selectedPk : selectedPks) {
					// An id is processed only when it is both free of transaction locks and
					// granted a mutex; every other id gets its own Error-level entry.
					if (!lockBusinessIds.contains(selectedPk.toString()) && requestIds.contains(selectedPk.toString())) {
						list.add(selectedPk);
					} else {
						LOGGER.info("该批次交易明细已经在匹配入账处理中-pkIds:{}", selectedPk.toString());
						OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
						operateErrorInfo.setLevel(ErrorLevel.Error);
						operateErrorInfo.setPkValue(selectedPk.toString());
						operateErrorInfo.setMessage(ResManager.loadKDString("该批次交易明细已经在匹配入账处理中，请稍后重试。", "AutoMatchServiceImpl_0", "tmc-bei-business"));
						result.addErrorInfo(operateErrorInfo);
					}
				}

				if (list.size() > 0) {

					LOGGER.info("[WorkBenchServiceImpl]入账id列表：{}", list);
					// getTargetBillByWay fills ruleNameMap, and it is then serialized into the
					// option that is passed to the save call.
					Map<Long,String> ruleNameMap = new HashMap<Long,String>(list.size()*2);
					Map<String, DynamicObject[]> businessBills = WorkBenchHelper.getTargetBillByWay(list.toArray(), entity, way, target, false, result, ruleNameMap);
					option.setVariableValue("ruleNameMap", SerializationUtils.toJsonString(ruleNameMap));
					List<Object> successIdList = new ArrayList<>(10);
					for (Map.Entry<String, DynamicObject[]> entry : businessBills.entrySet()) {
						if (EmptyUtil.isEmpty(entry.getValue())) {
							continue;
						}
						// Collectors.toMap throws IllegalStateException on duplicate pk values,
						// and the outer catch then marks every id in list as failed.
						Map<Object, DynamicObject> idAndObjectMap = Arrays.stream(entry.getValue()).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
						OperationResult operationResult = OperateServiceHelper.execOperateWithoutThrow("save", entry.getKey(),
								entry.getValue(), option);
						LOGGER.info("WorkBenchServiceImpl execute save operationResult: {}", operationResult.toString());
						List<Object> successPkIds = operationResult.getSuccessPkIds();
						if (EmptyUtil.isNoEmpty(successPkIds)) {
							for (Object pkId : successPkIds) {
								// Saved bill pks are mapped back to their sourcebillid, so the
								// result reports selected detail ids rather than generated bill
								// ids.
								DynamicObject dynamicObject = idAndObjectMap.get(pkId);
								if (EmptyUtil.isEmpty(dynamicObject)) {
									continue;
								}
								long sourceBillId = dynamicObject.getLong("sourcebillid");
								if (EmptyUtil.isNoEmpty(sourceBillId)) {
									successIdList.add(sourceBillId);
								}
							}
						}
						if (!operationResult.isSuccess()) {
							List<IOperateInfo> allErrorOrValidateInfoList = operationResult.getAllErrorOrValidateInfo();
							int successCnt = EmptyUtil.isNoEmpty(operationResult.getSuccessPkIds()) ? operationResult.getSuccessPkIds().size() : 0;
							int size = allErrorOrValidateInfoList.size() + successCnt;
							// A failed save that reports neither errors nor successes is turned
							// into an exception, which the outer catch records against every id in
							// list.
							if (size == 0) {
								throw new KDBizException(operationResult.getMessage());
							}
							// Save errors are re-keyed from the generated bill pk to its
							// sourcebillid; errors whose pk has no matching bill are dropped.
							for (IOperateInfo errorInfo : allErrorOrValidateInfoList) {
								Object pkValue = errorInfo.getPkValue();
								DynamicObject dynamicObject = idAndObjectMap.get(pkValue);
								if (EmptyUtil.isEmpty(dynamicObject)) {
									continue;
								}
								long sourceBillId = dynamicObject.getLong("sourcebillid");
                                if (EmptyUtil.isNoEmpty(sourceBillId)) {
									OperateErrorInfo info = new OperateErrorInfo();
									info.setLevel(ErrorLevel.Error);
									info.setPkValue(sourceBillId);
									info.setMessage(errorInfo.getMessage());
									result.addErrorInfo(info);
								}
							}
						}
					}
					// Success ids from all target entities are gathered first and set once, so an
					// exception before this line leaves no success ids set by this method.
					result.setSuccessPkIds(successIdList);
				}

			} catch (Exception ex) {
				// Every processed id gets the exception message, including ids whose bills an
				// earlier entity's save already stored.
				LOGGER.error(ex);

				for (Object pk : list) {
					result.addErrorInfo(this.getOperateErrorInfo(pk, ex.getMessage()));
				}
			} finally {
				// 执行完毕释放互斥锁
				if (requestIds.size() > 0) {
					MutexServiceHelper.batchRelease(requestIds, entity, "batchWork_bench");
				}
			}
			if (!result.isSuccess()) {
				errorFlag = true;
			}
			return errorFlag;
		} finally {
			// dataCount counts the success ids on the result, while dataIds lists every selected
			// id, locked ones included.
			int dataCount = EmptyUtil.isNoEmpty(result.getSuccessPkIds()) ? result.getSuccessPkIds().size() : 0;
			BeiMetricsHelper.collect(BeiMonitorMetrics.builder().formId(entity).operation("workBench_execute")
			.bizDate(new Date())
			.costTime(System.currentTimeMillis() - startTime).dataCount(dataCount).dataIds(businessIds)
			.number("workBench_execute").build());
		}
	}

	private OperateErrorInfo getOperateErrorInfo(Object pk, String msg) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setLevel(ErrorLevel.Error);
		operateErrorInfo.setPkValue(pk);
		operateErrorInfo.setMessage(msg);
		return operateErrorInfo;
	}

}
