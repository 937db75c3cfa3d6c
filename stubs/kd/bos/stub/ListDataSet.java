// Platform stand-in: a DataSet held as a list of rows.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
    private final List<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            list.add(new MapRow(row));
        }
        return list.iterator();
    }

    /**
     * Drops the rows of any other kind of DataSet, unlike the platform's union, which appends
     * them.
     */
    @Override
    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows);
        if (other instanceof ListDataSet) {
            all.addAll(((ListDataSet) other).rows);
        }
        return new ListDataSet(all);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        RecordQuery.sort(sorted, String.join(",", fields), (row, path) -> MapRow.lookup(row, path));
        return new ListDataSet(sorted);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Does nothing in this stub; the platform's close releases the DataSet's resources.
     */
    @Override
    public void close() {
    }

    static final class MapRow implements Row {
        private final Map<String, Object> row;

        MapRow(Map<String, Object> row) {
            this.row = new LinkedHashMap<>(row);
        }

        static Object lookup(Map<String, Object> row, String field) {
            if (row.containsKey(field)) {
                return row.get(field);
            }
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            return null;
        }

        @Override
        public Object get(String field) {
            return lookup(row, field);
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public String getString(String field) {
            Object value = get(field);
            return value == null ? null : Values.toStr(value);
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }
    }
}
