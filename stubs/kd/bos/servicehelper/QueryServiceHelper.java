// Platform stand-in: flat queries over the store (rows keyed by alias, else by the path as written).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.ListDataSet;
import kd.bos.stub.RecordQuery;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters) {
        return query(entity, selector, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selector, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Map<String, Object> row : RecordQuery.rows(entity, selector, filters, orderBy)) {
            // Rows built here have a null type, unlike the platform's query, whose rows carry a
            // type built from the selected fields.
            DynamicObject obj = new DynamicObject(null);
            obj.rawValues().putAll(row);
            rows.add(obj);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selector, QFilter[] filters, String orderBy) {
        return new ListDataSet(RecordQuery.rows(entity, selector, filters, orderBy));
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !RecordQuery.records(entity, filters, null).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> record : RecordQuery.records(entity, filters, orderBy)) {
            if (top >= 0 && pks.size() >= top) {
                break;
            }
            pks.add(record.get("id"));
        }
        return pks;
    }
}
