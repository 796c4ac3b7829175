/*
 * Matches one bank account's unmatched electronic receipts against bank transaction details and
 * saves the match results on both sides. Receipts are first paired with details by equal receipt
 * number. Any receipts left over go through the compare rules in ruleMatchReceipt and doCompare.
 * doMatchDetail sizes the workload and splits it by business day and into chunks, and each chunk
 * runs through doMatch. doMatch creates the lists and sets that setMatchReceipt and doCompare
 * fill, then saves them in batches through updateReceiptDetail and flags the linked payment bills
 * last.
 */
package kd.tmc.bei.business.opservice.elec;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.ElecMatchCheckHelper;
import kd.tmc.bei.business.helper.HandMatchServiceHelper;
import kd.tmc.bei.business.monitor.BeiMetricsHelper;
import kd.tmc.bei.business.monitor.BeiMonitorMetrics;
import kd.tmc.bei.common.enums.ReceiptMatchTypeEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.compare.api.CompareApi;
import kd.tmc.fbp.common.compare.api.impl.CompareApiImpl;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 电子票据匹配信息
 *
 */
public class ElecMatchDetailService {

	private static final Log logger = LogFactory.getLog(ElecMatchDetailService.class);

	/**
	 * Most receipts loaded by one doMatch call; also the threshold below which doMatchDetail skips
	 * grouping by day.
	 */
	private int onceCount = 200;

	/**
	 * Number of detail ids given to one CompareApi call during rule matching.
	 */
	private static final int RULE_COMPARE_BATCH = 100;

	/**
	 * Detail fields loaded by both doMatch and doCompare, including the matchreceiptentry fields
	 * that HandMatchServiceHelper fills when a receipt is matched.
	 */
	private static final String SELECT_DETAIL =
			"id,company,accountbank,currency,creditamount,debitamount,description,oppunit,oppbanknumber,oppbank,bizdate,receiptno," +
					"matchreceiptentry,matchreceiptentry.e_receiptno,matchreceiptentry.e_receiptid,ismatchereceipt,bankcheckflag";

	/**
	 * 确认匹配明细数据(根据传入银行账户)
	 *
	 */
	public void doMatchDetail(DynamicObject accountBank, OperationResult operationResult) {
		long acctId = accountBank.getLong("id");
		List<OperateErrorInfo> errorInfos = new ArrayList<>();
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		// Counted with plain SQL on the same conditions as getReceiptFilter (account, ismatch '0',
		// receipt number not a single space), so the count and the later load select the same
		// receipts.
		int totalCount = getReceiptCount(acctId);
		logger.info("do Mathch Detail：" + totalCount + " acctId " + acctId);
		if (totalCount > 0) {
			// Example: 150 pending receipts go through one doMatch with the account filter; 450
			// receipts are grouped by business day instead.
			if (totalCount <= onceCount) {
				doMatch(acctId, getReceiptFilter(acctId));
			} else {
				// 按业务日期分批处理
				List<Long> receiptIdList = new ArrayList<>();
				// The sort puts bizdate first, so all receipts of one day arrive in a row; the
				// grouping below depends on this order.
				try (DataSet receiptSet = QueryServiceHelper.queryDataSet(this.getClass() + " match",
						"bei_elecreceipt",
						"id,receiptno,bizdate", getReceiptFilter(acctId).toArray(), "bizdate,creditamount,debitamount")) {
					Date bizdate = null;
					Iterator<Row> receiptRows = receiptSet.iterator();
					while (receiptRows.hasNext()) {
						Row receiptRow = receiptRows.next();
						// The first row sets the day of the first group.
						if (bizdate == null) {
							bizdate = receiptRow.getDate("bizdate");
						}
						if (DateUtils.isSameDay(bizdate, receiptRow.getDate("bizdate"))) {
							receiptIdList.add(receiptRow.getLong("id"));
						} else {
							// A new day closes the previous group, which is matched before the new
							// day's first id is added. Example: 250 receipts on D1 and 30 on D2.
							// D1 is flushed when the first D2 row arrives and split into 200 and
							// 50; D2 is flushed after the loop.
							doMatchBizDate(acctId, receiptIdList);
							receiptIdList.clear();
							bizdate = receiptRow.getDate("bizdate");
							receiptIdList.add(receiptRow.getLong("id"));
						}
					}
					// The last day's group never reaches the else branch, so it is flushed here.
					if (receiptIdList.size() > 0) {
						doMatchBizDate(acctId, receiptIdList);
					}
				}
			}
		} else {
			// With no pending receipts, an error-level entry is recorded against the account id.
			operateErrorInfo.setLevel(ErrorLevel.Error);
			operateErrorInfo.setMessage(new BeiBizResource().getNoUnmatChreceipt());
			operateErrorInfo.setPkValue(acctId);
			errorInfos.add(operateErrorInfo);
		}
		if (errorInfos.size() > 0) {
			// The result is marked successful in both branches; the only difference is the
			// attached error info with message display turned off.
			operationResult.setSuccess(true);
			operationResult.setAllErrorInfo(errorInfos);
			operationResult.setShowMessage(false);
		} else {
			operationResult.setSuccess(true);
		}
	}

