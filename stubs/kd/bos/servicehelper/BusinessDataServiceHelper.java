// Platform stand-in: loads whole records (or the fields a selector names) from the store as copies.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Records;
import kd.bos.stub.RecordQuery;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Records.type(entity));
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters) {
        return load(entity, selector, filters, null);
    }

    public static DynamicObject[] load(String entity, String selector, QFilter[] filters, String orderBy) {
        return Records.load(entity, RecordQuery.loadFields(entity, selector), filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Records.load(type.getName(), Records.fieldsOf(type), new QFilter[] {new QFilter("id", "in", pks)}, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objs = Records.load(entity, null, new QFilter[] {new QFilter("id", "=", pk)}, null);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingle(String entity, String selector, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selector, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * This stub keeps no cache, so every FromCache method here reads the store afresh, unlike the
     * platform, whose FromCache loads can be answered from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selector) {
        return loadSingle(entity, selector, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selector, QFilter[] filters) {
        return loadSingle(entity, selector, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters) {
        return byPk(load(entity, selector, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selector, QFilter[] filters, String orderBy) {
        return byPk(load(entity, selector, filters, orderBy));
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
