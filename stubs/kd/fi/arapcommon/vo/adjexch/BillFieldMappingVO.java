// AR/AP library replacement: one source-field to target-field mapping of a generated bill.
package kd.fi.arapcommon.vo.adjexch;

public class BillFieldMappingVO {
    private final String sourceField;
    private final String targetFieldSite;
    private final String targetField;

    public BillFieldMappingVO(String sourceField, String targetFieldSite, String targetField) {
        this.sourceField = sourceField;
        this.targetFieldSite = targetFieldSite;
        this.targetField = targetField;
    }

    public String getSourceField() {
        return sourceField;
    }

    /** The target entity for a header field, else the target entry. */
    public String getTargetFieldSite() {
        return targetFieldSite;
    }

    public String getTargetField() {
        return targetField;
    }
}