	private void doMatchBizDate(long acctId, List<Long> receiptIdList) {
		// Consecutive slices of at most onceCount ids, each turned into an id "in" filter for
		// doMatch.
		List<List<Long>> receiptPart = Lists.partition(receiptIdList, onceCount);
		for (int i = 0; i < receiptPart.size(); i++) {
			QFilter receiptFilter = new QFilter("id", "in", receiptPart.get(i));
			doMatch(acctId, receiptFilter);
		}
	}

	private void doMatch(long acctId, QFilter receiptFilter) {
		// 待处理未匹配票据、对账单
		DynamicObject[] receiptColl = BusinessDataServiceHelper.load("bei_elecreceipt", new StringBuilder()
				.append("id,company,accountbank,currency,creditamount,debitamount,description,oppunit,oppbanknumber,")
				.append("oppbank,amount,creditdebitflag,bizdate,receiptno,ismatch,transdetailid,bankcheckflag,")
				.append("matchdetailentry,matchdetailentry.e_transdetailid,matchdetailentry.e_bankcheckflag,matchtype,matcher,matchtime,")
				.append("fileflag,uploadfilename,datasource,accno,accname,bankname,recno,recname,recbankname")
				.toString(),
				receiptFilter.toArray(), "bizdate,creditamount,debitamount");
		if (receiptColl.length > 0) {
			List<DynamicObject> receiptList = new ArrayList<>(receiptColl.length);
			// Filled by ElecMatchCheckHelper.getReceiptOriginalInfo for each matched receipt and
			// saved together with the matches.
			List<DynamicObject> receiptOriginalList = new ArrayList<>(10);
			List<DynamicObject> detailList = new ArrayList<>(receiptColl.length);
			// Receipts without an exact match, keyed by primary key; this is the input to rule
			// matching.
			Map<Object, DynamicObject> receiptMap = new HashMap<>(16);
			// Primary keys of exactly matched details, so that rule matching does not offer them
			// again.
			List<Object> matchDetailIds = new ArrayList<>(receiptColl.length);
			// Ids of payment bills linked to matched details; they are flagged after all saves.
			Set<Long> matchRelatedBizBillSet = new HashSet<>(receiptColl.length);
			// 查询符合条件匹配明细
			QFilter detailFilter = getDetailFilter(acctId);
			// Blank receipt numbers are dropped. If none remain, the detail query is not narrowed
			// and loads every unmatched detail of the account that passes getDetailFilter.
			Set<String> receiptnoSet = Arrays.stream(receiptColl)
					.map(t -> t.getString("receiptno"))
					.filter(StringUtils::isNotBlank)
					.collect(Collectors.toSet());
			if (CollectionUtils.isNotEmpty(receiptnoSet)){
				detailFilter.and("receiptno", "in", receiptnoSet);
			}
			DynamicObject[] detailColl = BusinessDataServiceHelper.load("bei_transdetail",
					SELECT_DETAIL, detailFilter.toArray(), "bizdate,creditamount,debitamount");
			if (detailColl.length > 0) {
				// Nested scan: for each receipt, the first detail in bizdate/amount order with the
				// same receipt number is taken, and the inner loop stops there.
				for (int i = 0; i < receiptColl.length; i++) {
					DynamicObject receipt = receiptColl[i];
					// 根据票据流水号精确匹配
					String receiptNo = receipt.getString("receiptno");
					List<DynamicObject> matchedDetailList = new ArrayList<>(4);
					for (int j = 0; j < detailColl.length; j++) {
						DynamicObject detail = detailColl[j];
						String detailReceiptNo = detail.getString("receiptno");
						// 与票据匹配
						if (detailReceiptNo.compareTo(receiptNo) == 0) {
							matchedDetailList.add(detail);
							break;
						}
					}
					if (!matchedDetailList.isEmpty()) {
						DynamicObject detail = matchedDetailList.get(0);
						// 给票据赋值匹配字段
						setMatchReceipt(receipt, detail, ReceiptMatchTypeEnum.ACCURATE.getValue(), receiptOriginalList);
						// 查询明细关联的勾兑单据
						Set<Long> billIds = checkBizBillGetReceipt("cas_paybill", "bei_transdetail", detail.getLong("id"), detail.getString("bankcheckflag"));
						if (!billIds.isEmpty()) {
							matchRelatedBizBillSet.addAll(billIds);
						}
						// Every exact match appends exactly one receipt and one detail, so
						// receiptList and detailList stay position-aligned.
						receiptList.add(receipt);
						detailList.add(detail);
						matchDetailIds.add(detail.getPkValue());
					} else {
						// 票据没有被匹配到
						receiptMap.put(receipt.getPkValue(), receipt);
					}
				}
				// 提前释放票据和明细
				receiptColl = null;
				detailColl = null;
			} else {
				// 匹配明细为空，票据的所有数据参与规则匹配
				receiptMap = Arrays.stream(receiptColl).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (p, q) -> p));
			}
			// 规则匹配
			ruleMatchReceipt(acctId, receiptMap, matchDetailIds, receiptList, detailList, matchRelatedBizBillSet, receiptOriginalList);
			if (receiptList.size() > 0 && detailList.size() > 0) {
				// Batches of five pairs are saved, and because the lists are aligned,
				// receiptPart[i] and detailPart[i] hold the same pairs. Example: 12 matches give
				// batches of 5, 5 and 2.
				List<List<DynamicObject>> receiptPart = Lists.partition(receiptList, 5);
				List<List<DynamicObject>> detailPart = Lists.partition(detailList, 5);
				List<List<DynamicObject>> receiptOriginalPart = Lists.partition(receiptOriginalList, 5);
				List<DynamicObject> emptyList = new ArrayList<>(1);
				for (int i = 0; i < receiptPart.size(); i++) {
					// receiptOriginalList can be shorter than receiptList, so a batch with no
					// matching slice saves an empty list of original receipts.
					List<DynamicObject> originalPart = receiptOriginalPart.size() > i ? receiptOriginalPart.get(i) : emptyList;
					if (!updateReceiptDetail(receiptPart.get(i), detailPart.get(i), originalPart, 3)) {
						// 保存失败批次的明细所关联的单据不做勾兑标记
						detailPart.get(i).forEach(detail -> matchRelatedBizBillSet.removeAll(checkBizBillGetReceipt("cas_paybill",
								"bei_transdetail", detail.getLong("id"), detail.getString("bankcheckflag"))));
					}
				}
			}
			// 修改业务单据勾兑相关
			if (!matchRelatedBizBillSet.isEmpty()) {
				// Runs only after all batches have been saved; passes the bill ids of the saved
				// batches with the flag false.
				ElecMatchCheckHelper.setBizBillGetReceipt("cas_paybill", matchRelatedBizBillSet, false);
			}
		} else {
			logger.info("doMatch acctId:" + acctId + " , receiptColl is empty");
		}
	}

	/**
	 * 更新匹配成功后的数据，失败时在新事务中重试
	 *
	 * @return 是否保存成功
	 */
	private boolean updateReceiptDetail(List<DynamicObject> receipts, List<DynamicObject> details, List<DynamicObject> receiptOriginal, int retryNum) {
		boolean failed = false;
		// Each attempt opens a new transaction, so a failed batch rolls back alone and does not
		// affect earlier batches.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				SaveServiceHelper.save(receipts.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
				if (receiptOriginal.size() > 0) {
					SaveServiceHelper.save(receiptOriginal.toArray(new DynamicObject[0]));
				}
			} catch (Exception e) {
				tx.markRollback();
				// Only the last attempt logs the exception. With retryNum 3, a batch is tried at
				// most three times and logged at most once.
				if (1 == retryNum) {
					logger.error(e);
				}
				failed = true;
			}
		}
		// Retries recurse with one attempt fewer, and stop when the count reaches zero.
		if (failed && retryNum - 1 > 0) {
			return updateReceiptDetail(receipts, details, receiptOriginal, retryNum - 1);
		}
		return !failed;
	}

	/**
	 * 按规则匹配剩余票据
	 */
	private void ruleMatchReceipt(long acctId, Map<Object, DynamicObject> receiptMap, List<Object> matchDetailIds,
								  List<DynamicObject> receiptList, List<DynamicObject> detailList, Set<Long> matchRelatedBizBillSet, List<DynamicObject> receiptOriginalList) {
		// Every receipt was matched exactly, so there is nothing to compare.
		if (CollectionUtils.isEmpty(receiptMap.keySet())) {
			return;
		}
		long startTime = System.currentTimeMillis();
		// Used in the finally block to count only the pairs that rule matching added.
		int beforeMatchedSize = receiptList.size();
		// Receipt ids as strings, for the metrics record.
		List<String> receiptIds = receiptMap.keySet().stream().map(String::valueOf).collect(Collectors.toList());
		try {
			List<Object> detailIds = new ArrayList<>(16);
			// 过滤已精确匹配的明细
			try (DataSet ds = QueryServiceHelper.queryDataSet("queryTransDetail", "bei_transdetail", "id",
					getRuleDetailFilter(acctId, receiptMap.values()).toArray(), "bizdate,creditamount,debitamount")) {
				while (ds.hasNext()) {
					Row r = ds.next();
					if (!matchDetailIds.contains(r.getLong("id"))) {
						detailIds.add(r.getLong("id"));
					}
				}
			}
			// 没有待规则匹配的明细
			if (CollectionUtils.isEmpty(detailIds)) {
				return;
			}

			// A mutable copy of the keys. doCompare removes matched receipts from it, so later
			// batches compare fewer receipts, and the loop stops once it is empty.
			ArrayList<Object> remainingReceiptIds = new ArrayList<>(receiptMap.keySet());
			// Example: 250 candidate details give compare batches of 100, 100 and 50.
			List<List<Object>> detailPart = Lists.partition(detailIds, RULE_COMPARE_BATCH);
			for (int i = 0; i < detailPart.size(); i++) {
				if (CollectionUtils.isEmpty(remainingReceiptIds)) {
					break;
				}
				doCompare(remainingReceiptIds, detailPart.get(i), receiptMap, receiptList, detailList, matchRelatedBizBillSet, receiptOriginalList);
			}
		} finally {
			// 匹配规则收集监控数据
			long costTime = System.currentTimeMillis() - startTime;
			int matchedCount = receiptList.size() - beforeMatchedSize;
			BeiMetricsHelper.collect(BeiMonitorMetrics.builder()
					.formId("bei_elecreceipt")
					.operation("ruleMatchReceipt")
					.number("ruleMatchReceipt")
					.bizDate(new Date())
					.costTime(costTime)
					.dataCount(matchedCount)
					.dataIds(receiptIds)
					.build());
		}
	}

	private void doCompare(List<Object> receiptIds, List<Object> detailIds, Map<Object, DynamicObject> receiptMap,
						   List<DynamicObject> receiptList, List<DynamicObject> detailList, Set<Long> matchRelatedBizBillSet, List<DynamicObject> receiptOriginalList) {
		CompareApi compareApi = new CompareApiImpl();
		// Receipt ids are compared with detail ids between the two forms, passing "company".
		List<CompareResult> compareResults = compareApi.compare(receiptIds, detailIds, "bei_elecreceipt", "bei_transdetail", "company");
		Map<Object, DynamicObject> tranReceiptMap = new HashMap<>(compareResults.size());
		for (CompareResult compareResult : compareResults) {
			Set<Object> elecIdSet = compareResult.getSrcIdSet();
			Set<Object> tranIdSet = compareResult.getTarIdSet();
			if (elecIdSet.size() > 0 && tranIdSet.size() > 0) {
				// Only the first source id and the first target id of each result are used as the
				// pair.
				Object elecId = elecIdSet.iterator().next();
				Object tranId = tranIdSet.iterator().next();
				DynamicObject receipt = receiptMap.get(elecId);
				// A pair is skipped when the receipt is not among the leftovers or the detail id
				// is not a Long.
				if (ObjectUtils.anyNull(receipt, tranId) || !(tranId instanceof Long)) {
					continue;
				}
				// Keyed by detail id; if a later result names the same detail, its receipt
				// replaces the earlier one.
				tranReceiptMap.put(tranId, receipt);
				// 减少比较次数
				receiptIds.remove(elecId);
			}
		}
		if (CollectionUtils.isEmpty(tranReceiptMap.keySet())) {
			return;
		}
		QFilter qFilter = new QFilter("id", "in", tranReceiptMap.keySet());
		// Loads only the details that were paired, keyed back to their receipts through
		// tranReceiptMap.
		DynamicObject[] detailColl = BusinessDataServiceHelper.load("bei_transdetail", SELECT_DETAIL,
				qFilter.toArray(), "receiptno");
		// 修改票据和明细
		for (DynamicObject detail : detailColl) {
			DynamicObject receipt = tranReceiptMap.get(detail.getPkValue());
			// 明细流水号取票据流水号
			detail.set("receiptno", receipt.get("receiptno"));
			// 给票据赋值匹配字段
			setMatchReceipt(receipt, detail, ReceiptMatchTypeEnum.PARSE.getValue(), receiptOriginalList);
			Set<Long> billIds = checkBizBillGetReceipt("cas_paybill", "bei_transdetail", detail.getLong("id"), detail.getString("bankcheckflag"));
			if (!billIds.isEmpty()) {
				matchRelatedBizBillSet.addAll(billIds);
			}
			receiptList.add(receipt);
			detailList.add(detail);
		}
	}

	/**
	 * 给票据赋值
	 */
	private void setMatchReceipt(DynamicObject receipt, DynamicObject detail, String matchType, List<DynamicObject> receiptOriginalList) {
		// 获取原始票据信息
		ElecMatchCheckHelper.getReceiptOriginalInfo(receiptOriginalList, receipt);
		//已匹配
		receipt.set("ismatch", "1");
		// The receipt keeps its own currency and takes the detail's only when it has none.
		receipt.set("currency", receipt.getDynamicObject("currency") == null ? detail.getDynamicObject("currency") : receipt.getDynamicObject("currency"));
		DynamicObjectCollection matchdetailentry = receipt.getDynamicObjectCollection("matchdetailentry");
		// Each match adds one entry that records the detail id and check flag on the receipt.
		DynamicObject entry = matchdetailentry.addNew();
		entry.set("e_transdetailid", detail.getLong("id"));
		entry.set("e_bankcheckflag", detail.getString("bankcheckflag"));
		BigDecimal debitamount = detail.getBigDecimal("debitamount");
		BigDecimal creditamount = detail.getBigDecimal("creditamount");
		//文件导入赋值借贷
		if (ElecMatchCheckHelper.checkReceiptIsFile(receipt)) {
			receipt.set("debitamount", debitamount);
			receipt.set("creditamount", creditamount);
		}
		//借贷方向
		if (debitamount.compareTo(BigDecimal.ZERO) > 0) {
			receipt.set("amount", debitamount);
			receipt.set("creditdebitflag", "1");
		} else if (debitamount.compareTo(BigDecimal.ZERO) < 0) {
			receipt.set("amount", debitamount.abs());
			receipt.set("creditdebitflag", "2");
		} else if (creditamount.compareTo(BigDecimal.ZERO) < 0) {
			receipt.set("amount", creditamount.abs());
			receipt.set("creditdebitflag", "1");
		} else {
			receipt.set("amount", creditamount);
			receipt.set("creditdebitflag", "2");
		}
		//明细其他字段赋值到票据
		ElecMatchCheckHelper.setFieldValue(detail, receipt);
		// Counterparty unit, bank number and bank are filled from the detail only when the
		// receipt's own value is empty.
		receipt.set("oppunit", EmptyUtil.isEmpty(receipt.getString("oppunit")) ? detail.getString("oppunit") : receipt.getString("oppunit"));
		receipt.set("oppbanknumber", EmptyUtil.isEmpty(receipt.getString("oppbanknumber")) ? detail.getString("oppbanknumber") : receipt.getString("oppbanknumber"));
		receipt.set("oppbank", EmptyUtil.isEmpty(receipt.getString("oppbank")) ? detail.getString("oppbank") : receipt.getString("oppbank"));
		// The receipt keeps its own description only when it has one and
		// BeiHelper.isReceiptFileFromBank is false; otherwise the detail's description is used.
		receipt.set("description", !EmptyUtil.isEmpty(receipt.getString("description")) && !BeiHelper.isReceiptFileFromBank(receipt)
				? receipt.getString("description") : detail.getString("description"));
		receipt.set("bankcheckflag", detail.getString("bankcheckflag"));
		receipt.set("matchtype", matchType);
		// The matcher is the current request user, and the match time is now.
		receipt.set("matcher", RequestContext.get().getCurrUserId());
		receipt.set("matchtime", new Date());
		// The flag takes the detail out of getDetailFilter and getRuleDetailFilter on later runs.
		detail.set("ismatchereceipt", "1");
		HandMatchServiceHelper.setMatchReceiptEntry(detail, receipt.getLong("id"), receipt.getString("receiptno"));
	}

	/**
	 * 计算当前银行账户未匹配票据数量
	 *
	 */
	private int getReceiptCount(long acctId) {
		String sql = "select count(*) as count from t_bei_elecreceipt where faccountbankid=? and fismatch='0' and freceiptno<>' '";
		// The handler returns 0 when no row comes back; the result is unboxed to int.
		int totalCount = DB.query(DBRouteConst.TMC, sql, new Object[]{acctId}, new ResultSetHandler<Integer>() {

			@Override
			public Integer handle(ResultSet rs) throws Exception {
				int count = 0;
				while (rs.next()) {
					count = rs.getInt("count");
				}
				return count;
			}
		});
		return totalCount;
	}

	/**
	 * 匹配明细过滤条件
	 */
	private QFilter getDetailFilter(long acctId) {
		// Unmatched details of the account that are not excluded from needing a receipt, used for
		// exact matching by number.
		QFilter filter = new QFilter("ismatchereceipt", "=", "0");
		filter.and("accountbank", "=", acctId);
		filter.and("isnoreceipt", "=", "0"); // 排除无需生成票据的交易明细
		filter.and("receiptno", "<>", "");
		return filter;
	}

	/**
	 * Rule-match candidates of the account. Unlike getDetailFilter, it only requires the receipt
	 * number to be non-null and has no isnoreceipt condition.
	 */
	private QFilter getRuleDetailFilter(long acctId, Collection<DynamicObject> receipts) {
		QFilter filter = new QFilter("ismatchereceipt", "=", "0");
		filter.and("accountbank", "=", acctId);
		filter.and("receiptno", "is not null", null);
		// The earliest and latest bizdate among leftover receipts bound the query; receipts
		// without a date are ignored.
		Optional<Date> maxOpt = receipts.stream().map(t -> t.getDate("bizdate"))
				.filter(Objects::nonNull)
				.max(Date::compareTo);
		Optional<Date> minOpt = receipts.stream().map(t -> t.getDate("bizdate"))
				.filter(Objects::nonNull)
				.min(Date::compareTo);
		// If no leftover receipt has a bizdate, no date limit is applied.
		if (maxOpt.isPresent() && minOpt.isPresent()) {
			Date startTime = minOpt.get();
			Date endTime = maxOpt.get();
			// The latest date goes through DateUtils.getDataFormat before it is used as the
			// inclusive upper bound.
			endTime = DateUtils.getDataFormat(endTime, false);
			filter.and("bizdate", ">=", startTime).and("bizdate", "<=", endTime);
		}
		return filter;
	}

	/**
	 * 未匹配的票据
	 */
	private QFilter getReceiptFilter(long acctId) {
		// Receipts of the account that are still unmatched and whose receipt number is not a
		// single space.
		QFilter filter = new QFilter("accountbank", "=", acctId);
		filter.and("ismatch", "=", "0");
		filter.and("receiptno", "<>", " ");
		return filter;
	}

	/**
	 * 查询明细对应的勾兑业务单据id
	 *
	 */
	public Set<Long> checkBizBillGetReceipt(String billFormId, String detailBillFormId, Long detailId, String bankCheckFlag) {
		// Returns an empty set when neither lookup finds a bill.
		Set<Long> checkResultSet = new HashSet<>(2);
		// 根据关联关系查找明细下游业务单据
		Set<Long> destBillIds = CasBotpHelper.getDestBillBySrcBill(detailId, detailBillFormId, billFormId);
		if (destBillIds != null && !destBillIds.isEmpty()) {
			checkResultSet.addAll(destBillIds);
			return checkResultSet;
		}

		// 如果关联不到单据，按勾兑流水号查找
		if (EmptyUtil.isNoEmpty(bankCheckFlag)
				&& (SourceBillTypeEnum.PAYBILL.getValue().equals(billFormId)
				|| SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billFormId)
				|| SourceBillTypeEnum.RECBILL.getValue().equals(billFormId))) {

			// queryOne returns a single bill whose check entry carries the same flag.
			DynamicObject bill = QueryServiceHelper.queryOne(billFormId, "id, bankcheckentity.ebankcheckflag bankcheckflag", new QFilter[]{new QFilter("bankcheckentity.ebankcheckflag", "=", bankCheckFlag)});
			if (EmptyUtil.isNoEmpty(bill)) {
				checkResultSet.add(bill.getLong("id"));
			}

		}
		return checkResultSet;
	}
}
