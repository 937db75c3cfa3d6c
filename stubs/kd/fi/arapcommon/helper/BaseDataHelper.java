// AR/AP library replacement: permission checks against the grants the host records as perm_grant
// (user, org, app, entity, permitem); no grant by default.
package kd.fi.arapcommon.helper;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataHelper {
    public static boolean checkCurrentUserPermission(long orgId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("org", "=", orgId).and("app", "=", appId).and("entity", "=", entity).and("permitem", "=", permItem);
        return QueryServiceHelper.exists("perm_grant", new QFilter[] {filter});
    }
}
