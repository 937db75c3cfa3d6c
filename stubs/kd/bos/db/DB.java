// Platform stand-in: runs the given SQL unchanged on H2 in memory over the store's data. Each entity
// named as t_<entity> becomes a table with FID and a column F<FIELD> per header field, reference
// fields as F<FIELD>ID, other names from kd/bos/stub/entities.properties; what an UPDATE changes is
// written back to the store.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.stub.EntityStore;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.Metadata;
import kd.bos.stub.Values;

public class DB {
    private static final Pattern TABLE = Pattern.compile("\\bt_([a-z0-9_]+)", Pattern.CASE_INSENSITIVE);
    private static final AtomicInteger DATABASES = new AtomicInteger();

    /**
     * The algoKey and route arguments are ignored in this stub: each call builds a new in-memory
     * H2 database from the store's records and runs the SQL there, unlike the platform, which runs
     * it on the database the route names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        run(sql, params, (conn, stmt) -> {
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        });
        return new ListDataSet(rows);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        run(sql, params, (conn, stmt) -> stmt.execute());
        return true;
    }

    private interface Work {
        void run(Connection conn, PreparedStatement stmt) throws SQLException;
    }

    private static void run(String sql, Object[] params, Work work) {
        String text = sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        Set<String> entities = new LinkedHashSet<>();
        Matcher m = TABLE.matcher(text);
        while (m.find()) {
            entities.add(m.group(1).toLowerCase());
        }
        String url = "jdbc:h2:mem:kd" + DATABASES.incrementAndGet() + ";MODE=MSSQLServer";
        try (Connection conn = DriverManager.getConnection(url)) {
            Map<String, Map<String, String>> columnsByEntity = new LinkedHashMap<>();
            for (String entity : entities) {
                columnsByEntity.put(entity, createTable(conn, entity));
            }
            try (PreparedStatement stmt = conn.prepareStatement(text)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    stmt.setObject(i + 1, jdbcValue(params[i]));
                }
                work.run(conn, stmt);
            }
            if (!text.toLowerCase().startsWith("select")) {
                for (Map.Entry<String, Map<String, String>> e : columnsByEntity.entrySet()) {
                    writeBack(conn, e.getKey(), e.getValue());
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + text, e);
        }
    }

    private static Object jdbcValue(Object value) {
        value = Values.norm(value);
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value;
    }

    /** Creates t_entity with the entity's header fields; returns column -> field. */
    private static Map<String, String> createTable(Connection conn, String entity) throws SQLException {
        Set<String> refs = Metadata.refs(entity);
        Map<String, String> named = Metadata.columns(entity);
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (Metadata.fields(entity) != null) {
            fields.addAll(Metadata.fields(entity));
        }
        List<Map<String, Object>> records = EntityStore.all(entity);
        for (Map<String, Object> record : records) {
            for (Map.Entry<String, Object> e : record.entrySet()) {
                if (!(e.getValue() instanceof List)) {
                    fields.add(e.getKey().toLowerCase());
                }
            }
        }
        Map<String, String> columns = new LinkedHashMap<>();
        Map<String, String> types = new LinkedHashMap<>();
        for (String field : fields) {
            String column = named.containsKey(field) ? named.get(field)
                    : "F" + field.toUpperCase() + (refs.contains(field) ? "ID" : "");
            columns.put(column, field);
            types.put(column, sqlType(records, field));
        }
        StringBuilder ddl = new StringBuilder("create table t_" + entity + " (");
        int i = 0;
        for (Map.Entry<String, String> e : types.entrySet()) {
            ddl.append(i++ == 0 ? "" : ", ").append(e.getKey()).append(' ').append(e.getValue());
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(ddl.append(')').toString());
        }
        String insert = "insert into t_" + entity + " (" + String.join(",", columns.keySet()) + ") values ("
                + String.join(",", java.util.Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement stmt = conn.prepareStatement(insert)) {
            for (Map<String, Object> record : records) {
                int index = 1;
                for (String field : columns.values()) {
                    stmt.setObject(index++, jdbcValue(valueOf(record, field)));
                }
                stmt.executeUpdate();
            }
        }
        return columns;
    }

    private static Object valueOf(Map<String, Object> record, String field) {
        for (Map.Entry<String, Object> e : record.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static String sqlType(List<Map<String, Object>> records, String field) {
        String type = null;
        for (Map<String, Object> record : records) {
            Object value = Values.norm(valueOf(record, field));
            String one = value == null ? null
                    : value instanceof Long || value instanceof Integer || value instanceof Short ? "BIGINT"
                    : value instanceof Number ? "DECIMAL(38,10)"
                    : value instanceof Date ? "TIMESTAMP" : "VARCHAR";
            if (one == null) {
                continue;
            }
            if (type == null) {
                type = one;
            } else if (!type.equals(one)) {
                type = "VARCHAR";
            }
        }
        if (type == null) {
            return "id".equals(field) ? "BIGINT" : "VARCHAR";
        }
        return type;
    }

    /** Copies the table back into the store: changed values, and rows the SQL deleted. */
    private static void writeBack(Connection conn, String entity, Map<String, String> columns) throws SQLException {
        Set<Long> seen = new LinkedHashSet<>();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select * from t_" + entity)) {
            while (rs.next()) {
                Long pk = EntityStore.toLong(rs.getObject("FID"));
                seen.add(pk);
                Map<String, Object> old = EntityStore.get(entity, pk);
                if (old == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> record = (Map<String, Object>) EntityStore.copy(old);
                boolean changed = false;
                for (Map.Entry<String, String> e : columns.entrySet()) {
                    Object before = valueOf(record, e.getValue());
                    Object after = rs.getObject(e.getKey());
                    if (after instanceof Timestamp) {
                        after = new Date(((Timestamp) after).getTime());
                    }
                    if (after instanceof BigDecimal && before instanceof BigDecimal) {
                        after = ((BigDecimal) after).compareTo((BigDecimal) before) == 0 ? before : after;
                    }
                    if (!Values.same(before, after) || (before == null) != (after == null)) {
                        record.put(e.getValue(), before instanceof Long && after instanceof Number
                                ? Long.valueOf(((Number) after).longValue()) : after);
                        changed = true;
                    }
                }
                if (changed) {
                    EntityStore.put(entity, pk, record);
                }
            }
        }
        for (Map<String, Object> record : EntityStore.all(entity)) {
            Long pk = EntityStore.toLong(record.get("id"));
            if (!seen.contains(pk)) {
                EntityStore.remove(entity, pk);
            }
        }
    }
}
