// AR/AP library replacement: emptiness checks (null, "", empty collection, map, array or data set).
package kd.fi.arapcommon.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.ObjectUtils;

public class EmptyUtils {
    public static boolean isEmpty(Object value) {
        if (value instanceof DataSet) {
            return ((DataSet) value).isEmpty();
        }
        return ObjectUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
