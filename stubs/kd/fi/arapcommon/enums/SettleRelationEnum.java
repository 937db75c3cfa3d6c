// AR/AP library replacement: the settle relations of settlement records the module compares.
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    BADDEBTLOSS("baddebtloss"), PAYTRANS("paytrans"), ARTRANSFER("artransfer"), PREMSETTLE("premsettle");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
