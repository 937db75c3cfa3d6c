// AR/AP library replacement: verify status of AR bills (the library's codes are not known here;
// the stand-in uses "A" for unverified).
package kd.fi.arapcommon.enums;

public enum ARVerifyStatusEnum {
    UNVERIFY("A");

    private final String value;

    ARVerifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
