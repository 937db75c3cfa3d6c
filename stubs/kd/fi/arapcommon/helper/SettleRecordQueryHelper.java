// AR/AP library replacement: which bills settlement records name, on the main side (billentity,
// mainbillid) or on the associated side (entry.e_billentity, entry.billid).
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SettleRecordQueryHelper {
    public static List<Long> getBillIdsHadSettlesByMain(String recordEntity, String billEntity, Object[] billIds) {
        return billIds(recordEntity, "billentity", "mainbillid", billEntity, billIds);
    }

    public static List<Long> getBillIdsHadSettlesByAsst(String recordEntity, String billEntity, Object[] billIds) {
        return billIds(recordEntity, "entry.e_billentity", "entry.billid", billEntity, billIds);
    }

    private static List<Long> billIds(String recordEntity, String entityField, String idField, String billEntity, Object[] billIds) {
        QFilter filter = new QFilter(entityField, "=", billEntity).and(new QFilter(idField, "in", billIds));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(recordEntity, idField, new QFilter[] {filter})) {
            ids.add(row.getLong(idField));
        }
        return new ArrayList<>(ids);
    }
}
