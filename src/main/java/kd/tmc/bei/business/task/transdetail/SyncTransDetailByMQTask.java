/*
 * Schedules a pull of bank transaction details: it registers a query task and works out which bank
 * accounts need a query and from what date. It then writes one query request per account and
 * currency, and publishes one message for each request that has not started, so the actual query
 * runs asynchronously. Existing not-started or in-progress requests for the same accounts are
 * loaded once up front. Each new record is handed to QueryRequestRecordHelper together with the
 * old requests that match it, and whatever the helper returns is updated alongside the new
 * records. All records are saved before any message is published.
 */
package kd.tmc.bei.business.task.transdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.bean.AccountPredictDateResult;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.business.helper.QueryRequestRecordHelper;
import kd.tmc.bei.common.enums.ExecuteWayEnum;
import kd.tmc.bei.common.enums.QueryRequestStatusEnum;
import kd.tmc.bei.common.enums.QueryTypeEnum;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SyncTransDetailByMQTask {
	private static final Log logger = LogFactory.getLog(SyncTransDetailByMQTask.class);

	/**
	 * Expects params to hold accountid as a List<Long> and startdate and enddate as Dates; a
	 * missing accountid fails at toArray. downloadFromBank is copied into every message unchanged.
	 */
	public void execute(Map<String, Object> params) {
		// The generated id is recorded as the task, passed into every new request record and
		// written to the log.
		long taskId = DB.genLongId("t_bei_querytask");
		logger.info("当前任务id：" + taskId);
		// 更新任务队列表
		QueryRequestRecordHelper.saveQueryTaskInfo(taskId,
				QueryTypeEnum.TRANSDETAIL.getValue(), ExecuteWayEnum.SCHEDULE.getValue());
		// 银企通定时拉取流水
		List<Long> accountid = (List<Long>) params.get("accountid");
		Date beginDate = (Date) params.get("startdate");
		Date endDate = (Date) params.get("enddate");
		Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache(accountid.toArray(),
				MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
		List<AccountPredictDateResult> results = AccountBankHelper.computerByAcctBanks(BankFuncEnum.QUERY.getValue(), accountBanks.values(),
				beginDate, endDate);
		// Only requests of the transaction-detail query type that are still not started or
		// querying count as old requests a new one is compared with.
		QFilter qFilter = new QFilter("accountbank.fbasedataid.id", "in", accountid)
				.and("task.querytype", "=", QueryTypeEnum.TRANSDETAIL.getValue())
				.and("status", "in", Arrays.asList(
						QueryRequestStatusEnum.NOSTART.getValue(), QueryRequestStatusEnum.QUERYING.getValue()));
		DynamicObject[] oldRequests = TmcDataServiceHelper.load("bei_queryrequest",
				"id,accountbank,status,createtime,exception,modifytime,currency", qFilter.toArray());
		List<DynamicObject> newQueryRequestRecords = new ArrayList<>(10);
		List<DynamicObject> oldQueryRequestRecords = new ArrayList<>(10);
		for (AccountPredictDateResult accountResult : results) {
			DynamicObject accountBank = accountResult.getAccountBank();
			// 未变更且允许的账户跳过
			if (!accountResult.isChange() && (accountResult.isPermit() || accountResult.isChange())) {
				continue;
			}
			// For a changed account the query starts at its predicted date instead of the caller's
			// start date; endDate is the same for every record.
			Date startDate = accountResult.isChange() ? accountResult.getPredictDate() : beginDate;
			// One request per currency: an account carrying two currencies yields two records that
			// share taskId and endDate.
			for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
				DynamicObject queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(
						Collections.singletonList(accountBank), (DynamicObject) currency.get("fbasedataid"),
						startDate, endDate, taskId);
				// 跟老的查询请求单进行比较
				List<DynamicObject> containsOldRequests = Arrays.stream(oldRequests).filter(r ->
						accountBank.getPkValue().equals(r.getDynamicObjectCollection("accountbank").get(0).get("fbasedataid.id")) &&
						((DynamicObject) currency.get("fbasedataid")).getPkValue().equals(r.getDynamicObject("currency").getPkValue())
				).collect(Collectors.toList());
				// Old requests are matched on their first account entry and their currency. The
				// records the helper returns are collected for update, and the new record is kept
				// whether or not any old request matched.
				oldQueryRequestRecords.addAll(QueryRequestRecordHelper.checkOldQueryRequestRecord(queryRequestRecord, containsOldRequests));
				newQueryRequestRecords.add(queryRequestRecord);
			}
		}
		// New and old records are written in a separate transaction that is closed before
		// publishing starts; a failed write rolls back both.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(newQueryRequestRecords.toArray(new DynamicObject[0]));
				SaveServiceHelper.update(oldQueryRequestRecords.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				handle.markRollback();
				throw e;
			}
		}
		// 执行查询动作，调MQ，异步
		MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "kd.tmc.bei.detail");
		// A publish failure is logged, not rethrown, and stops messages for the remaining records
		// while the saved records stay; the publisher is closed in every case.
		try {
			for (DynamicObject queryRequestRecord : newQueryRequestRecords) {
				// Only new records still marked not started get a message; a record whose status
				// is different after the old-request check is saved but not sent.
				if (QueryRequestStatusEnum.NOSTART.getValue().equals(queryRequestRecord.getString("status"))) {
					List<DynamicObject> accountList = queryRequestRecord.getDynamicObjectCollection("accountbank")
							.stream().map(a -> a.getDynamicObject("fbasedataid")).collect(Collectors.toList());
					// Each message carries exactly one account, so a record with no account or
					// with several is skipped. The currency id in the message is null when the
					// record has no currency.
					if (accountList.size() == 1 && EmptyUtil.isNoEmpty(accountList.get(0))) {
						Map<String, Object> MQParams = new HashMap<>(8);
						MQParams.put("accountbank", accountList.get(0).getLong("id"));
						MQParams.put("currency", queryRequestRecord.getDynamicObject("currency") == null
								? null : queryRequestRecord.getDynamicObject("currency").getLong("id"));
						MQParams.put("begindate", queryRequestRecord.getDate("begindate"));
						MQParams.put("enddate", queryRequestRecord.getDate("enddate"));
						MQParams.put("downloadFromBank", params.get("downloadFromBank"));
						long requestId = queryRequestRecord.getLong("requestid");
						MQParams.put("requestid", requestId);
						logger.info("------QueryTransDetail MQ Message " + requestId + " Send------");
						pub.publish(MQParams);
					}
				}
			}
		} catch (Exception e) {
			logger.error(e);
		} finally {
			pub.close();
		}
	}
}
