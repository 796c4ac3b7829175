/*
 * Stand-in for the host platform's URL service: addresses on this machine (setting "domainUrl",
 * by default http://127.0.0.1:8080/ierp).
 */
package kd.bos.url;

import kd.bos.host.Host;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = Host.settings().getString("domainUrl");
        return url == null ? "http://127.0.0.1:8080/ierp" : url;
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
