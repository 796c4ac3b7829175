/*
 * Stand-in for the host platform's code rule service. Rules are seeded records of bos_coderule:
 * {"bizobjectid": "<entity>", "org": {"id": n} (optional), "prefix": "DZD", "dateformat":
 * "yyyyMMdd" (optional), "seriallength": 4}. A number is prefix + date + the next serial after the
 * highest billno of the entity already stored with that head.
 */
package kd.bos.servicehelper.coderule;

import java.util.Date;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    /** The rule of the entity for the org (a rule without org serves every org), or null. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataObject, String mainOrgId) {
        QFilter forOrg = new QFilter("org", "=", 0L).or("org", "=", mainOrgId == null ? 0L : Long.valueOf(mainOrgId));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bos_coderule", null, new QFilter[]{new QFilter("bizobjectid", "=", entityNumber), forOrg});
        return rule == null ? null : new CodeRuleInfo(rule);
    }

    public static String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataObject) {
        String format = codeRuleInfo.getDateFormat();
        String head = codeRuleInfo.getPrefix() + (format == null || format.isEmpty() ? "" : new java.text.SimpleDateFormat(format).format(new Date()));
        long serial = 0;
        for (DynamicObject bill : DataStore.all(codeRuleInfo.getBizObjectId())) {
            String number = bill.getString("billno");
            if (number != null && number.startsWith(head) && number.substring(head.length()).matches("\\d+")) {
                serial = Math.max(serial, Long.parseLong(number.substring(head.length())));
            }
        }
        return head + String.format("%0" + codeRuleInfo.getSerialLength() + "d", serial + 1);
    }
}
