// AR/AP library replacement: the journal of bills, kept as ar_journal records (sourcebillid).
package kd.fi.arapcommon.journal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

public class JournalService {
    public void deleteJournals(DynamicObject[] bills) {
        DeleteServiceHelper.delete("ar_journal", new QFilter[] {new QFilter("sourcebillid", "in", ArApHelper.getPks(bills))});
    }
}
