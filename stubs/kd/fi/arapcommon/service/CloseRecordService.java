// AR/AP library replacement: period close records, kept as ar_closerecord (ap_closerecord) records of an org.
package kd.fi.arapcommon.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class CloseRecordService {
    private final boolean isAp;

    public CloseRecordService(boolean isAp) {
        this.isAp = isAp;
    }

    public void deleteCloseRecordByAntiInit(long orgId) {
        DeleteServiceHelper.delete(isAp ? "ap_closerecord" : "ar_closerecord", new QFilter[] {new QFilter("org", "=", orgId)});
    }
}
