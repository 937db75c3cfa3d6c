package kd.fi.ar.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * AR parameters of an org, as recorded in bos_app_param (org, app "ar", key, value).
 */
public class SystemParameterHelper {

    private static final String APP = "ar";

    /**
     * @return the org's value of the parameter; false when the org has not set it
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        QFilter filter = new QFilter("org", "=", orgId).and("app", "=", APP).and("key", "=", key);
        for (DynamicObject param : QueryServiceHelper.query("bos_app_param", "value", new QFilter[] {filter})) {
            return param.getBoolean("value");
        }
        return false;
    }
}
