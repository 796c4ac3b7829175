/*
 * Stand-in host: evaluates a selected expression on a record. A path walks references and entries;
 * a quoted text or a number is itself; "a || b" joins the texts (null as empty). Other expressions
 * are parsed: CASE WHEN .. THEN .. [ELSE ..] END, + - * /, comparisons, brackets and the functions
 * TO_INT, TO_CHAR(date, pattern), TO_DATE(text, pattern); null in arithmetic gives null.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Only the forms handled below are understood. AND, OR, NOT, IN, LIKE and IS NULL are not: their
 * words are left over after parsing and make parse throw. Any call other than TO_INT, TO_CHAR or
 * TO_DATE throws too, whereas SQL accepts all of these.
 */
public final class Expressions {

    private Expressions() {
    }

    public static Object eval(DynamicObject record, String expression) {
        String text = expression.trim();
        // The split on || runs on the raw text before quotes are looked at. A quoted text that
        // contains || is therefore cut apart here, unlike SQL, where a literal keeps it.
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
        if (text.matches("(?s).*[()*/+<>=\\s].*")) {
            return new Parser(record, text).parse();
        }
        return record.get(text);
    }

    private static final Pattern TOKEN = Pattern.compile("'[^']*'|[\\w.]+|<>|!=|>=|<=|\\S");

    private static final class Parser {
        private final DynamicObject record;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(DynamicObject record, String text) {
            this.record = record;
            Matcher matcher = TOKEN.matcher(text);
            while (matcher.find()) {
                tokens.add(matcher.group());
            }
        }

        Object parse() {
            Object value = expr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected " + tokens.get(pos) + " in " + tokens);
            }
            return value;
        }

        private boolean peek(String token) {
            return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
        }

        private void expect(String token) {
            if (!peek(token)) {
                throw new IllegalArgumentException("expected " + token + " in " + tokens);
            }
            pos++;
        }

        private Object expr() {
            Object left = sum();
            for (String op : new String[]{">=", "<=", "<>", "!=", ">", "<", "="}) {
                if (peek(op)) {
                    pos++;
                    Integer order = Values.compare(left, sum());
                    if (order == null) {
                        return null;
                    }
                    switch (op) {
                        case ">=": return order >= 0;
                        case "<=": return order <= 0;
                        case ">": return order > 0;
                        case "<": return order < 0;
                        case "=": return order == 0;
                        default: return order != 0;
                    }
                }
            }
            return left;
        }

        private Object sum() {
            Object value = product();
            while (peek("+") || peek("-")) {
                String op = tokens.get(pos++);
                value = arithmetic(value, product(), op);
            }
            return value;
        }

        private Object product() {
            Object value = unary();
            while (peek("*") || peek("/")) {
                String op = tokens.get(pos++);
                value = arithmetic(value, unary(), op);
            }
            return value;
        }

        private Object unary() {
            if (peek("-")) {
                pos++;
                return arithmetic(BigDecimal.ZERO, unary(), "-");
            }
            return primary();
        }

        private Object primary() {
            String token = tokens.get(pos++);
            if (token.equals("(")) {
                Object value = expr();
                expect(")");
                return value;
            }
            if (token.startsWith("'")) {
                return token.substring(1, token.length() - 1);
            }
            if (token.matches("\\d+(\\.\\d+)?")) {
                return new BigDecimal(token);
            }
            if (token.equalsIgnoreCase("case")) {
                Object chosen = null;
                boolean found = false;
                while (peek("when")) {
                    pos++;
                    Object condition = expr();
                    expect("then");
                    Object value = expr();
                    // Every WHEN condition and THEN value is evaluated even after one has matched.
                    // So a branch that throws, such as a division by zero, fails the whole CASE
                    // even when it would not be chosen.
                    if (!found && Boolean.TRUE.equals(condition)) {
                        chosen = value;
                        found = true;
                    }
                }
                if (peek("else")) {
                    pos++;
                    Object value = expr();
                    chosen = found ? chosen : value;
                }
                expect("end");
                return chosen;
            }
            if (peek("(")) {
                pos++;
                List<Object> args = new ArrayList<>();
                while (!peek(")")) {
                    args.add(expr());
                    if (peek(",")) {
                        pos++;
                    }
                }
                pos++;
                return function(token.toLowerCase(), args);
            }
            return record.get(token);
        }

        private static Object function(String name, List<Object> args) {
            Object arg = Values.plain(args.get(0));
            switch (name) {
                case "to_int":
                    BigDecimal number = Values.toDecimal(arg);
                    return number == null ? null : number.intValue();
                case "to_char":
                    return arg == null ? null : new SimpleDateFormat((String) args.get(1)).format(Values.toDate(arg));
                case "to_date":
                    try {
                        return arg == null ? null : new SimpleDateFormat((String) args.get(1)).parse(arg.toString());
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                default:
                    throw new IllegalArgumentException("unsupported function " + name);
            }
        }

        private static Object arithmetic(Object a, Object b, String op) {
            BigDecimal x = Values.toDecimal(a);
            BigDecimal y = Values.toDecimal(b);
            if (x == null || y == null) {
                return null;
            }
            switch (op) {
                case "+": return x.add(y);
                case "-": return x.subtract(y);
                case "*": return x.multiply(y);
                default: return x.divide(y, MathContext.DECIMAL64);
            }
        }
    }
}
