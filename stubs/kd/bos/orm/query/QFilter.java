// Platform stand-in: a query condition, evaluated in memory against rows
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public Object getValue() {
        return value;
    }

    /** Joins the filter as a nest of this one and returns this. */
    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The filters joined to this one, in join order. */
    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** This condition, then each nest joined from left to right. */
    public boolean test(DynamicObject row) {
        boolean ok = testSelf(row);
        for (QFilterNest nest : nests) {
            ok = "and".equals(nest.op) ? ok && nest.filter.test(row) : ok || nest.filter.test(row);
        }
        return ok;
    }

    private boolean testSelf(DynamicObject row) {
        List<Object> vs = values(row, property);
        switch (cp) {
            case "=":
                return vs.stream().anyMatch(v -> same(v, value));
            case "!=":
            case "<>":
                return vs.stream().noneMatch(v -> same(v, value));
            case "in":
                return vs.stream().anyMatch(v -> items(value).stream().anyMatch(x -> same(v, x)));
            case "not in":
                return vs.stream().noneMatch(v -> items(value).stream().anyMatch(x -> same(v, x)));
            case "is null":
                return vs.stream().anyMatch(v -> isNull(v));
            case "is not null":
                return vs.stream().anyMatch(v -> !isNull(v));
            case "like":
            case "not like":
                Pattern p = Pattern.compile(("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
                boolean like = vs.stream().anyMatch(v -> v != null && p.matcher(norm(v).toString()).matches());
                return "like".equals(cp) == like;
            case ">":
                return vs.stream().anyMatch(v -> !isNull(v) && compare(v, value) > 0);
            case ">=":
                return vs.stream().anyMatch(v -> !isNull(v) && compare(v, value) >= 0);
            case "<":
                return vs.stream().anyMatch(v -> !isNull(v) && compare(v, value) < 0);
            case "<=":
                return vs.stream().anyMatch(v -> !isNull(v) && compare(v, value) <= 0);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    /** Values at a dotted path; a collection on the way contributes each of its rows. */
    private static List<Object> values(DynamicObject row, String path) {
        List<Object> cur = new ArrayList<>(Collections.singletonList(row));
        for (String seg : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                Object v = o instanceof DynamicObject ? ((DynamicObject) o).get(seg) : null;
                if (v instanceof Collection) {
                    next.addAll((Collection<?>) v);
                } else if (v != null) {
                    next.add(v);
                }
            }
            cur = next;
        }
        return cur.isEmpty() ? Collections.singletonList(null) : cur;
    }

    private static List<Object> items(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Character || v instanceof Enum ? v.toString() : v;
    }

    private static boolean isNull(Object v) {
        v = norm(v);
        return v == null || "".equals(v);
    }

    /** Loose equality: a number equals its text, "" equals null, booleans match "1"/"true". */
    public static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (isNull(a) || isNull(b)) {
            return isNull(a) && isNull(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return DynamicSimpleProperty.toBoolean(a).equals(DynamicSimpleProperty.toBoolean(b));
        }
        return a.equals(b) || compare(a, b) == 0;
    }

    /** Order of two values: numbers (also as text) by value, dates by time, else by text; nulls first. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicSimpleProperty.toDate(a).compareTo(DynamicSimpleProperty.toDate(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + value));
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.op).append(" (").append(nest.filter).append(')');
        }
        return sb.toString();
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
