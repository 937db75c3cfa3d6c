// AR/AP library replacement: the batch size of initialisation work, a setting the host may change.
package kd.fi.arapcommon.init;

public class InitServiceHelper {
    private static int initBatchHandleCount = 1000;

    public static int getInitBatchHandleCount() {
        return initBatchHandleCount;
    }

    public static void setInitBatchHandleCount(int count) {
        initBatchHandleCount = count;
    }
}
