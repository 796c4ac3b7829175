/*
 * Stand-in for the host platform's message-centre message: recipients, title, content, tag, type
 * and the PC/mobile links, as the message centre stand-in journals them.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String tag;
    private String title;
    private String content;
    private List<Long> userIds;
    private String type;
    private String contentUrl;
    private String mobContentUrl;
    private String entityNumber;
    private String notifyType;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    /** Key, value pairs for the journal (the stand-in's own view). */
    public Object[] journalDetails() {
        return new Object[]{"recipients", userIds, "title", title, "content", content, "tag", tag, "type", type,
            "contentUrl", contentUrl, "mobContentUrl", mobContentUrl, "entityNumber", entityNumber, "notifyType", notifyType};
    }
}
