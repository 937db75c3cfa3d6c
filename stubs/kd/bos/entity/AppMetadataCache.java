// Platform stand-in: application info; the host records app names as bos_devportal_bizapp (number, name).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "number, name",
                new QFilter[] {new QFilter("number", "=", appId)});
        return new AppInfo(appId, app == null ? appId : app.getString("name"));
    }

    public static class AppInfo {
        private final String id;
        private final LocaleString name;

        AppInfo(String id, String name) {
            this.id = id;
            this.name = new LocaleString(name);
        }

        public String getId() {
            return id;
        }

        public LocaleString getName() {
            return name;
        }
    }
}
