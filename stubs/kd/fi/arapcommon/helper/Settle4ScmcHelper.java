// AR/AP library replacement: write-backs to the supply-chain app; the stand-in for that app records
// what it is given as scmc_revcfm_writeback records (one per parameter map).
package kd.fi.arapcommon.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Settle4ScmcHelper {
    public static void disposeArRevcfmToSalOrder(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("scmc_revcfm_writeback");
            for (Map.Entry<String, Object> e : param.entrySet()) {
                record.set(e.getKey(), e.getValue());
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
    }
}
