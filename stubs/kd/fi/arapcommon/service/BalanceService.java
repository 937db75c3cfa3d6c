// AR/AP library replacement: an app's balances, kept as <app>_balance records of an org.
package kd.fi.arapcommon.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class BalanceService {
    private final String app;

    public BalanceService(String app) {
        this.app = app;
    }

    public void deleteBalanceByInit(long orgId) {
        DeleteServiceHelper.delete(app + "_balance", new QFilter[] {new QFilter("org", "=", orgId)});
    }
}
