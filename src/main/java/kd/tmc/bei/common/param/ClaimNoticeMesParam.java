/*
 * Serializable set of values for one claim notice message: the text parts, the recipients as user
 * ids, the notice type and an optional linked bill.
 */
package kd.tmc.bei.common.param;

import java.io.Serializable;
import java.util.Set;

/**
 * 认领通知消息参数：标签、标题、内容、接收人、通知类型及关联单据
 */
public class ClaimNoticeMesParam implements Serializable {

    /**
     * Explicit serialization version, so the serialized form does not depend on a
     * compiler-generated id.
     */
    private static final long serialVersionUID = 1L;

    private String tag;

    private String title;

    private String content;

    /**
     * Recipients by user id; because this is a Set, a user listed twice is kept once.
     */
    private Set<Long> userIds;

    private String noticeType;

    /** 关联单据（驳回、退单等消息的链接单据） */
    private Object pkId;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    /**
     * Typed as Object so that any primary-key type can be carried; it is null when no bill was
     * set.
     */
    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
