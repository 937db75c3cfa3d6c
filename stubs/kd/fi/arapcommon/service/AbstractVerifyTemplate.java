// AR/AP library replacement: the common verification template; unVerify undoes verify records
// (ar_verifyrecord: billid, entry.e_billid) on the store's data.
package kd.fi.arapcommon.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.EntityStore;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;

public abstract class AbstractVerifyTemplate {
    private static final String RECORD = "ar_verifyrecord";

    /** Deletes the records; a bill left without any verify record becomes unverified. */
    public void unVerify(DynamicObject[] verifyRecords) {
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject record : verifyRecords) {
            pks.add(record.getPkValue());
        }
        Set<Long> billIds = new LinkedHashSet<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD, "billid,entry.e_billid", new QFilter[] {new QFilter("id", "in", pks)})) {
            billIds.add(record.getLong("billid"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                billIds.add(row.getLong("e_billid"));
            }
        }
        DeleteServiceHelper.delete(RECORD, new QFilter[] {new QFilter("id", "in", pks)});
        for (Long billId : billIds) {
            String entity = EntityStore.entityOf(billId);
            QFilter used = new QFilter("billid", "=", billId).or(new QFilter("entry.e_billid", "=", billId));
            if (entity == null || QueryServiceHelper.exists(RECORD, new QFilter[] {used})) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(entity, "verifystatus", new QFilter[] {new QFilter("id", "=", billId)});
            bill.set("verifystatus", ARVerifyStatusEnum.UNVERIFY.getValue());
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }
}
