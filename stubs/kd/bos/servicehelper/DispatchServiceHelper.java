// Platform stand-in: calls to other apps' services; calls what the host registered under that name,
// else does nothing.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class DispatchServiceHelper {
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();

    /** The host's registration; null removes it. */
    public static synchronized void register(String cloudId, String appId, String serviceName, String methodName, Function<Object[], Object> service) {
        String key = cloudId + "/" + appId + "/" + serviceName + "/" + methodName;
        if (service == null) {
            SERVICES.remove(key);
        } else {
            SERVICES.put(key, service);
        }
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> service;
        synchronized (DispatchServiceHelper.class) {
            service = SERVICES.get(cloudId + "/" + appId + "/" + serviceName + "/" + methodName);
        }
        return service == null ? null : service.apply(params);
    }
}
