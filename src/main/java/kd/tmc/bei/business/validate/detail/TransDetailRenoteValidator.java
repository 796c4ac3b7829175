/*
 * Checks each selected transaction detail before refund (returned ticket) handling. The detail
 * must be pending confirmation, must carry a refund source unless the company's setting and a
 * credit amount waive that, and must not be in use by a claim notice. It must also have a matching
 * refund source bill according to the cas RefundService. Company settings are fetched once for the
 * batch, the checks run in order, and the first failure ends the checks for that detail.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.bei.business.helper.TransDetailRenoteHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 交易明细退票校验器
 */
public class TransDetailRenoteValidator extends AbstractValidator {
    private static final String WAIT_SURE = "0"; // 待确认
    
    @Override
    public void validate() {
        // 非待确认、无法找到对应源单、跳转通知认领不可以退票
        ExtendedDataEntity[] entities = this.getDataEntities();

        // Distinct ids of the companies set on the details; details without a company are left
        // out.
        List<Long> orgIds = Arrays.stream(entities).map(ExtendedDataEntity::getDataEntity)
                .filter(data -> EmptyUtil.isNoEmpty(data.getDynamicObject("company")))
                .map(data -> data.getDynamicObject("company").getLong("id"))
                .distinct()
                .collect(Collectors.toList());
        
        // Maps each company id to whether the refund source check is on; a company missing from
        // the map is treated as on.
        Map<Long, Boolean> refundSourceCheckMap = TransDetailRenoteHelper.batchGetIsRefundSourceCheck(orgIds);
        
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject detailBill = dataEntity.getDataEntity();
            // 流水明细非待确认状态不可以退票
            if (!WAIT_SURE.equals(detailBill.getString("receredtype"))) {
                String msg = ResManager.loadKDString("请选择待确认的流水进行退票处理。", "TransDetailRenoteValidator_1", "tmc-bei-business");
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            
            DynamicObject company = detailBill.getDynamicObject("company");
            
            //默认为启用，为true
            boolean isRefundSourceCheck = company == null || refundSourceCheckMap.getOrDefault(company.getLong("id"), true);
            //是否启用了，启用了做校验，未启用不做校验
            boolean skipRefundSourceCheck = EmptyUtil.isNoEmpty(detailBill.getBigDecimal("creditamount")) && !isRefundSourceCheck;
            // The check is waived only when creditamount is not empty and the company's check is
            // off. Example: if company 100 maps to false and a credit amount is present, a blank
            // refundsource passes on to the next check. A detail with no company always gets this
            // check.
            if (!skipRefundSourceCheck && StringUtils.isBlank(detailBill.getString("refundsource"))) {
                String msg = ResManager.loadKDString("不可选择退票来源为空的流水进行退票处理。", "TransDetailRenoteValidator_2", "tmc-bei-business");
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            
            // 已跳转通知认领的流水，不可以再次退票
            if (StringUtils.isNotBlank(detailBill.getString("claimnoticebillno"))) {
                String msg = ResManager.loadKDString("当前所选流水已被通知认领使用，不能进行退票处理。", "TransDetailRenoteValidator_4", "tmc-bei-business");
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            
            // 查看退票对应的源单是否存在
            boolean haveRefundBills = (boolean) DispatchServiceHelper.invokeBizService("fi", "cas", "RefundService",
                    "checkHaveRefundBills", new Object[]{detailBill});
            // The service call comes last, so it is made only for details that passed every local
            // check, once per such detail; its result is cast to boolean.
            if (!haveRefundBills) {
                String msg = ResManager.loadKDString("您选择的退票流水找不到对应的退票源单，确认退票失败。", "TransDetailRenoteValidator_3", "tmc-bei-business");
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }
}
