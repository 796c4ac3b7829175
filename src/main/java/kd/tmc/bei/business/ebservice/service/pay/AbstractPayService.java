/*
 * Template for sending a payment batch to the bank gateway. pay fixes the order of steps:
 * beforeDoRequest in its own transaction, then build and send the request, then branch on the
 * response. The branches are success, pre-processing failure and result unknown, and subclasses
 * supply each branch's handling. The list from getBankBillList is shared between
 * handleSuccessResult, the paystate update and the final save.
 */
package kd.tmc.bei.business.ebservice.service.pay;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.service.ebservice.EBGatewayClient;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.errorcode.EBBizErrorCode;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.webapi.ebentity.biz.pay.PayDetail;

/**
 * 银企付款服务基类：锁定单据为提交中，向银企网关发送付款请求，按应答处理单据。
 * 成功应答按明细更新并保存单据、同步业务付款单；处理前失败按 isBankPay 回退；结果未知时单据保持提交中。
 */
public abstract class AbstractPayService {

    private static final Log logger = LogFactory.getLog(AbstractPayService.class);

    /**
     * Gateway service name for payments.
     */
    private static final String SERVICE = "pay";

    /**
     * true：付款由银行付款单发起，处理前失败时单据退回待提交；false：由业务单据发起，处理前失败时恢复业务单据
     */
    private final boolean isBankPay;

    protected AbstractPayService(boolean isBankPay) {
        this.isBankPay = isBankPay;
    }

    /**
     * 付款：返回各单据的同步信息；处理前失败或结果未知时，单据处理后抛出 EBBizNCException。
     * beforeDoRequest 失败（如单据已非待处理）时整批不发送，其更新全部回滚。
     */
    public List<SyncStatusInfo> pay() {
        // The builder and log info are obtained before the bills are locked, and the same log info
        // is used in every log line.
        IEBRequestBuilder requestBuilder = getRequestBuilder();
        BankLogInfo logInfo = getBankLogInfo();
        // requiresNew gives beforeDoRequest its own transaction. A failure marks it for rollback
        // before rethrowing, so nothing is sent and none of its changes remain.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                beforeDoRequest();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        JSONObject request = requestBuilder.buildRequest();
        // The bank category id is added after buildRequest, so builders do not need to know it.
        request.put("bankCateId", getBankCateId());
        JSONObject response;
        // An exception while sending means the bank may or may not have the payment, so it is
        // treated as result unknown and not as a failure.
        try {
            response = EBGatewayClient.send(SERVICE, request);
        } catch (RuntimeException e) {
            logger.error("bank pay " + logInfo + " got no answer", e);
            throw resultUnknown(e.getMessage());
        }
        logger.info("bank pay {} answered {}", logInfo, response == null ? null : response.getString("code"));
        if (EBGatewayClient.isSuccess(response)) {
            // On success the details are read from data.details in the response.
            List<PayDetail> details = response.getJSONObject("data").getJSONArray("details").toJavaList(PayDetail.class);
            List<SyncStatusInfo> resultList = handleSuccessResult(details);
            // 单据付款状态取其分录状态汇总的结果
            for (SyncStatusInfo syncInfo : resultList) {
                getBankBillList().stream().filter(bill -> syncInfo.getBankBillId().equals(bill.getPkValue()))
                        .forEach(bill -> bill.set("paystate", syncInfo.getBankPayStatus()));
            }
            // Every bill in the list is saved, including any that received no sync info.
            SaveServiceHelper.save(getBankBillList().toArray(new DynamicObject[0]));
            // The business payment bills are synced only after the bank bills are saved.
            syncRemoteStatus(resultList);
            return resultList;
        }
        if (response != null && EBBizErrorCode.PRE_PROCESS_FAIL_CODE.equals(response.getString("code"))) {
            // 明细号 -> 失败原因
            Object reasons = response.get("data") == null ? response.getString("message") : JSON.toJSONString(response.get("data"));
            // The subclass receives the exception's full message, and the same exception is then
            // thrown.
            EBBizNCException preFail = new EBBizNCException(new EBBizErrorCode().PRE_PROCESS_FAIL(), ":" + reasons);
            if (isBankPay) {
                handleBankPayRollback(preFail.getMessage());
            } else {
                handleBizPayRollback(preFail.getMessage());
            }
            throw preFail;
        }
        // Any other code, or a null response, leaves the outcome unknown.
        throw resultUnknown(response == null ? null : response.getString("message"));
    }

    /**
     * Lets the subclass record the unknown state before the caller throws the returned exception.
     */
    private EBBizNCException resultUnknown(String reason) {
        EBBizNCException unknown = new EBBizNCException(new EBBizErrorCode().RESULT_UNKNOWN(), reason);
        handleEBException(unknown.getMessage());
        return unknown;
    }

    /** 发送前：校验并把单据置为提交中 */
    protected abstract void beforeDoRequest();

    /** 成功应答：按返回明细更新单据（不保存），返回各单据的同步信息 */
    protected abstract List<SyncStatusInfo> handleSuccessResult(List<PayDetail> details);

    /** 结果未知：单据保持提交中并记录原因 */
    protected abstract void handleEBException(String errMsg);

    /** 处理前失败（银行付款发起）：单据退回待提交 */
    protected abstract void handleBankPayRollback(String errMsg);

    /** 处理前失败（业务发起）：恢复业务单据 */
    protected abstract void handleBizPayRollback(String errMsg);

    protected abstract List<DynamicObject> getBankBillList();

    public abstract BankLogInfo getBankLogInfo();

    public abstract IEBRequestBuilder getRequestBuilder();

    /** 付款账户开户行的银行类别，随请求发给网关 */
    public abstract Long getBankCateId();

    /** 成功后把付款结果同步给业务付款单 */
    protected abstract void syncRemoteStatus(List<SyncStatusInfo> resultList);
}
