package kd.tmc.bei.business.ocr.api;

/**
 * 影像(扫描)系统服务
 */
public interface ScanService {

    /**
     * 获取跳转影像系统的回单页面URL
     */
    String getScanSystem(String clientId, String clientSercet, String url, String phone);
}
