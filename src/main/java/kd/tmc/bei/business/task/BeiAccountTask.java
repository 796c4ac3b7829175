/*
 * Shared driver for scheduled bank-account jobs: execute reads the job parameters, builds an
 * account filter, then takes one of two paths chosen by isTaskByAccount. The account path runs
 * getOperationKey once over the matching am_acctbank_schedule ids and passes the parameters as
 * option variables. The other path finds bd_accountbanks rows, loads the getEntityNumber records
 * that reference them through getAccountKey, locks those records, runs the operation on the locked
 * ids and releases the locks. Subclasses supply only keys, filters and the path choice.
 */
package kd.tmc.bei.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.helper.AccountBankHelper;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class BeiAccountTask extends AbstractTask {

    private final static Log logger = LogFactory.getLog(BeiAccountTask.class);

    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        logger.info("执行调度任务类");
        // The filter is used without a null check, so getAccountQFilter must not return null.
        QFilter filter = this.getAccountQFilter(paramMap);
        String schedule_cycle = null;
        Object beforeday = null;
        Object beforeMonth = null;
        String downloadDay = "";
        // When the parameter is absent, downloadFromBank stays false and the downhistorydetail
        // option gets "false".
        Object downloadFromBank = false;
        if (paramMap != null && !paramMap.isEmpty()) {
            Object bankaccountnumber = paramMap.get("bankaccountnumber");
            if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
                // A comma-separated list such as "001,002" becomes an in condition; parts are not
                // trimmed, so "001, 002" yields " 002".
                String[] number = bankaccountnumber.toString().split(",");
                filter.and(new QFilter("bankaccountnumber", "in", number));
            }
            Object day = paramMap.get("day");
            if (EmptyUtil.isNoEmpty(day)) {
                beforeday = day;
            }
            schedule_cycle = paramMap.get("schedule_cycle") == null ? null : paramMap.get("schedule_cycle").toString();
            logger.info("参数 bankaccountnumber:{},schedule_cycle:{}", bankaccountnumber, schedule_cycle);
            Object month = paramMap.get("month");
            if (EmptyUtil.isNoEmpty(month)) {
                beforeMonth = month;
            }
            String dDay = paramMap.get("download_day") == null ? "" : paramMap.get("download_day").toString();
            if(StringUtils.isNotEmpty(dDay)) {
                downloadDay = dDay;
            }
            if(paramMap.get("downloadFromBank") != null){
                downloadFromBank = paramMap.get("downloadFromBank");
            }
        }
        // This path works on am_acctbank_schedule ids directly and never reads getEntityNumber or
        // getAccountKey.
        if (this.isTaskByAccount()) {
            // The subclass condition joins the account filter; if no rows match, the operation is
            // not called.
            Map<Object, DynamicObject> accountBanks = BusinessDataServiceHelper.loadFromCache("am_acctbank_schedule", "id", new QFilter[]{filter.and(this.getQfilter())});
            if (EmptyUtil.isEmpty(accountBanks)) {
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("schedule_cycle", schedule_cycle);
            if (beforeday != null) {
                operateOption.setVariableValue("day", beforeday.toString());
            }
            if ("downelecstatement".equals(this.getOperationKey())) {
                // Electronic statement downloads default to month "1" when no month parameter was
                // given.
                operateOption.setVariableValue("month", beforeMonth != null ? beforeMonth.toString() : "1");
            } else if("downhistorydetail".equals(this.getOperationKey())) {
                operateOption.setVariableValue("downloadFromBank",downloadFromBank.toString());
            }
            if(StringUtils.isNotEmpty(downloadDay)){
                operateOption.setVariableValue("download_day", downloadDay);
            }
            operateOption.setVariableValue("scheduling_plan_flag", null);

            logger.info("银行账户调度参数1:{},2:{},downloadDay:{}",schedule_cycle,getOperationKey(),downloadDay);
			logger.info("银行账户调度参数3" + accountBanks.keySet());
            OperationResult result = null;
            try{
                result = TmcOperateServiceHelper.execOperate(this.getOperationKey(), "am_acctbank_schedule", accountBanks.keySet().toArray(new Object[0]), operateOption);
                this.buildLog(result);
            }catch(Exception e){
                BeiBizResource bizResource = new BeiBizResource();
                String noUnmatchedReceiptMsg = bizResource.getNoUnmatChreceipt();
                String message = e.getMessage();
                // 无未匹配回单的提示不视为错误
                if(message == null || !noUnmatchedReceiptMsg.startsWith(message.trim())){
                    logger.error("执行调度任务类的错误信息：",e);
                    throw e;
                }
            }
        } else {
            Map<Object, DynamicObject> accountbanks = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id", new QFilter[]{filter});
            if (EmptyUtil.isEmpty(accountbanks)) {
                return;
            }
            List<Object> accountPks = new ArrayList<>(accountbanks.size());

            for (Object accountPk : accountbanks.keySet()) {
                accountPks.add(accountPk);
            }

            // On this path getQfilter applies to the business records whose getAccountKey field
            // holds one of the account ids.
            DynamicObject[] data = BusinessDataServiceHelper.load(this.getEntityNumber(), "id", new QFilter[]{(new QFilter(this.getAccountKey(), "in", accountPks)).and(this.getQfilter())});
            if (data.length == 0) {
                return;
            }

            logger.info("同步状态参数1:{},2:{},3:{}",data.length,getOperationKey(),getEntityNumber());
            List<OperateErrorInfo> errors = new ArrayList<>();
            // Keys go to the mutex service as strings and come back through Long.valueOf, so they
            // must be numeric.
            List<String> idList = Arrays.stream(data).map(DataEntityBase::getPkValue).map(String::valueOf).collect(Collectors.toList());
            OperationResult result;
            // Locks use the name getOperationKey plus "_mutex", e.g. "syncstatus_mutex";
            // getRequestResultList returns the ids to process and fills errors, which are merged
            // into the result.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, this.getEntityNumber(), this.getOperationKey() + "_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(data, errors, request);
            try {
                // If no id was obtained, an empty OperationResult still carries the collected
                // errors to the log.
                if(requestIds.size() > 0){
                    Object[] longIds = requestIds.stream().map(Long::valueOf).toArray();

                    result = TmcOperateServiceHelper.execOperate(this.getOperationKey(), this.getEntityNumber(), longIds, OperateOption.create());
                }else {
                    result = new OperationResult();
                }
                for (OperateErrorInfo error : errors) {
                    result.addErrorInfo(error);
                }
                this.buildLog(result);
            } finally {
                if(requestIds.size() > 0)
                MutexServiceHelper.batchRelease(requestIds, this.getEntityNumber(), this.getOperationKey() + "_mutex");
            }

        }
    }

    /**
     * The field on the business entity that references bd_accountbanks; only the non-account path
     * reads it.
     */
    public String getAccountKey() {
        return "accountbank";
    }

    protected abstract boolean isTaskByAccount();

    /**
     * Logs the operation key, success count, validation message, message and sponsor; result is
     * dereferenced without a check.
     */
    private void buildLog(OperationResult result){
        logger.info("操作名称:{},成功条数:{},校验信息:{},总信息:{},总信息:{}",getOperationKey(),result.getSuccessPkIds().size(),result.getValidateResult().getMessage(),result.getMessage(),result.getSponsor());
    }
    /**
     * Base account filter with no start date; date-driven subclasses override this to pass one.
     */
    protected QFilter getAccountQFilter(Map<String, Object> paramMap) {
        return AccountBankHelper.getAccountStatusFilter(null);
    }

    /**
     * Added to the account filter on the account path, or to the business-record query on the
     * other path.
     */
    protected abstract QFilter getQfilter();

    protected abstract String getOperationKey();

    protected abstract String getEntityNumber();

}
