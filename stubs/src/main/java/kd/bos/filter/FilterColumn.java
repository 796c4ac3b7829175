/*
 * Stand-in for the host platform's list filter column: the field it filters on and the default
 * value(s) the list opens with.
 */
package kd.bos.filter;

import java.util.Arrays;
import java.util.List;

public class FilterColumn {

    private final String fieldName;

    private String defaultValue;

    private List<Object> defaultValues;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = Arrays.asList(defaultValues);
    }
}
