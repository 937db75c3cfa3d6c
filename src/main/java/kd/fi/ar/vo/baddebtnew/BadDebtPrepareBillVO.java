/*
 * Header record of one prepare bill that adds organisation, period, accrual date and an offset
 * flag to the inherited fields and owns a list of entry records. Its inherited amounts are
 * separate fields, so they change only when a caller sets them, not when entries are added.
 */
package kd.fi.ar.vo.baddebtnew;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A bad-debt prepare bill to be saved: header, summed amounts and entries.
 */
public class BadDebtPrepareBillVO extends BadDebtPrepareBaseVO {
    private Long orgId;
    private Long periodId;
    private Date accrualDate;
    private boolean offset;
    private List<BadDebtPrepareBillEntryVO> entries = new ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getAccrualDate() {
        return accrualDate;
    }

    public void setAccrualDate(Date accrualDate) {
        this.accrualDate = accrualDate;
    }

    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    /**
     * Live list with no setter: entries are added through it.
     */
    public List<BadDebtPrepareBillEntryVO> getEntries() {
        return entries;
    }
}
