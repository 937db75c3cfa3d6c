// AR/AP library replacement: an in-process lock table keyed by entity, operation and id.
package kd.fi.arapcommon.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;

public class MutexLockHelper {
    private static final Set<String> HELD = new HashSet<>();

    private static String key(String entity, Object id, String opKey) {
        return entity + "|" + opKey + "|" + id;
    }

    /** Takes the locks of all ids, or none: throws KDBizException(message) when one is held. */
    public static synchronized boolean requireMutex(String entity, Set<Long> ids, String opKey, String message) {
        for (Long id : ids) {
            if (HELD.contains(key(entity, id, opKey))) {
                throw new KDBizException(message);
            }
        }
        for (Long id : ids) {
            HELD.add(key(entity, id, opKey));
        }
        return true;
    }

    public static synchronized void batchRelease(String entity, Set<Long> ids, String opKey) {
        if (ids == null) {
            return;
        }
        for (Long id : ids) {
            HELD.remove(key(entity, id, opKey));
        }
    }

    public static synchronized boolean isLocked(String entity, Long id, String opKey) {
        return HELD.contains(key(entity, id, opKey));
    }
}
