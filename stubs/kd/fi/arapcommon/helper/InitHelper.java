// AR/AP library replacement: an org's initialisation settings, read from its init record.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InitHelper {
    private final DynamicObject init;

    public InitHelper(long orgId, String initEntity) {
        init = BusinessDataServiceHelper.loadSingle(initEntity, null, new QFilter[] {new QFilter("org", "=", orgId)});
    }

    public DynamicObject getPeriodType() {
        return init == null ? null : init.getDynamicObject("periodtype");
    }

    public DynamicObject getStartPeriod() {
        return init == null ? null : init.getDynamicObject("startperiod");
    }
}
