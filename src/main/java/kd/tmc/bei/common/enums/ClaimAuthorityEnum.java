/*
 * Claimant type codes stored in the claimtype entry field; USERORG stores "org" and ROLER stores
 * "role".
 */
package kd.tmc.bei.common.enums;

/**
 * 认领人类型（认领通知单认领人分录 claimtype）
 */
public enum ClaimAuthorityEnum {
    /** 用户 */
    USER("user"),
    /** 用户组 */
    USERGROUP("usergroup"),
    /** 组织 */
    USERORG("org"),
    /** 角色 */
    ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
