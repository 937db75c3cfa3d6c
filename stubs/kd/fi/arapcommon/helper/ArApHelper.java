// AR/AP library replacement: small helpers over bills.
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ArApHelper {
    public static List<Long> getPks(DynamicObject[] bills) {
        List<Long> pks = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            pks.add((Long) bill.getPkValue());
        }
        return pks;
    }
}
