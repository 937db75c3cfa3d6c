// AR/AP library replacement: refreshes the library's validity marks of bills' business relations,
// which the stand-in does not keep; nothing to do here.
package kd.fi.arapcommon.service.helper;

public class ValidOperationServiceHelper {
    public static void valid(String entity, Object[] billIds) {
    }
}
