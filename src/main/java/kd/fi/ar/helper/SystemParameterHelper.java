package kd.fi.ar.helper;

import java.util.Collections;

/**
 * AR parameters of an org, read through the AR/AP library's parameter lookup.
 */
public class SystemParameterHelper {

    /**
     * @return the org's value of the parameter; false when the org has not set it
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        return Boolean.TRUE.equals(kd.fi.arapcommon.helper.SystemParameterHelper
                .batchGetAppParameter(Boolean.TRUE, Collections.singletonList(orgId), key).get(orgId));
    }
}
