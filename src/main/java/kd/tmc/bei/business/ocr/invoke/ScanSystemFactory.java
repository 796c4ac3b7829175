/*
 * Static factory returning a fresh ScanService2Impl per call; the private constructor blocks
 * instances.
 */
package kd.tmc.bei.business.ocr.invoke;

import kd.tmc.bei.business.ocr.impl.ScanService2Impl;

/**
 * 影像系统服务工厂：通过集成服务调用影像系统
 */
public class ScanSystemFactory {

    private ScanSystemFactory() {
    }

    public static ScanService2Impl getScanService() {
        return new ScanService2Impl();
    }
}
