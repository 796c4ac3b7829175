/*
 * Passes creation and loading of business data straight to BusinessDataServiceHelper, so callers
 * go through one helper.
 */
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据服务帮助类
 */
public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // Passes null as the property list, leaving the choice of loaded fields to
        // BusinessDataServiceHelper.
        return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        // The cache variants take their property list from the caller and read through the
        // platform cache rather than loading directly.
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        // The result map is keyed by primary key, as the platform returns it.
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    /**
     * Loads by primary keys with a given object type, instead of by entity name and filters.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }
}
