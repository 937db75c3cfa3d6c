// AR/AP library replacement: database routes.
package kd.fi.arapcommon.consts;

import kd.bos.db.DBRoute;

public class DBRouteConst {
    public static final DBRoute AR = new DBRoute("ar");
}
