// AR/AP library replacement: alarms a user about a failed asynchronous step; the message is kept as
// a "msg_message" record in the store.
package kd.fi.arapcommon.tx;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AsyncTxAlarmer {
    public static void sendMessage(AsyncTx tx, Long userId) {
        DynamicObject msg = BusinessDataServiceHelper.newDynamicObject("msg_message");
        msg.set("receiver", userId);
        msg.set("group", tx.getGroup());
        msg.set("action", tx.getAction());
        msg.set("xid", tx.getXid());
        msg.set("content", tx.getErrorMessage());
        msg.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {msg});
    }
}
