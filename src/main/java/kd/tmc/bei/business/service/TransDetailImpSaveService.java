/*
 * Turns manually imported bank statements into transaction detail records and then runs the
 * follow-up work on them. buildTransactionFlowFromBankStatementManua makes one bei_transdetail
 * object per statement entry, filling header fields such as company, currency and account from the
 * statement. It saves them in chunks of 1000 inside a new transaction that is rolled back as a
 * whole if any chunk fails. Only after a full commit does doAfterSaveImport reload the records,
 * set their posting rule names and call the tda summary services through invokeTdaMService.
 * Failures in those later steps are only logged and never undo the saved records.
 */
package kd.tmc.bei.business.service;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailImpSaveService {

	private final static Log logger = LogFactory.getLog(TransDetailImpSaveService.class);
	public static final int IMPORT_TRANSDETAIL_BATCH_SIZE = 1000;

	/**
	 * @description: 导入的手工银行对账单，生成交易明细数据
	 * @param:  mainObjArr 手工导入的银行对账单列表
	 */
	public void buildTransactionFlowFromBankStatementManua(DynamicObject[] mainObjArr) {
		
		// The first pass counts all entries so the result list is sized once before the objects
		// are built.
		Integer initSize = 0;
        for (DynamicObject mainObj : mainObjArr) {
        	DynamicObjectCollection entryentityCol = mainObj.getDynamicObjectCollection("entryentity");
            initSize = initSize + entryentityCol.size();
        }
        List<DynamicObject> list = new ArrayList<>(initSize);
        
        for (DynamicObject manuaBankStatementObj : mainObjArr) {
        	 DynamicObjectCollection bankStatementEntryCollection = manuaBankStatementObj.getDynamicObjectCollection("entryentity");
        	 for (DynamicObject entryentity : bankStatementEntryCollection) {
	            	DynamicObject transdetail = BusinessDataServiceHelper.newDynamicObject("bei_transdetail");
	    		    long id = DBServiceHelper.genGlobalLongId();	// 创建唯一id
	    		    transdetail.set("id", id);
	    		    // The unique sequence is the generated id as text, so every record gets its
	    		    // own value.
	    		    transdetail.set("uniqueseq", id+"");
	    		    transdetail.set("billstatus", "A");
	    		    transdetail.set("company", manuaBankStatementObj.get("org"));	// 公司
	    		    transdetail.set("currency", manuaBankStatementObj.get("currency"));	// 币种
	    		    DynamicObject accountBank = (DynamicObject) manuaBankStatementObj.get("accountbank");
	    		    transdetail.set("accountbank", accountBank);	// 账号
	    		    if (accountBank != null) {
	    		    	transdetail.set("bank", accountBank.get("bank"));	// 银行
	    	        }
    		    
    		    	transdetail.set("description", entryentity.get("description"));	// 摘要
    		    	transdetail.set("bizdate", entryentity.get("bizdate"));	// 业务日期
    		    	transdetail.set("biztime", entryentity.get("transtime"));	// 业务时间
    		    	transdetail.set("biztype", '1');	// 业务类型
    		    	transdetail.set("bizrefno", entryentity.get("settlementnumber"));	// 结算号
    		    	// 凭证号
    		    	Object detailid = entryentity.get("bankvouvherno");
    		    	// When the entry has no voucher number, the record id as text is used instead,
    		    	// so the detail number is never empty.
    		    	transdetail.set("detailid", EmptyUtil.isEmpty(detailid) ? id + "" : detailid); //详细号
    	    	    transdetail.set("bankdetailno", entryentity.get("bankdetailno"));	// 银行对账流水号
    	    	    transdetail.set("debitamount", entryentity.get("debitamount"));	// 支出
    	    	    transdetail.set("creditamount", entryentity.get("creditamount"));//收入
    	    	    transdetail.set("transbalance", entryentity.get("balanceamt"));	// 账户余额
    	    	    transdetail.set("transfercharge", new BigDecimal("0.00"));	// 交易手续费
    	    	    transdetail.set("oppunit", entryentity.get("oppunitname")); // 对方单位
    	    	    transdetail.set("oppbanknumber", entryentity.get("oppaccountnumber"));
    	    	    transdetail.set("oppbank", entryentity.get("oppbank"));
    	    	    transdetail.set("bankcheckflag", entryentity.get("bankcheckflag"));	// 银行核对周期标志
    	    	    transdetail.set("receredtype", '0');	// 核销类型
    	    	    transdetail.set("isdataimport", "0");	// 数据导入 
    	    	    transdetail.set("originalbankcheckflag", entryentity.get("bankcheckflag"));	// 默认生成的原始银行核对周期标志
    	    	    transdetail.set("transdate", entryentity.get("bizdate"));		// 交易日期（记录数据指定的业务日期）
    	    	    transdetail.set("sourcebillid", 0);	// 来源单据id（单据内码形式保存）
					transdetail.set("datasource", "import"); // 数据来源
					list.add(transdetail);
        	 	}
        	}
			// 在新事务中分批保存
			int batchSize = IMPORT_TRANSDETAIL_BATCH_SIZE;
			// Integer division gives the number of full chunks; for 2500 records that is 2, saving
			// 0–1000 and 1000–2000, and the last block saves 2000–2500. For 2000 records the
			// remainder is 0 and no third save runs.
			int batchCount = list.size()/batchSize;
			int currentBatchBegin = 0;
			// 保存成功的单据信息
			List<Object> successPkIds = new ArrayList<>();
			// All chunks share one new transaction, separate from any outer one, so a failure in a
			// later chunk also undoes the chunks saved before it.
			try (TXHandle h = TX.requiresNew()) {
				try {
					//批量保存交易流水明细
					for (int i=0; i<batchCount; i++) {
						int batchEnd = currentBatchBegin + batchSize;
						List<DynamicObject> subList = list.subList(currentBatchBegin, batchEnd);
						OperationResult operationResult = SaveServiceHelper.saveOperate("save", "bei_transdetail",
								subList.toArray(new DynamicObject[0]), OperateOption.create());
						// A save that reports failure is turned into an exception so the catch
						// below rolls back the whole import.
						if (!operationResult.isSuccess()) {
							String errorMsg = extractResultErrorMessage(operationResult);
							logger.error("保存交易明细失败", errorMsg);
							throw new KDBizException(errorMsg);
						}
						List<Object> pkIds = operationResult.getSuccessPkIds();
						if(EmptyUtil.isNoEmpty(pkIds)) {
							successPkIds.addAll(pkIds);
						}
						currentBatchBegin += batchSize;
					}
					// 保存最后一批次数据
					if(list.size() - currentBatchBegin > 0){
						List<DynamicObject> subList = list.subList(currentBatchBegin, list.size());
						OperationResult operationResult = SaveServiceHelper.saveOperate("save", "bei_transdetail",
								subList.toArray(new DynamicObject[0]), OperateOption.create());
						if (!operationResult.isSuccess()) {
							String errorMsg = extractResultErrorMessage(operationResult);
							logger.error("保存交易明细失败", errorMsg);
							throw new KDBizException(errorMsg);
						}
						List<Object> pkIds = operationResult.getSuccessPkIds();
						if(EmptyUtil.isNoEmpty(pkIds)) {
							successPkIds.addAll(pkIds);
						}
					}
				} catch (Exception e){
					// Ids collected so far are cleared and the transaction is marked for rollback
					// before the exception is rethrown, so no after-save step runs for records
					// that were never committed.
					successPkIds.clear();
					logger.error("保存交易明细失败", e);
					h.markRollback();
					throw e;
				}
			}
			// 单据保存后的处理逻辑
			if (EmptyUtil.isNoEmpty(successPkIds)) {
				doAfterSaveImport(successPkIds);
			}
	}

	/**
     * @Description 交易明细导入保存后的处理
     **/
	public void doAfterSaveImport(List<Object> pkIds) {

		// Records are loaded through the bei_transdetail_cas entity type; the same objects are
		// used for setting rule names and for the tda calls.
		DynamicObject[] transDetails = TmcDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
		try {
			// 设置入账规则
			List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(Arrays.stream(transDetails).map(DataEntityBase::getPkValue).toArray());
			// If the matcher returns more than one result for the same id, the later rule name
			// wins; a record with no match gets a null rule name.
			Map<Object, String> matchResultMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (oldValue, newValue) -> newValue));
			for(DynamicObject detail: transDetails) {
				detail.set("rulename", matchResultMap.get(detail.getPkValue()));
			}
			SaveServiceHelper.save(transDetails);
		} catch (Exception e) {
			// Rule matching failures are only logged; the tda calls below still run, with the
			// records as loaded.
			logger.error(String.format("设置入账规则微服务调用失败，异常信息：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
		}

		// 保存后调用tda微服务
		invokeTdaMService(transDetails);
	}

	/**
     * @Description 离线导入交易明细时调用tda微服务接口
     * @Param transDetails
     **/
	public void invokeTdaMService(DynamicObject[] transDetails) {
		try {
			List<Map<String, Object>> tdaParams = new ArrayList<>(transDetails.length);
			for(DynamicObject transDetail : transDetails) {
				Map<String, Object> tdaParam = new HashMap<>(4);
				// Each record adds one entry with its company id and business date formatted as
				// yyyy-MM-dd; a record without a company throws here, and the outer catch then
				// skips both service calls.
				tdaParam.put("orgId", transDetail.getDynamicObject("company").getLong("id"));
				// 获取交易明细记录的业务日期
				tdaParam.put("bizDate", DateUtils.formatString(transDetail.getDate("bizdate"),"yyyy-MM-dd"));
				tdaParams.add(tdaParam);
			}
			logger.info("交易明细离线导入时调用tda微服务接口参数，tdaParams " + JSONArray.toJSONString(tdaParams));
			// 调用交易日汇总服务
			DispatchServiceHelper.invokeBizService("tmc","tda", "transDetailSummaryService",
					"batchSummary", new Object[]{tdaParams});
			List<String> billnoList = Arrays.stream(transDetails).map(t -> t.getString("billno")).collect(Collectors.toList());
			logger.info("交易明细离线导入时调用tda微服务接口参数，billnoList " + JSONArray.toJSONString(billnoList));
			// 调用大额汇总服务
			DispatchServiceHelper.invokeBizService("tmc","tda", "bigAmountSummaryService",
					"batchBigAmount", new Object[]{billnoList});
		} catch (Exception e) {
			logger.error("交易明细离线导入时调用tda微服务失败，异常信息：", e);
		}
	}

	/**
	 * Joins the messages of all errors and validation failures with no separator, and falls back
	 * to the result's overall message when they add up to an empty string.
	 */
	public String extractResultErrorMessage(OperationResult opResult) {
		List<IOperateInfo> opInfoList = opResult.getAllErrorOrValidateInfo();
		StringBuilder stringBuilder = new StringBuilder();

		for(IOperateInfo info:opInfoList){
			stringBuilder.append(info.getMessage());
		}
		if (StringUtils.isEmpty(stringBuilder.toString())) {
			stringBuilder.append(opResult.getMessage());
		}
		return stringBuilder.toString();
	}

}
