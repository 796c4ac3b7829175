/*
 * Fills the English province and city names on a bank payment bill from a city mapping, reached
 * through the paying company's organisation.
 */
package kd.tmc.bei.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.common.property.CityCodeMappingProp;

/**
 * 银行付款单帮助类
 */
public class BankPayingHelper {

    /**
     * 按付款单公司所在城市的省市编码映射（{@link CityCodeMappingProp} 的数据）填写付款省份、城市英文名；
     * 公司、城市或映射缺失时不改动
     *
     * @param orgMap 组织 id -> 组织（含 city）
     * @param cityIdAndMappingDy 行政区划 id -> 映射（bei_citycode_mapping），可为 null
     */
    public static void processCityCodeMappingInfo(DynamicObject bankPayBill, Map<Object, DynamicObject> orgMap,
                                                  Map<Object, DynamicObject> cityIdAndMappingDy) {
        DynamicObject company = bankPayBill.getDynamicObject("company");
        // A null company or mapping map is a no-op; orgMap is read whenever a company is set, so
        // it must not be null then.
        if (company == null || cityIdAndMappingDy == null) {
            return;
        }
        DynamicObject org = orgMap.get(company.getPkValue());
        DynamicObject city = org == null ? null : org.getDynamicObject("city");
        DynamicObject mapping = city == null ? null : cityIdAndMappingDy.get(city.getPkValue());
        // Existing English names are kept when any link in company, org, city or mapping is
        // missing.
        if (mapping != null) {
            bankPayBill.set("payprovinceeng", mapping.getString("provinceeng"));
            bankPayBill.set("paycityeng", mapping.getString("cityeng"));
        }
    }
}
