/*
 * Confirms the status changes recorded in a bill's entries. process marks the bills as updating
 * and sets skipproc by whether approval is needed. It then stamps every entry with the current
 * user, the time and a confirmed text. afterProcess runs audit directly on each bill that needs no
 * approval, passing the app id, the disclaimer and a done-confirm flag. needApprove is evaluated
 * separately in both places against the company's bei014 parameter.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.tmc.bei.common.helper.PayStateUpdateHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class UpdateStateSubmitService extends AbstractTmcBizOppService {
    /**
     * Loads the company, the disclaimer and the entry fields used for the status comparison and
     * the confirmation stamps.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("company");
        selector.add("skipproc");
        selector.add("sourcetype");
        selector.add("sourcebillid");
        selector.add("disclaimer");
        selector.add("entrys");
        selector.add("entrys.confirmuser");
        selector.add("entrys.confirmtime");
        selector.add("entrys.confirmcontent");
        selector.add("entrys.statusnew");
        selector.add("entrys.paystatus");
        selector.add("entrys.e_sourcebillid");
        return selector;
    }
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The flag value "1" is applied to the whole batch before any bill is examined.
        PayStateUpdateHelper.setIsUpdatingStatus(dataEntities,"1");
        for(DynamicObject dataEntity: dataEntities) {
            // skipproc is "1" exactly when afterProcess will audit the bill itself, and "0" when
            // it is left for approval.
            if (!needApprove(dataEntity)) {
                dataEntity.set("skipproc","1");
            }else{
                dataEntity.set("skipproc","0");
            }
            DynamicObjectCollection currEntries = dataEntity.getDynamicObjectCollection("entrys");
            // Every entry is stamped, including entries whose status did not change.
            for(DynamicObject currEntrie : currEntries) {
                currEntrie.set("confirmuser",RequestContext.get().getCurrUserId());                        // 确认人
                currEntrie.set("confirmtime", DateUtils.getCurrentTime());                                // 确认时间
                currEntrie.set("confirmcontent", ResManager.loadKDString("已确认", "UpdateStateSubmitService_1", "tmc-bei-business"));                                // 确认内容
            }
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // needApprove is worked out again here, reading bei014 afresh for each bill.
        for(DynamicObject dataEntity: dataEntities) {
            if (!needApprove(dataEntity)) {
                OperateOption operateOption = OperateOption.create();
                // Strict mode is turned off, and appnumber from this operation is forwarded as
                // currbizappid when it is present.
                operateOption.setVariableValue("isStrict", "false");
                Map<String, String> operationVariable = getOperationVariable();
                if (null != operationVariable && operationVariable.size() > 0) {
                    String appId = operationVariable.get("appnumber");
                    if (EmptyUtil.isNotEmpty(appId)) {
                        operateOption.setVariableValue("currbizappid", appId);
                    }
                }
                Long disclaimerId = dataEntity.getLong("disclaimer");
                operateOption.setVariableValue("disclaimer", String.valueOf(disclaimerId));
                operateOption.setVariableValue("isDoneConfirm", Boolean.TRUE.toString());
                // Audits one bill at a time by its primary key, using the entity name of the bill
                // itself.
                TmcOperateServiceHelper.execOperate("audit", dataEntity.getDataEntityType().getName(), new Object[]{dataEntity.getPkValue()}, operateOption);
            }
        }
    }

    /**
     * Returns true only if some changed entry has a new status listed in bei014; an empty
     * parameter gives false. The company must be set, since its key is read directly.
     */
    private Boolean needApprove(DynamicObject info){
        // 按参数bei014配置的状态判断变更后的分录是否需要审批
        Long compId = (Long) info.getDynamicObject("company").getPkValue();
        String statusStr = (String) TmcParameterHelper.getAppParameter(TmcAppEnum.BEI.getId(), compId, "bei014");
        if(EmptyUtil.isEmpty(statusStr)){
            return false;
        }
        boolean need = false;
        // Blank parts are dropped: "A,,B" gives [A, B].
        List<String> billStatusList = Stream.of(statusStr.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());  // 筛选条件
        DynamicObjectCollection currEntries = info.getDynamicObjectCollection("entrys");
        // An entry counts as changed only when statusnew differs from paystatus. With entries (new
        // A, old A) and (new C, old B), only the second counts; C is not listed, so the result is
        // false.
        List<DynamicObject> updatedEntries = currEntries.stream().filter(o -> !Objects.equals(o.get("statusnew"), o.get("paystatus"))).collect( Collectors.toList());
        // Returns on the first listed status that matches; otherwise falls through with false.
        for(String status: billStatusList) {
            need = updatedEntries.stream().anyMatch(o -> Objects.equals(o.get("statusnew"), status));
            if(need){
                return need;
            }
        }
        return need;
    }

}
