// AR/AP library replacement: operation log; one "bos_operatelog" record per bill in the store.
package kd.fi.arapcommon.service.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpLogServiceHelper {
    public static void addLog(String opName, Map<String, Object> param, DynamicObject[] bills, boolean isSuccess) {
        log(opName, param, bills, isSuccess);
    }

    public static void addLog(String opName, List<Map<String, Object>> param, DynamicObject[] bills, boolean isSuccess) {
        log(opName, param, bills, isSuccess);
    }

    private static void log(String opName, Object param, DynamicObject[] bills, boolean isSuccess) {
        DynamicObject[] logs = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operatelog");
            log.set("opname", opName);
            log.set("billentity", bills[i].getDataEntityType().getName());
            log.set("billid", bills[i].getPkValue());
            log.set("param", String.valueOf(param));
            log.set("issuccess", isSuccess);
            log.set("createtime", new Date());
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
