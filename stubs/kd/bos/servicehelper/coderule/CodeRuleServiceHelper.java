// Platform stand-in: bill numbers from a per-entity sequence.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * Ignores bill and orgId; the platform numbers from the entity's configured code rule.
     */
    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        int next = SEQUENCES.merge(entity, 1, Integer::sum);
        return entity.toUpperCase() + "-" + String.format("%06d", next);
    }

    public static synchronized String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, bill, orgId);
        }
        return numbers;
    }
}
