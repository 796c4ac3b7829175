/*
 * One row of a pay status change: it names its detail and batch by sequence id and carries an
 * integer modifyStatus, a separate string updateStatus, a reason and the operator. All values are
 * set through setters, which check nothing.
 */
package kd.tmc.fbp.webapi.ebentity.biz.paystatus;

/**
 * 支付状态修改明细
 */
public class PayStatusDetail {

    private String detailSeqID;

    private String batchSeqID;

    private int modifyStatus;

    private String updateStatus;

    private String updateReason;

    private String operator;

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public void setModifyStatus(int modifyStatus) {
        this.modifyStatus = modifyStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setUpdateReason(String updateReason) {
        this.updateReason = updateReason;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
