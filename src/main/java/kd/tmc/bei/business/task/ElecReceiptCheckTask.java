/*
 * Scheduled job that runs the eleccheck operation on bei_missingreord and hands the job parameters
 * to it as operation option variables. It works like the balance-check task except for the
 * operation key.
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
 * 电子回单下载检查
 */
public class ElecReceiptCheckTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        OperateOption option = OperateOption.create();
        // 获取schedule_cycle参数赋值
        if (Objects.nonNull(map.get("schedule_cycle"))) {
            option.setVariableValue("schedule_cycle", map.get("schedule_cycle").toString());
        }
        Object bankaccountnumber = map.get("bankaccountnumber");
        // bankaccountnumber is forwarded only when non-empty, as the raw string without splitting.
        if (EmptyUtil.isNoEmpty(bankaccountnumber)) {
            option.setVariableValue("bankaccountnumber", bankaccountnumber.toString());
        }
        Object issetbankinterface = map.get("issetbankinterface");
        if(Objects.nonNull(issetbankinterface)){
            String inter = issetbankinterface.toString();
            // Only the exact strings "true" and "false" are translated, to "1" and "0"; any other
            // value sets nothing.
            if(Boolean.TRUE.toString().equals(inter)){
                option.setVariableValue("issetbankinterface", "1");
            }else if(Boolean.FALSE.toString().equals(inter)){
                option.setVariableValue("issetbankinterface", "0");
            }
        }
        // The single new object selects no records; the operation relies on the option variables.
        TmcOperateServiceHelper.execOperate("eleccheck", "bei_missingreord", new DynamicObject[]{TmcDataServiceHelper.newDynamicObject("bei_missingreord")},option);
    }

    @Override
    public boolean isSupportReSchedule(){
        return true;
    }

}
