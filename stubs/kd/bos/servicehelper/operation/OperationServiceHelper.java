// Platform stand-in: runs an operation's generic platform effect (no other app's plug-ins):
// save/nocontrolsave give a bill without a number one from its code rule and persist; submit/noprotocolsubmit
// set billstatus B; audit sets C, auditor and auditdate; delete/stddel/nocheckdel remove (with the links into
// them); any other key persists the records as given.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Links;
import kd.bos.stub.Records;

public class OperationServiceHelper {
    /**
     * The option argument is ignored in this stub, unlike the platform, whose operations read
     * settings passed in the OperateOption.
     */
    public static OperationResult executeOperate(String key, String entity, Object[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> records = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object obj : objs) {
            if (obj instanceof DynamicObject) {
                records.add((DynamicObject) obj);
            } else {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(obj, entity);
                if (loaded == null) {
                    missing.add(obj);
                } else {
                    records.add(loaded);
                }
            }
        }
        if (!missing.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("Records not found in " + entity + ": " + missing);
            return result;
        }
        for (DynamicObject record : records) {
            switch (key) {
                case "delete":
                case "stddel":
                case "nocheckdel":
                    EntityStore.remove(entity, record.getPkValue());
                    Links.removeTarget(entity, record.getPkValue());
                    break;
                case "submit":
                case "noprotocolsubmit":
                    record.set("billstatus", "B");
                    Records.save(record);
                    break;
                case "save":
                case "nocontrolsave":
                    if (record.getDataEntityType().getProperties().containsKey("billno") && record.getString("billno").isEmpty()) {
                        record.set("billno", CodeRuleServiceHelper.getNumber(entity, record, record.getString("org.id")));
                    }
                    Records.save(record);
                    break;
                case "audit":
                    record.set("billstatus", "C");
                    record.set("auditor", RequestContext.get().getCurrUserId());
                    record.set("auditdate", new Date());
                    Records.save(record);
                    break;
                default:
                    Records.save(record);
            }
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }
}
