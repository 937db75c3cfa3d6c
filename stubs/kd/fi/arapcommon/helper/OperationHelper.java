// AR/AP library replacement: turns a failed operation result into an exception.
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

public class OperationHelper {
    public static void assertResult(OperationResult result) {
        if (result == null || !result.isSuccess()) {
            throw new KDBizException(result == null ? "operation failed" : result.getMessage());
        }
    }
}
