/*
 * Serializable carrier that pairs one transaction detail with the business bill it was matched to
 * automatically, and optionally with one entry of that bill. All fields are boxed types and may be
 * null, and toString prints every field for logging.
 */
package kd.tmc.bei.common.param;

import java.io.Serializable;

/**
 * 自动匹配信息：交易明细与其匹配的业务单据（或单据分录）
 */
public class AutoMatchInfoParam implements Serializable {

    /**
     * Explicit serialization version, so the serialized form does not depend on a
     * compiler-generated id.
     */
    private static final long serialVersionUID = 1L;

    /** 交易明细id */
    private Long transDetailId;

    /** 交易明细来源实体：bei_intelrec / bei_intelpay */
    private String sourceEntity;

    /** 入账单据类型 */
    private String recedBillType;

    /** 入账单据id */
    private Long recedBillId;

    /** 入账单据分录id */
    private Long recedBillEntryId;

    public Long getTransDetailId() {
        return transDetailId;
    }

    public void setTransDetailId(Long transDetailId) {
        this.transDetailId = transDetailId;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public void setRecedBillType(String recedBillType) {
        this.recedBillType = recedBillType;
    }

    public Long getRecedBillId() {
        return recedBillId;
    }

    public void setRecedBillId(Long recedBillId) {
        this.recedBillId = recedBillId;
    }

    public Long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public void setRecedBillEntryId(Long recedBillEntryId) {
        this.recedBillEntryId = recedBillEntryId;
    }

    /**
     * Lists all five fields; a null field appears as the text null.
     */
    @Override
    public String toString() {
        return "AutoMatchInfoParam{transDetailId=" + transDetailId + ", sourceEntity=" + sourceEntity + ", recedBillType="
                + recedBillType + ", recedBillId=" + recedBillId + ", recedBillEntryId=" + recedBillEntryId + "}";
    }
}
