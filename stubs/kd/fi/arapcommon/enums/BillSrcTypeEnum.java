// AR/AP library replacement: where a bill came from (its billsrctype). The library's codes are not known; these are plain ones.
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    PARAM("PARAM"), COORDINATEADJUST("COORDINATEADJUST");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
