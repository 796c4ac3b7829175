/*
 * Stand-in host: evaluates a selected expression on a record. A path walks references and entries;
 * a quoted text or a number is itself; "a || b" joins the texts (null as empty).
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Expressions {

    private Expressions() {
    }

    public static Object eval(DynamicObject record, String expression) {
        String text = expression.trim();
        if (text.contains("||")) {
            StringBuilder joined = new StringBuilder();
            for (String part : text.split("\\|\\|")) {
                Object value = eval(record, part);
                joined.append(value == null ? "" : Values.plain(value));
            }
            return joined.toString();
        }
        if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Values.toDecimal(text);
        }
        return record.get(text);
    }
}
