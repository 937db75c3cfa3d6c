// Platform stand-in: turns records into DynamicObjects and back, saves and loads them.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Records {
    private Records() {
    }

    public static DynamicObjectType type(String entity) {
        return new DynamicObjectType(entity);
    }

    /** The whole record with this pk from whichever entity holds it; an id-only object when none does. */
    public static DynamicObject loadByPk(Object pk) {
        String entity = EntityStore.entityOf(pk);
        if (entity == null) {
            DynamicObject stub = new DynamicObject(null);
            stub.set("id", EntityStore.toLong(pk));
            return stub;
        }
        return toObject(entity, EntityStore.get(entity, pk), null);
    }

    /** A copy of a stored record holding the fields asked for (header "" and per entry; null = all). */
    @SuppressWarnings("unchecked")
    public static DynamicObject toObject(String entity, Map<String, Object> record, Map<String, Set<String>> fields) {
        DynamicObjectType type = type(entity);
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : record.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            if (value instanceof List) {
                if (fields != null && !fields.containsKey(name)) {
                    continue;
                }
                Set<String> rowFields = fields == null ? null : fields.get(name);
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                rows.setAttachedEmpty(false);
                for (Map<String, Object> stored : (List<Map<String, Object>>) value) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    for (Map.Entry<String, Object> re : stored.entrySet()) {
                        if (rowFields == null || rowFields.contains(re.getKey()) || "id".equals(re.getKey())
                                || "seq".equals(re.getKey())) {
                            row.set(re.getKey(), EntityStore.copy(re.getValue()));
                        }
                    }
                    rows.add(row);
                }
            } else if (fields == null || fields.get("").contains(name) || "id".equals(name)) {
                obj.set(name, EntityStore.copy(value));
            }
        }
        if (fields != null) {
            for (String entry : fields.keySet()) {
                if (!entry.isEmpty()) {
                    obj.getDynamicObjectCollection(entry).setAttachedEmpty(false);
                }
            }
        }
        return obj;
    }

    public static DynamicObject[] load(String entity, Map<String, Set<String>> fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : RecordQuery.records(entity, filters, orderBy)) {
            result.add(toObject(entity, record, fields));
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** The fields a restricted type loads, in load form; null for an unrestricted type. */
    public static Map<String, Set<String>> fieldsOf(DynamicObjectType type) {
        if (type.getOnlyFields() == null) {
            return null;
        }
        return RecordQuery.loadFields(type.getName(), String.join(",", type.getOnlyFields()));
    }

    /** Persists a record: new records and rows get a pk; a partly loaded record keeps its other fields. */
    public static void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        Long pk = EntityStore.keyOf(obj.getPkValue());
        if (pk == null || pk == 0L) {
            pk = EntityStore.newId();
            obj.set("id", pk);
        }
        Map<String, Object> old = EntityStore.get(entity, pk);
        @SuppressWarnings("unchecked")
        Map<String, Object> record = old == null ? new LinkedHashMap<>() : (Map<String, Object>) EntityStore.copy(old);
        merge(record, obj);
        EntityStore.put(entity, pk, record);
        Links.savePending(obj);
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> record, DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isAttachedEmpty()
                    && ((DynamicObjectCollection) value).isEmpty()) {
                continue; // an entry the record never loaded keeps its stored rows
            }
            if (value instanceof DynamicObjectCollection) {
                Map<Long, Map<String, Object>> oldRows = new LinkedHashMap<>();
                Object oldValue = record.get(e.getKey());
                if (oldValue instanceof List) {
                    for (Map<String, Object> row : (List<Map<String, Object>>) oldValue) {
                        oldRows.put(EntityStore.toLong(row.get("id")), row);
                    }
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    seq++;
                    Long rowPk = EntityStore.toLong(row.getPkValue());
                    if (rowPk == null || rowPk == 0L) {
                        rowPk = EntityStore.newId();
                        row.set("id", rowPk);
                    }
                    if (!row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    Map<String, Object> stored = oldRows.containsKey(rowPk) ? oldRows.get(rowPk) : new LinkedHashMap<>();
                    merge(stored, row);
                    rows.add(stored);
                }
                record.put(e.getKey(), rows);
            } else {
                record.put(e.getKey(), storedValue(value));
            }
        }
    }

    private static Object storedValue(Object value) {
        if (value instanceof DynamicObject) {
            Object given = ((DynamicObject) value).getPkValue();
            Long pk = EntityStore.toLong(given);
            // a text pk is kept as the referenced record holds it
            return pk == null || pk == 0L ? null : given instanceof String && !given.equals(pk.toString()) ? given : pk;
        }
        if (value instanceof Date || value instanceof Collection || value instanceof Map) {
            return EntityStore.copy(value);
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }
}
