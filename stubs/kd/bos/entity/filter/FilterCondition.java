// Platform stand-in: a warning's own condition, rows of (field, operator, value) the host fills.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private final List<Object[]> rows = new ArrayList<>();

    /** One row: field compared by a QCP operator with value. */
    public FilterCondition add(String field, String op, Object value) {
        rows.add(new Object[] {field, op, value});
        return this;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
