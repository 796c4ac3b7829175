/*
 * Carries the outcome for one bank bill and its payment bill, together with per-entry details. As
 * in SyncStatusDetail, the field-based JSON features serialize every private field, so fields that
 * have only a setter are still written. Only the status code, the bank bill id and the bank pay
 * status have getters.
 */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.List;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONType;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 付款结果同步信息：一张银行单据的状态及明细，供同步业务付款单
 */
@JSONType(serializeFeatures = JSONWriter.Feature.FieldBased, deserializeFeatures = JSONReader.Feature.FieldBased)
public class SyncStatusInfo {

    private String batchSeqId;

    /**
     * EBResultStatusCode has the single constant SUCCESS, so that is the only non-null value.
     */
    private EBResultStatusCode statusCode;

    private String errMsg;

    /**
     * Long wrappers, so unset ids stay null.
     */
    private Long bankBillId;

    private Long payBillId;

    private String bankPayStatus;

    /**
     * Stored as given; the list is not copied.
     */
    private List<SyncStatusDetail> detailList;

    private String entityType;

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getBankPayStatus() {
        return bankPayStatus;
    }

    public void setBankPayStatus(String bankPayStatus) {
        this.bankPayStatus = bankPayStatus;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }
}
