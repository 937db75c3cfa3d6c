// Platform stand-in: the query engine over the store. Paths run through header, entry and reference
// fields; a query gives one row per row of the entry its select (else its filters) runs through.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public final class RecordQuery {
    private RecordQuery() {
    }

    /** One select item: the path as written and the key its value is read back by. */
    public static final class Item {
        public final String path;
        public final String key;

        Item(String path, String key) {
            this.path = path;
            this.key = key;
        }
    }

    public static List<Item> parseSelect(String selector) {
        List<Item> items = new ArrayList<>();
        if (selector == null) {
            return items;
        }
        for (String part : selector.split(",")) {
            String text = part.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] words = text.split("\\s+");
            String path = words[0];
            String key = words.length > 1 ? words[words.length - 1] : path;
            items.add(new Item(path, key));
        }
        return items;
    }

    public static boolean isEntry(String entity, String name) {
        if (Metadata.entries(entity).contains(name.toLowerCase())) {
            return true;
        }
        for (Map<String, Object> record : EntityStore.all(entity)) {
            if (record.get(name) instanceof List) {
                return true;
            }
        }
        return false;
    }

    /** Candidate values of a path; rowEntry/row fix the entry row the row-producing entry stands at. */
    @SuppressWarnings("unchecked")
    public static List<Object> resolve(Map<String, Object> record, String rowEntry, Map<String, Object> row, String path) {
        String[] segs = path.trim().split("\\.");
        List<Object> out = new ArrayList<>();
        if (rowEntry != null && segs[0].equalsIgnoreCase(rowEntry)) {
            if (row == null) {
                out.add(null);
                return out;
            }
            if (segs.length == 1) {
                out.add(row.get("id"));
                return out;
            }
            walk(row, segs, 1, out);
            return out;
        }
        walk(record, segs, 0, out);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void walk(Map<String, Object> current, String[] segs, int i, List<Object> out) {
        Object value = get(current, segs[i]);
        if (i == segs.length - 1) {
            if (value instanceof List) {
                for (Map<String, Object> row : (List<Map<String, Object>>) value) {
                    out.add(row.get("id"));
                }
                if (((List<?>) value).isEmpty()) {
                    out.add(null);
                }
            } else {
                out.add(value);
            }
            return;
        }
        if (value instanceof List) {
            List<Map<String, Object>> rows = (List<Map<String, Object>>) value;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (Map<String, Object> row : rows) {
                walk(row, segs, i + 1, out);
            }
            return;
        }
        if (value == null) {
            out.add(null);
            return;
        }
        if (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1])) {
            out.add(value);
            return;
        }
        Map<String, Object> referenced = EntityStore.findByPk(value);
        if (referenced == null) {
            out.add(null);
            return;
        }
        walk(referenced, segs, i + 1, out);
    }

    private static Object get(Map<String, Object> map, String name) {
        if (map.containsKey(name)) {
            return map.get(name);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean matches(Map<String, Object> record, String rowEntry, Map<String, Object> row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> resolve(record, rowEntry, row, path))) {
                return false;
            }
        }
        return true;
    }

    /** Records that have some entry row (per condition) matching all filters, in store or given order. */
    public static List<Map<String, Object>> records(String entity, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : EntityStore.all(entity)) {
            if (matches(record, null, null, filters)) {
                result.add(record);
            }
        }
        sort(result, orderBy, (rec, path) -> first(resolve(rec, null, null, path)));
        return result;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** Flat rows keyed by alias or path as written, one per row of the row-producing entry. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> rows(String entity, String selector, QFilter[] filters, String orderBy) {
        List<Item> items = parseSelect(selector);
        String rowEntry = null;
        List<String> paths = new ArrayList<>();
        for (Item item : items) {
            paths.add(item.path);
        }
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (path.contains(".") && isEntry(entity, head)) {
                rowEntry = head;
                break;
            }
        }
        if (rowEntry == null && filters != null) {
            for (QFilter filter : filters) {
                if (filter == null || rowEntry != null) {
                    continue;
                }
                for (String path : filter.paths()) {
                    String head = path.split("\\.")[0];
                    if (path.contains(".") && isEntry(entity, head)) {
                        rowEntry = head;
                        break;
                    }
                }
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> record : EntityStore.all(entity)) {
            List<Map<String, Object>> entryRows = new ArrayList<>();
            if (rowEntry != null && get(record, rowEntry) instanceof List) {
                entryRows.addAll((List<Map<String, Object>>) get(record, rowEntry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (Map<String, Object> row : entryRows) {
                if (!matches(record, rowEntry, row, filters)) {
                    continue;
                }
                Map<String, Object> flat = new LinkedHashMap<>();
                for (Item item : items) {
                    flat.put(item.key, EntityStore.copy(first(resolve(record, rowEntry, row, item.path))));
                }
                flat.put("\u0000record", record);
                flat.put("\u0000row", row);
                out.add(flat);
                if (rowEntry == null) {
                    break;
                }
            }
        }
        final String entry = rowEntry;
        sort(out, orderBy, (flat, path) -> flat.containsKey(path) ? flat.get(path)
                : first(resolve((Map<String, Object>) flat.get("\u0000record"), entry, (Map<String, Object>) flat.get("\u0000row"), path)));
        for (Map<String, Object> flat : out) {
            flat.remove("\u0000record");
            flat.remove("\u0000row");
        }
        return out;
    }

    public interface Reader {
        Object read(Map<String, Object> target, String path);
    }

    /** Sorts by "a desc, b" (unset values first, ascending unless desc). */
    public static void sort(List<Map<String, Object>> list, String orderBy, Reader reader) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Map<String, Object>> one = (a, b) -> Values.order(reader.read(a, path), reader.read(b, path));
            if (desc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null) {
            Collections.sort(list, comparator);
        }
    }

    /** The entry whose stored rows hold this field named alone (field names are unique in an entity), else null. */
    @SuppressWarnings("unchecked")
    private static String entryHolding(String entity, String field) {
        for (Map<String, Object> record : EntityStore.all(entity)) {
            if (record.containsKey(field)) {
                return null;
            }
            for (Map.Entry<String, Object> e : record.entrySet()) {
                if (e.getValue() instanceof List) {
                    for (Map<String, Object> row : (List<Map<String, Object>>) e.getValue()) {
                        if (row.containsKey(field)) {
                            return e.getKey();
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Header fields and entry fields a load selector names; null means everything. */
    public static Map<String, Set<String>> loadFields(String entity, String selector) {
        if (selector == null || selector.trim().isEmpty() || selector.trim().equals("*")) {
            return null;
        }
        Map<String, Set<String>> fields = new LinkedHashMap<>();
        fields.put("", new LinkedHashSet<>(Collections.singleton("id")));
        for (Item item : parseSelect(selector)) {
            String[] segs = item.path.split("\\.");
            String holder = segs.length == 1 ? entryHolding(entity, segs[0]) : null;
            if (segs.length > 1 && isEntry(entity, segs[0])) {
                fields.computeIfAbsent(segs[0], k -> new LinkedHashSet<>()).add(segs[1]);
            } else if (holder != null) {
                fields.computeIfAbsent(holder, k -> new LinkedHashSet<>()).add(segs[0]);
            } else {
                fields.get("").add(segs[0]);
            }
        }
        return fields;
    }
}
