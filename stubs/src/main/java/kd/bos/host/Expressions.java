/*
 * Stand-in host: evaluates a selected expression on a record. A path walks references and entries;
 * a quoted text or a number is itself.
 */
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;

public final class Expressions {

    private Expressions() {
    }

    public static Object eval(DynamicObject record, String expression) {
        String text = expression.trim();
        if (text.startsWith("'") && text.endsWith("'") && text.length() > 1) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+(\\.\\d+)?")) {
            return Values.toDecimal(text);
        }
        return record.get(text);
    }
}
