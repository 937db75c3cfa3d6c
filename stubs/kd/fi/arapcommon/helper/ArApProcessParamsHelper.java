// AR/AP library replacement: builds the parameters other apps' write-backs take.
package kd.fi.arapcommon.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApProcessParamsHelper {
    /** One parameter map per revenue-confirmation entry that comes from a core (sales) bill. */
    public static void processRevcfmToSmParams(List<Map<String, Object>> params, DynamicObject[] revcfmBills, boolean isAudit) {
        for (DynamicObject bill : revcfmBills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                if (entry.getLong("e_corebillid") == 0L) {
                    continue;
                }
                Map<String, Object> param = new HashMap<>();
                param.put("billid", bill.getPkValue());
                param.put("entryid", entry.getPkValue());
                param.put("corebilltype", entry.getString("e_corebilltype"));
                param.put("corebillid", entry.getLong("e_corebillid"));
                param.put("corebillentryid", entry.getLong("e_corebillentryid"));
                param.put("confirmqty", entry.getBigDecimal("e_confirmqty"));
                param.put("confirmamt", entry.getBigDecimal("e_confirmamt"));
                param.put("isaudit", isAudit);
                params.add(param);
            }
        }
    }
}
