/*
 * Declares two default hooks that each return the map they receive unchanged, so an implementation
 * can override only the notice or the cancel case.
 */
package kd.sdk.tmc.bei.extpoint.claim;

import java.util.Map;

/**
 * 扩展点：通知认领/取消通知认领的通知对象（isneednotice、userids、usergroupids、orgids、roleids）；默认不调整（返回传入数据）
 */
public interface INoticeClaimSchemeInterface {

    default Map<String, Object> noticeObjectExtByRule(Map<String, Object> data) {
        return data;
    }

    default Map<String, Object> cancelNoticeObjectExt(Map<String, Object> data) {
        return data;
    }
}
