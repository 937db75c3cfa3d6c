package kd.fi.ar.mservice.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class VerifyServiceHelper {

    /**
     * Verify records grouped by their verify relation, in the order the relations first appear.
     */
    public static Map<String, List<DynamicObject>> classfyByRelation(DynamicObject[] verifyRecords) {
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>();
        for (DynamicObject record : verifyRecords) {
            map.computeIfAbsent(record.getString("verifyrelation"), k -> new ArrayList<>()).add(record);
        }
        return map;
    }
}
