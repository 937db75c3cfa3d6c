// Platform stand-in: links between bills (BOTP), kept in the store as records of entity "botp_link":
// sbillentity, sbillid, sentryid -> tbillentity, tbillid, tentryid.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Links {
    public static final String ENTITY = "botp_link";

    private Links() {
    }

    public static void add(String srcEntity, Object srcBill, Object srcEntry, String tgtEntity, Object tgtBill, Object tgtEntry) {
        Map<String, Object> link = new LinkedHashMap<>();
        long pk = EntityStore.newId();
        link.put("id", pk);
        link.put("sbillentity", srcEntity);
        link.put("sbillid", EntityStore.toLong(srcBill));
        link.put("sentryid", EntityStore.toLong(srcEntry));
        link.put("tbillentity", tgtEntity);
        link.put("tbillid", EntityStore.toLong(tgtBill));
        link.put("tentryid", EntityStore.toLong(tgtEntry));
        EntityStore.put(ENTITY, pk, link);
    }

    /** Writes the links a pushed record carries, now that it and its rows have their pks. */
    public static void savePending(DynamicObject target) {
        for (Object[] pending : target.pendingLinks()) {
            DynamicObject row = (DynamicObject) pending[3];
            if (row != null && EntityStore.toLong(row.getPkValue()) == 0L) {
                continue; // a row dropped from the record before it was saved
            }
            add((String) pending[0], pending[1], pending[2], target.getDataEntityType().getName(),
                    target.getPkValue(), row == null ? null : row.getPkValue());
        }
        target.pendingLinks().clear();
    }

    /** Drops the links into a bill, as the platform does when the bill is deleted. */
    public static void removeTarget(String tgtEntity, Object tgtBill) {
        for (Map<String, Object> link : all()) {
            if (tgtEntity.equals(link.get("tbillentity")) && EntityStore.toLong(tgtBill).equals(link.get("tbillid"))) {
                EntityStore.remove(ENTITY, link.get("id"));
            }
        }
    }

    public static List<Map<String, Object>> all() {
        return new ArrayList<>(EntityStore.all(ENTITY));
    }
}
