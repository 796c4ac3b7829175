/*
 * Stand-in for the host platform's per-app cache. The cache of an app is the data file's
 * settings "appCache": {"<appId>": {"<key>": value}}; reads and removals act on it, so a
 * fresh host starts from what the data file seeds.
 */
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;

public final class AppCache {

    private final String appId;

    private AppCache(String appId) {
        this.appId = appId;
    }

    public static AppCache get(String appId) {
        return new AppCache(appId);
    }

    private JSONObject entries() {
        JSONObject apps = Host.settings().getJSONObject("appCache");
        JSONObject entries = apps == null ? null : apps.getJSONObject(String.valueOf(appId));
        return entries == null ? new JSONObject() : entries;
    }

    public <T> T get(String key, Class<T> type) {
        return entries().getObject(key, type);
    }

    public void remove(String key) {
        entries().remove(key);
    }
}
