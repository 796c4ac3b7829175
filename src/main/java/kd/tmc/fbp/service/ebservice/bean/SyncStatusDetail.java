/*
 * Carries the bank's reply for one entry when a payment bill is synced. The field-based JSON
 * features make fastjson2 read and write the private fields directly, so every field is serialized
 * even though the class has only setters.
 */
package kd.tmc.fbp.service.ebservice.bean;

import com.alibaba.fastjson2.JSONReader;
import com.alibaba.fastjson2.JSONWriter;
import com.alibaba.fastjson2.annotation.JSONType;

/**
 * 付款结果同步明细：一条分录的银行返回信息
 */
@JSONType(serializeFeatures = JSONWriter.Feature.FieldBased, deserializeFeatures = JSONReader.Feature.FieldBased)
public class SyncStatusDetail {

    /**
     * Named like the reply fields of PayDetail: ebSeqId, ebStatusMsg, bankMsg, bankBatchSeqId,
     * bankDetailSeqId and responseSerialNo.
     */
    private String ebSeqId;

    private String ebStatusMsg;

    private String bankMsg;

    private String bankBatchSeqId;

    private String bankDetailSeqId;

    private String responseSerialNo;

    /**
     * Has no counterpart in PayDetail, which carries ebStatus instead.
     */
    private String bankEntryPayStatus;

    /**
     * A Long wrapper, so an unset entry id stays null rather than 0.
     */
    private Long payBillEntryId;

    public void setEbSeqId(String ebSeqId) {
        this.ebSeqId = ebSeqId;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public void setBankBatchSeqId(String bankBatchSeqId) {
        this.bankBatchSeqId = bankBatchSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public void setResponseSerialNo(String responseSerialNo) {
        this.responseSerialNo = responseSerialNo;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }
}
