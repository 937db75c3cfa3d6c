// Platform stand-in for the voucher app's bill write-back: records each bill's write-back as an
// ai_billwriteback record (entity, operation, billid, type).
package kd.bos.ext.fi.ai;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DapBuildVoucherCommonUtil {
    public enum executeType {
        DELETEWRITE
    }

    public static Boolean executeWriteBillDBOperation(String entity, String operation, List<Long> billIds, executeType type) {
        for (Long billId : billIds) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ai_billwriteback");
            record.set("entity", entity);
            record.set("operation", operation);
            record.set("billid", billId);
            record.set("type", type.name());
            SaveServiceHelper.save(new DynamicObject[] {record});
        }
        return Boolean.TRUE;
    }
}
