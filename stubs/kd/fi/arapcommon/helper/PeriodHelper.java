// AR/AP library replacement: period order by year, then number.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class PeriodHelper {
    /** Whether period is later than other. */
    public static boolean after(DynamicObject period, DynamicObject other) {
        if (period == null || other == null) {
            return false;
        }
        int year = Integer.compare(period.getInt("periodyear"), other.getInt("periodyear"));
        return year > 0 || year == 0 && period.getInt("periodnumber") > other.getInt("periodnumber");
    }
}
