/*
 * Entry-level record of a prepare bill that adds the source entry's material, expense item and
 * source ids, plus a map of entry values, to the shared header and amount fields it inherits.
 */
package kd.fi.ar.vo.baddebtnew;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a prepare bill. Entries read back from last period's bills also carry their bill's header.
 */
public class BadDebtPrepareBillEntryVO extends BadDebtPrepareBaseVO {
    private Long materialId;
    private Long expenseItemId;
    /**
     * srcBillId is a Long while the inherited sourceBillId is a String; the two are separate
     * fields set independently.
     */
    private Long srcBillId;
    private Long srcEntryId;
    private Map<String, Object> entryMap = new HashMap<>();

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public Long getSrcEntryId() {
        return srcEntryId;
    }

    public void setSrcEntryId(Long srcEntryId) {
        this.srcEntryId = srcEntryId;
    }

    public Map<String, Object> getEntryMap() {
        return entryMap;
    }

    /**
     * Keeps the given map itself, null included.
     */
    public void setEntryMap(Map<String, Object> entryMap) {
        this.entryMap = entryMap;
    }
}
