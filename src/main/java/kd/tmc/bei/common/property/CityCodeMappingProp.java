/*
 * Holds a fixed, read-only table that maps administrative-division codes to an English city name
 * and province name joined by a comma, built once when the class loads.
 */
package kd.tmc.bei.common.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 省市编码映射
 */
public class CityCodeMappingProp {

    /** 初始城市映射：行政区划编码 -> "城市英文名,省份英文名" */
    public static final Map<String, String> INIT_CITY_MAP;

    static {
        Map<String, String> map = new LinkedHashMap<>(16);
        map.put("110000", "Beijing,Beijing");
        map.put("310000", "Shanghai,Shanghai");
        map.put("440100", "Guangzhou,Guangdong");
        map.put("440300", "Shenzhen,Guangdong");
        map.put("330100", "Hangzhou,Zhejiang");
        map.put("510100", "Chengdu,Sichuan");
        // Wrapped as unmodifiable, so any put throws UnsupportedOperationException, while the
        // LinkedHashMap keeps insertion order.
        INIT_CITY_MAP = Collections.unmodifiableMap(map);
    }
}
