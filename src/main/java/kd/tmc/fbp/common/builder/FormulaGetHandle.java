/*
 * Evaluates a condition formula against one data row. Field values are copied into a new object of
 * the context's source entity type, the optional variables are set on top of them, and QFilter
 * tests the formula against the result. When the formula is blank, the configured default is
 * returned instead.
 */
package kd.tmc.fbp.common.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;

/**
 * 条件公式取值：以源实体字段的取值计算条件公式，公式为空时返回默认值
 */
public class FormulaGetHandle<T> {

    private final ISingleTaskContext context;

    private final String formula;

    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.context = context;
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    /**
     * 按字段属性从数据行取值后计算公式；variables 中的变量覆盖同名字段
     */
    public Object GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Map<String, Object> variables) {
        // A null or blank formula skips evaluation; e.g. the formula "  " returns defaultValue
        // unchanged.
        if (formula == null || formula.trim().isEmpty()) {
            return defaultValue;
        }
        DynamicObject values = new DynamicObject(context.getSrcEntityType());
        for (Map.Entry<String, DynamicProperty> field : fldProperties.entrySet()) {
            values.set(field.getKey(), field.getValue().getValue(row));
        }
        if (variables != null) {
            variables.forEach(values::set);
        }
        // The result here is a Boolean, but defaultValue can be any T, which is why the return
        // type is Object.
        return Boolean.valueOf(QFilter.of(formula).test(values));
    }
}
