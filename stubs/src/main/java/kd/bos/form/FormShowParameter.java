/*
 * Stand-in for the host platform's form show parameter: the form to open, how, and its custom
 * parameters; serialized to JSON for the client.
 */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class FormShowParameter {

    private String formId;

    private String caption;

    private OpenStyle openStyle = new OpenStyle();

    private Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public static String toJsonString(FormShowParameter parameter) {
        return JSON.toJSONString(parameter);
    }
}
