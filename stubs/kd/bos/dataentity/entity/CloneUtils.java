// Platform stand-in: copies a record or entry row, with its entry rows; the copy's pks are cleared
// when clearPk is set.
package kd.bos.dataentity.entity;

import java.util.Map;

import kd.bos.stub.EntityStore;

public class CloneUtils {
    private final boolean clearPk;

    /**
     * onlyDbProperty is ignored in this stub, whereas the platform's CloneUtils then copies only
     * database-stored properties.
     */
    public CloneUtils(boolean onlyDbProperty, boolean clearPk) {
        this.clearPk = clearPk;
    }

    public Object clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.rawValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(row));
                }
            } else if (clearPk && "id".equals(e.getKey())) {
                continue;
            } else {
                copy.set(e.getKey(), value instanceof DynamicObject ? value : EntityStore.copy(value));
            }
        }
        return copy;
    }
}
