// AR/AP library replacement: app parameters per org, read from the records (entity bos_app_param:
// org, app, key, value) the host keeps; the app is the key's prefix ("ar_026" belongs to "ar").
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParameterHelper {

    /** org id -> the value recorded for that org; orgs with no record are absent. */
    public static Map<Long, Object> batchGetAppParameter(Boolean fromCache, List<Long> orgIds, String key) {
        String app = key.substring(0, Math.max(key.indexOf('_'), 0));
        Map<Long, Object> values = new HashMap<>();
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("app", "=", app),
                new QFilter("key", "=", key)};
        for (DynamicObject param : QueryServiceHelper.query("bos_app_param", "org,value", filters)) {
            values.put(param.getLong("org"), param.get("value"));
        }
        return values;
    }
}
