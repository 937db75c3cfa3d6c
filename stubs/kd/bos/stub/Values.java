// Platform stand-in: value conversions and comparisons shared by DynamicObject, Row and QFilter.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    public static BigDecimal toDecimal(Object v) {
        v = norm(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = v.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static long toLong(Object v) {
        v = norm(v);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static boolean toBoolean(Object v) {
        v = norm(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String text = v.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static String toStr(Object v) {
        v = norm(v);
        if (v == null) {
            return "";
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return null;
    }

    /** Single values, arrays of any element type and collections as one list. */
    public static List<Object> asList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) {
            return list;
        }
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean isNumeric(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Compares a stored value with a filter value: numbers by value whatever their Java type (a String
     * of digits too), booleans with "1"/"0"/"true"/"false", dates by time; an unset stored value
     * counts as the neutral value of the other side's kind. Returns null when not comparable.
     */
    public static Integer compare(Object stored, Object given) {
        stored = norm(stored);
        given = norm(given);
        if (stored == null && given == null) {
            return 0;
        }
        if (given == null) {
            return null;
        }
        if (given instanceof Boolean || stored instanceof Boolean) {
            return Boolean.compare(toBoolean(stored), toBoolean(given));
        }
        if (given instanceof Number || stored instanceof Number) {
            Object other = given instanceof Number ? stored : given;
            if (other != null && !(other instanceof Number) && !isNumeric(other.toString())) {
                return toStr(stored).compareTo(toStr(given));
            }
            return toDecimal(stored).compareTo(toDecimal(given));
        }
        if (given instanceof Date || stored instanceof Date) {
            Date a = toDate(stored);
            Date b = toDate(given);
            if (a == null || b == null) {
                return null;
            }
            return Long.compare(a.getTime(), b.getTime());
        }
        return toStr(stored).compareTo(toStr(given));
    }

    public static boolean same(Object stored, Object given) {
        Integer c = compare(stored, given);
        return c != null && c == 0;
    }

    /** Sort order: unset values first. */
    public static int order(Object a, Object b) {
        if (norm(a) == null) {
            return norm(b) == null ? 0 : -1;
        }
        if (norm(b) == null) {
            return 1;
        }
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }
}
