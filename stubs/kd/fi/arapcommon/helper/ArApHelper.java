// AR/AP library replacement: small helpers over bills.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApHelper {
    /** The most entry rows one push takes; the stand-in's setting. */
    private static final String MAX_PUSH_ROWS = "100";

    public static List<Long> getPks(DynamicObject[] bills) {
        List<Long> pks = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            pks.add((Long) bill.getPkValue());
        }
        return pks;
    }

    public static String getMaxPushRows() {
        return MAX_PUSH_ROWS;
    }
}
