/*
 * Stand-in for the host platform's conversion-rule condition: a filter expression over an
 * entity's fields (the QFilter.of syntax, e.g. "creditamount > 100 and oppunit like '%X%'"),
 * read from its JSON form {"expression": "..."}.
 */
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {

    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The condition as one formula over the entity's fields; empty when there is none. */
    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
