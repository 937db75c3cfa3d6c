/*
 * Plain carrier of one accrual run's outcome. The ids are primitive longs, so an unset
 * organisation or period reads 0 rather than null; success starts false and errorMsg stays null
 * until its setter runs.
 */
package kd.fi.ar.vo.baddebtnew;

/**
 * Outcome of one accrual run of an organisation and period.
 */
public class AccrualResult {
    private long orgId;
    private long periodId;
    private boolean success;
    private String errorMsg;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
