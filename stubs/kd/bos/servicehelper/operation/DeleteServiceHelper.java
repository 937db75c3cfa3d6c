// Platform stand-in: deletes records from the store without any check.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.EntityStore;
import kd.bos.stub.RecordQuery;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Map<String, Object> record : RecordQuery.records(entity, filters, null)) {
            EntityStore.remove(entity, record.get("id"));
            count++;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.remove(type.getName(), pk);
        }
    }
}
