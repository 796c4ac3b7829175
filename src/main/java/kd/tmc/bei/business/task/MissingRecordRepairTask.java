/*
 * Scheduled task that works on bei_missingreord records through the missingrepair operation, run
 * by AbstractAccountBatchTask. It limits accounts to those with a bank interface enabled,
 * optionally to listed account numbers, and limits records to those still under a retry cap.
 */
package kd.tmc.bei.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 银企联补录任务
 */
public class MissingRecordRepairTask extends AbstractAccountBatchTask{

    private static final Log logger = LogFactory.getLog(MissingRecordRepairTask.class);

    private static final int MAX_TRY_NUM = 10;

    @Override
    protected QFilter getAccountQfilter(Map<String, Object> param) {
        QFilter filter = super.getAccountQfilter(param);
        filter.and("issetbankinterface", "=", "1");
        Object bankaccountnumber = param.get("bankaccountnumber");
        logger.info("参数 bankaccountnumber" + bankaccountnumber);
        // The parameter is split on commas without trimming, so "A, B" asks for "A" and " B".
        if(EmptyUtil.isNoEmpty(bankaccountnumber)){ // 按传入的银行账号过滤，多个以逗号分隔
            String[] number = bankaccountnumber.toString().split(",");
            filter.and(new QFilter("bankaccountnumber","in", number));
        }
        return  filter;
    }

    @Override
    protected QFilter getEntityQfilter(Map<String, Object> param) {
        // With no parameters at all, this method adds no retry limit.
        if (Objects.isNull(param)) {
            return null;
        }
        // A missing or empty try_num falls back to 3; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        String num = Objects.nonNull(param.get("try_num")) ? param.get("try_num").toString() : "";
        // 最大重试次数，默认3次
        int tryNum = StringUtils.isNotEmpty(num) ? Integer.parseInt(num) : 3;
        // 上限10次
        tryNum = Math.min(tryNum, MAX_TRY_NUM);
        logger.info("repair task try number {}", tryNum);
        // The comparison is strict: with try_num 15 the cap becomes 10, so records with trynum 0
        // to 9 qualify.
        return new QFilter("trynum","<", tryNum);
    }
    @Override
    protected String getEntityNumber() {
        return "bei_missingreord";
    }

    @Override
    protected String getOperationKey() {
        return "missingrepair";
    }

    public boolean isSupportReSchedule() {
        return true;
    }
}
