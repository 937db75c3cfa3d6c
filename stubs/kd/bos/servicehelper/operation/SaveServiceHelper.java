// Platform stand-in: persists records in the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Records;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Records.save(obj);
        }
        return objs;
    }

    public static Object[] update(DynamicObject[] objs) {
        return save(objs);
    }
}
