// Platform stand-in: a filter condition (property, operator, value) joined with others by and/or,
// evaluated against the store's records (see kd.bos.stub.RecordQuery).
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.stub.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Every property path this filter and its nested filters name. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        if (property != null) {
            paths.add(property);
        }
        for (Object[] nest : nests) {
            paths.addAll(((QFilter) nest[1]).paths());
        }
        return paths;
    }

    /** Evaluates left to right; resolver gives the candidate values of a path (several through an entry). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            if ("and".equals(nest[0])) {
                result = result && other.test(resolver);
            } else {
                result = result || other.test(resolver);
            }
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if (property == null) {
            return true;
        }
        for (Object candidate : resolver.apply(property)) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object stored) {
        // Only these operators work in this stub; any other, such as not like, throws, while the
        // platform's QFilter accepts them.
        switch (cp) {
            case "=":
                return Values.same(stored, value);
            case "!=":
            case "<>":
                return !Values.same(stored, value);
            case ">":
            case ">=":
            case "<":
            case "<=": {
                Integer c = Values.compare(stored, value);
                if (c == null) {
                    return false;
                }
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
            }
            case "in":
                for (Object item : Values.asList(value)) {
                    if (Values.same(stored, item)) {
                        return true;
                    }
                }
                return false;
            case "not in":
                for (Object item : Values.asList(value)) {
                    if (Values.same(stored, item)) {
                        return false;
                    }
                }
                return true;
            case "like": {
                String regex = Pattern.quote(Values.toStr(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return Pattern.compile(regex, Pattern.DOTALL).matcher(Values.toStr(stored)).matches();
            }
            case "is null":
                return Values.norm(stored) == null || "".equals(stored);
            case "is not null":
                return Values.norm(stored) != null && !"".equals(stored);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }
}
