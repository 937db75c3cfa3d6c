// Platform stand-in: calls to other apps' services. No other app runs here and nothing registers a
// service, so every call returns null.
package kd.bos.servicehelper;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return null;
    }
}
