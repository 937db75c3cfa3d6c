// AR/AP library replacement: select strings for the adjust-exchange and accrual queries.
package kd.fi.arapcommon.service.adjustexch;

import java.util.List;

public class AdjustExchHelper {
    /** The fields joined with commas, unaliased, so rows are read back by the names given. */
    public static String generateSelector(List<String> fields) {
        return String.join(",", fields);
    }
}
