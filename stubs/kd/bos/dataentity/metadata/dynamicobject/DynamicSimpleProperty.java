// Platform stand-in: a scalar property (text, long, int, decimal, boolean, date, datetime)
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class DynamicSimpleProperty extends DynamicProperty {
    /** text, long, int, decimal, boolean, date, datetime, combo; null keeps values as given. */
    private String kind;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, String kind) {
        setName(name);
        this.kind = kind;
    }

    @Override
    public Object toValue(Object v) {
        if (kind == null) {
            return v;
        }
        switch (kind) {
            case "long":
                return toLong(v);
            case "int":
                return toLong(v).intValue();
            case "decimal":
                return toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
            case "datetime":
                return toDate(v);
            case "text":
                return v == null || v instanceof String || v instanceof LocaleString ? v
                        : v instanceof Map ? LocaleString.fromMap((Map) v) : String.valueOf(v);
            default:
                return v == null ? "" : String.valueOf(v);
        }
    }

    @Override
    public Object getDefault() {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "date":
            case "datetime":
                return null;
            default:
                return "";
        }
    }

    public static Long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v != null && !v.toString().trim().isEmpty()) {
            try {
                return new BigDecimal(v.toString().trim()).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v != null && !v.toString().trim().isEmpty()) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    public static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** Date values, millisecond numbers and "yyyy-MM-dd[ HH:mm[:ss]]" texts. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        String s = v.toString().trim().replace('T', ' ');
        String pattern = s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }
}
