/*
 * Downloads electronic bank statements for each selected bank account, one account at a time, each
 * under a per-account mutex on bd_accountbanks and op_statement. The month operation variable sets
 * the date range, which is passed through ElecStatementPram to EBStatementService. Every lock
 * conflict, exception or error message returned by the service becomes an OperateErrorInfo keyed
 * by the account id. The operation result fails if any such error was collected.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.ebservice.EBStatementService;
import kd.tmc.bei.business.opservice.param.ElecStatementPram;
import kd.tmc.bei.business.opservice.result.ELecStatementResult;
import kd.tmc.bei.common.resource.BeiBizResource;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class ElecStatemenDownService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ElecStatemenDownService.class);

    @Override
    public List<String> getSelector() {
        // Adds createorg.id and currency to the inherited field list, so the loaded account
        // objects carry them when they are handed to ElecStatementPram.
        List<String> selectors = super.getSelector();
        selectors.add("createorg.id");
        selectors.add("currency");

        return selectors;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<OperateErrorInfo> errorInfos = new ArrayList<>();
        // Read once for the whole batch but parsed inside the try below, so a missing or
        // non-numeric value is recorded as an error for each account instead of ending the loop.
        String month = operationVariable.get("month");
        ELecStatementResult eLecStatementResult;
        for(DynamicObject accountBank:dataEntities){
            if (accountBank == null){
                continue;
            }
            String bankAcctId = accountBank.getString("id");
            // Only one holder of an account's op_statement lock can download at a time; a
            // concurrent request gets false and falls through to the lock-conflict error below.
            boolean isSuccess = MutexServiceHelper.request(bankAcctId, "bd_accountbanks", "op_statement");
            if (isSuccess) {
                try{
                	logger.info("获取锁成功：" + bankAcctId);
                    Date startDate = DateUtils.getFirstDayOfMonth(DateUtils.getLastMonth(new Date(), Integer.parseInt(month)));
                    // A month of "0" ends the range at the current moment; any other value ends it
                    // at the last day of the month that DateUtils.getLastMonth returns for a count
                    // of one.
                    Date endDate = "0".equals(month) ? new Date() : DateUtils.getLastDayOfMonth(DateUtils.getLastMonth(new Date(), 1));
                    ElecStatementPram elecStatementPram = new ElecStatementPram(accountBank, startDate, endDate);
                    eLecStatementResult = new EBStatementService(elecStatementPram).downElecStatement();
                    // A non-null message from the bank service is recorded as a failure for this
                    // account, and the loop still goes on to the next one.
                    if(eLecStatementResult.getErrMsg() != null){
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setMessage(eLecStatementResult.getErrMsg());
                        operateErrorInfo.setPkValue(accountBank.getLong("id"));
                        errorInfos.add(operateErrorInfo);
                    }
                }catch (Exception e){
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setMessage(e.getMessage());
                    operateErrorInfo.setPkValue(accountBank.getLong("id"));
                    errorInfos.add(operateErrorInfo);
                }finally {
                    // Runs after success, a returned error and an exception alike, so a lock this
                    // attempt acquired is never left held.
                    MutexServiceHelper.release(bankAcctId, "bd_accountbanks", "op_statement");
                    logger.info("已释放锁：" + bankAcctId);
                }
            }else{
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(new BeiBizResource().getElecStatement_Lock());
                operateErrorInfo.setPkValue(Long.valueOf(bankAcctId));
                errorInfos.add(operateErrorInfo);
            }
        }
        // One failed account marks the whole operation unsuccessful, and the errors of every
        // account are attached with the default message turned off.
        if (errorInfos.size() > 0){
            operationResult.setSuccess(false);
            operationResult.setAllErrorInfo(errorInfos);
            operationResult.setShowMessage(false);
        }else{
            operationResult.setSuccess(true);
        }
    }

}
