// Stand-in for the Mapbox Maps SDK v9 (not served by any registry): expressions are only built and printed, never evaluated.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.List;

/** An operator and its arguments; toString gives the JSON form, e.g. ["get", "guid"]. Java, so callers can import its static builders. */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /** One match case: input value and output. */
    public static class Stop {
        final Object value;
        final Object output;

        public Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression literal(Number value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression concat(Expression... input) {
        return new Expression("concat", (Object[]) input);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Stop stop(Object input, Object output) {
        return new Stop(input, output);
    }

    public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>();
        args.add(input);
        for (Stop s : stops) {
            args.add(s.value);
            args.add(s.output);
        }
        args.add(defaultOutput);
        return new Expression("match", args.toArray());
    }

    private static String json(Object o) {
        if (o instanceof String) return "\"" + o + "\"";
        return String.valueOf(o);
    }

    /**
     * There is no equals here, so two expressions that print the same are still unequal, whereas
     * the SDK's Expression compares by operator and arguments.
     */
    @Override
    public String toString() {
        if (operator.equals("literal")) return json(arguments[0]);
        StringBuilder sb = new StringBuilder("[\"").append(operator).append('"');
        for (Object a : arguments) sb.append(", ").append(json(a));
        return sb.append(']').toString();
    }
}
