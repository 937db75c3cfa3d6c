// AR/AP library replacement: filters for data split across databases (XDB); the stand-in keeps all
// data in one store, so no extra filter is needed.
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

public class ArApXDBHelper {
    public static QFilter getVerifyRecordXDBFilter(String entity, Object[] billIds, boolean flag) {
        return null;
    }
}
