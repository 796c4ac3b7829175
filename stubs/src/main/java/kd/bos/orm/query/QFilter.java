/*
 * Stand-in for the host platform's query filter: a condition on a (dotted) property, with and/or
 * nests kept as brackets and evaluated left to right. Entry paths match when any row matches; an
 * unset value counts as its type's default (0, false, empty text), as stored columns would.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Pattern LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?|'.*'");

    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|<>|!=|>=|<=|[=<>(),?]|[^\\s=<>!(),?']+");

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    /** A literal on the left, as in "1=1". */
    private final boolean literal;

    /** The like pattern as a regular expression. */
    private final Pattern like;

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        this.literal = this.property != null && LITERAL.matcher(this.property).matches();
        this.like = this.cp.endsWith("like") ? Pattern.compile("\\Q" + String.valueOf(value).replace("%", "\\E.*\\Q")
                .replace("_", "\\E.\\Q") + "\\E", Pattern.DOTALL) : null;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Parses an expression such as "a = ? and (b in (?) or c like '%x%')"; ? takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    /** Whether the record passes this filter and its nests (the stand-in's evaluation). */
    public boolean test(DynamicObject record) {
        boolean result = testSelf(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject record, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record) {
        if (literal) {
            return compareOne(property.replace("'", ""));
        }
        List<Object> found = new ArrayList<>();
        collect(record, property.split("\\."), 0, found);
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.startsWith("not ") || cp.equals("is not null");
        if (negative) {
            // a negated condition holds when no row holds the positive one
            String positive = cp.equals("is not null") ? "is null" : cp.startsWith("not ") ? cp.substring(4) : "=";
            QFilter opposite = new QFilter(property, positive, value);
            return found.stream().noneMatch(opposite::compareOne);
        }
        return found.stream().anyMatch(this::compareOne);
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (index == path.length) {
            found.add(current);
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) current).isEmpty()) {
                // an entry without rows joins as one row of nulls
                found.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, index, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add(null);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        if (index < path.length - 1) {
            String rest = String.join(".", Arrays.asList(path).subList(index, path.length));
            if (record.getValues().containsKey(rest)) {
                found.add(record.get(rest));
                return;
            }
        }
        collect(record.get(path[index]), path, index + 1, found);
    }

    private boolean compareOne(Object stored) {
        switch (cp) {
            case "is null":
                return isBlank(stored);
            case "in":
                return values().stream().anyMatch(v -> same(stored, v));
            case "like":
            case "ftlike":
                return stored != null && like.matcher(String.valueOf(Values.plain(stored))).matches();
            case "=":
                return same(stored, value);
            default:
                Integer order = Values.compare(stored == null ? defaultFor(value) : stored, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported filter operator: " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object stored, Object wanted) {
        if (stored == null && wanted != null) {
            return isBlank(wanted) || Values.same(defaultFor(wanted), wanted);
        }
        return Values.same(stored, wanted);
    }

    private static Object defaultFor(Object wanted) {
        Object plain = Values.plain(wanted);
        if (plain instanceof Boolean) {
            return false;
        }
        return plain instanceof Number || "0".equals(plain) ? (Object) 0L : "";
    }

    private static boolean isBlank(Object stored) {
        Object plain = Values.plain(stored);
        return plain == null || plain.toString().trim().isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp);
        if (!cp.endsWith("null")) {
            text.append(' ').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        text.append(')');
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return nests.isEmpty() ? text.toString() : "(" + text + ")";
    }

    /** The parser behind QFilter.of. */
    private static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final Object[] params;
        private int position;
        private int param;

        Parser(String expression, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            java.util.regex.Matcher m = TOKEN.matcher(expression);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        QFilter parse() {
            QFilter filter = or();
            if (position < tokens.size()) {
                throw new IllegalArgumentException("cannot parse filter near: " + tokens.get(position));
            }
            return filter;
        }

        private String peek() {
            return position < tokens.size() ? tokens.get(position) : "";
        }

        private boolean accept(String word) {
            if (peek().equalsIgnoreCase(word)) {
                position++;
                return true;
            }
            return false;
        }

        private QFilter or() {
            QFilter filter = and();
            while (accept("or")) {
                filter = new QFilter("1", "=", 1).and(filter).or(and());
            }
            return filter;
        }

        private QFilter and() {
            QFilter filter = factor();
            while (accept("and")) {
                filter = new QFilter("1", "=", 1).and(filter).and(factor());
            }
            return filter;
        }

        private QFilter factor() {
            if (accept("(")) {
                QFilter inner = or();
                accept(")");
                return inner;
            }
            String left = tokens.get(position++);
            String op = tokens.get(position++).toLowerCase();
            if (op.equals("not") || op.equals("is")) {
                String next = tokens.get(position++).toLowerCase();
                op = op + " " + next;
                if (next.equals("not")) {
                    op = op + " " + tokens.get(position++).toLowerCase();
                }
                if (op.endsWith("null")) {
                    return new QFilter(left, op, null);
                }
            }
            if (op.endsWith("in")) {
                List<Object> items = new ArrayList<>();
                accept("(");
                while (!accept(")")) {
                    Object item = literal();
                    if (item instanceof Object[]) {
                        items.addAll(Arrays.asList((Object[]) item));
                    } else if (item instanceof Collection) {
                        items.addAll((Collection<?>) item);
                    } else {
                        items.add(item);
                    }
                    accept(",");
                }
                return new QFilter(left, op, items);
            }
            return new QFilter(left, op, literal());
        }

        private Object literal() {
            String token = tokens.get(position++);
            if (token.equals("?")) {
                return params[param++];
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1).replace("''", "'");
            }
            return Values.toDecimal(token) != null ? Values.toDecimal(token) : token;
        }
    }
}
