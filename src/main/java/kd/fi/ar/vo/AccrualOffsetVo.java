package kd.fi.ar.vo;

/**
 * One offset dimension of an accrual scheme: the field on the offset (receivable) bill, on the collection bill and
 * on the received bill, and whether empty values match each other.
 */
public class AccrualOffsetVo {
    private String offsetbillfield;
    private String recbillfield;
    private String receivedfield;
    private Boolean nullmatch;

    public AccrualOffsetVo(String offsetbillfield, String recbillfield, String receivedfield, Boolean nullmatch) {
        this.offsetbillfield = offsetbillfield;
        this.recbillfield = recbillfield;
        this.receivedfield = receivedfield;
        this.nullmatch = nullmatch;
    }

    public String getOffsetbillfield() {
        return offsetbillfield;
    }

    public String getRecbillfield() {
        return recbillfield;
    }

    public String getReceivedfield() {
        return receivedfield;
    }

    public Boolean isNullmatch() {
        return nullmatch;
    }
}
