/*
 * Stand-in for the host platform's attachment service. Attachments are records of bos_attachment:
 * {"formid": entity, "pkid": bill id, "attachkey": panel, "name", "relativeUrl", "size", ...}.
 * getAttachments answers a panel's attachments as maps (the record's own fields, "uid" = record
 * id); upload stores new records (the files themselves are not kept).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean includeTemp) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject record : DataStore.all(ENTITY)) {
            if (Objects.equals(formId, record.getString("formid")) && String.valueOf(pkId).equals(record.getString("pkid"))
                    && Objects.equals(attachKey, record.getString("attachkey"))) {
                Map<String, Object> attachment = new LinkedHashMap<>(record.getValues());
                attachment.keySet().removeAll(List.of("id", "formid", "pkid", "attachkey"));
                attachment.put("uid", record.getPkValue());
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            attachment.forEach(record::set);
            record.set("id", null);
            record.set("formid", formId);
            record.set("pkid", String.valueOf(pkId));
            record.set("attachkey", attachKey);
            DataStore.save(record);
        }
    }
}
