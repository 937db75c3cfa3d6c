// AR/AP library replacement: how a bill came about (the library's codes are not known here; the
// stand-in uses plain codes of its own).
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    PARAM("1"), COORDINATEADJUST("2");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
