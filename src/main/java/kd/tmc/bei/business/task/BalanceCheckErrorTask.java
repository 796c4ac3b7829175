/*
 * Runs the checkerror operation on bei_missingreord from a scheduled job, passing the job
 * parameters through as operation option variables instead of selecting records.
 */
package kd.tmc.bei.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 余额不匹配数据生成定时处理任务
 */
public class BalanceCheckErrorTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        OperateOption option = OperateOption.create();
        // 获取schedule_cycle参数赋值
        if (Objects.nonNull(map.get("schedule_cycle"))) {
            option.setVariableValue("schedule_cycle", map.get("schedule_cycle").toString());
        }
        Object bankaccountnumber = map.get("bankaccountnumber");
        if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
            option.setVariableValue("bankaccountnumber", bankaccountnumber.toString());
        }
        Object issetbankinterface = map.get("issetbankinterface");
        if(Objects.nonNull(issetbankinterface)){
            String inter = issetbankinterface.toString();
            // The match is case-sensitive on the string form: "true" gives "1", "false" gives "0",
            // and anything else, such as "TRUE", leaves the variable unset.
            if(Boolean.TRUE.toString().equals(inter)){
                option.setVariableValue("issetbankinterface", "1");
            }else if(Boolean.FALSE.toString().equals(inter)){
                option.setVariableValue("issetbankinterface", "0");
            }
        }
        // No records are queried here; the operation gets one newly created object, so its scope
        // comes only from the option variables set above.
        TmcOperateServiceHelper.execOperate("checkerror", "bei_missingreord", new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_missingreord")},option);
    }

    @Override
    public boolean isSupportReSchedule(){
        return true;
    }
}
