// Platform stand-in: an entity record (or entry row) with fields by name and by dotted path through
// references; an unset field reads as its neutral value, an entry as an attached empty collection.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Records;
import kd.bos.stub.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<Object[]> pendingLinks = new ArrayList<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as held, for the stand-in's own store code. */
    public Map<String, Object> rawValues() {
        return values;
    }

    /** Links (source entity, bill id, entry ids by target row) written when this record is saved. */
    public List<Object[]> pendingLinks() {
        return pendingLinks;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public void set(String name, Object value) {
        values.put(key(name), value);
    }

    private String key(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return name;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object value = get(head);
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).get(rest);
            }
            if (value == null || value instanceof DynamicObjectCollection) {
                return null;
            }
            if ("id".equalsIgnoreCase(rest)) {
                return value;
            }
            DynamicObject referenced = getDynamicObject(head);
            return referenced == null ? null : referenced.get(rest);
        }
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        // Unknown fields read as null in this stub; the platform's DynamicObject throws for a
        // property its type lacks.
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? "" : Values.toStr(value);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof DynamicObjectCollection) {
            return null;
        }
        Long pk = EntityStore.toLong(value);
        if (pk == null || pk == 0L) {
            return null;
        }
        DynamicObject referenced = Records.loadByPk(pk);
        if (!name.contains(".")) {
            values.put(key(name), referenced);
        }
        return referenced;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object value = values.get(k);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(name));
        rows.setAttachedEmpty(true);
        values.put(k, rows);
        return rows;
    }
}
