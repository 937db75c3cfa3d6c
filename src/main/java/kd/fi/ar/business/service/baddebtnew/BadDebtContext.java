/*
 * Carries what one accrual run shares with its handlers. The org, periods, period dates, standard
 * currency, precision and settle mode are fixed when the context is built. The scheme, exchange
 * table and date can be changed later, and the quotation, rate and offset-selector collections are
 * filled in place by whoever holds the context.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;

/**
 * What one accrual run shares with its handlers: org and periods, the period's dates, the org's standard
 * currency (its AR policy currency) and precision, the settle mode, batch size and per-run caches.
 */
public class BadDebtContext {
    private final Long orgId;
    private final Long periodId;
    private final Long lastPeriodId;
    /**
     * Stored from the isPeriod constructor argument.
     */
    private final boolean period;
    private AccrualScheme accrualScheme;
    private final Date startDate;
    private final Date endDate;
    private final Long standardCurrencyId;
    private final Integer precision;
    private final boolean materialSettle;
    /**
     * Not set by the constructor, so it is null until setExrateTableId is called. The same holds
     * for exrateDate.
     */
    private Long exrateTableId;
    private Date exrateDate;
    /**
     * The map and set references are final, but their contents are shared and changed in place by
     * every handler of the run.
     */
    private final Map<String, Object> quotationMap = new HashMap<>();
    private final Map<String, Object> exchangeRateMap = new HashMap<>();
    private final Set<String> offsetFieldSelectorForRec = new HashSet<>();
    private final Set<String> offsetFieldSelectorForReceived = new HashSet<>();

    /**
     * Reads the period, the org's ar_policy and the policy currency while the context is built, so
     * each must exist when it is constructed.
     */
    public BadDebtContext(long orgId, long periodId, Long prePeriodId, AccrualScheme accrualScheme, boolean isPeriod) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.lastPeriodId = prePeriodId;
        this.accrualScheme = accrualScheme;
        this.period = isPeriod;
        // Uses the cached period, so begin and end dates are fixed for the life of the context.
        DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        startDate = periodObj.getDate("begindate");
        endDate = periodObj.getDate("enddate");
        // Looks up the policy by the org filter alone, so the first match supplies both currency
        // and settle model.
        DynamicObject policy = BusinessDataServiceHelper.loadSingle("ar_policy", "currency,settlemodel",
                new QFilter[]{new QFilter("org", "=", orgId)});
        standardCurrencyId = policy.getLong("currency");
        // Settle model "2" settles by plan rows; "1" (or none recorded) by material rows.
        materialSettle = !"2".equals(policy.getString("settlemodel"));
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(standardCurrencyId, "bd_currency");
        // Amount precision of the policy currency, for example 2 for a currency saved with
        // amtprecision 2.
        precision = currency.getInt("amtprecision");
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getLastPeriodId() {
        return lastPeriodId;
    }

    public boolean isPeriod() {
        return period;
    }

    public AccrualScheme getAccrualScheme() {
        return accrualScheme;
    }

    public void setAccrualScheme(AccrualScheme accrualScheme) {
        this.accrualScheme = accrualScheme;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getStandardCurrencyId() {
        return standardCurrencyId;
    }

    public Integer getPrecision() {
        return precision;
    }

    public boolean isMaterialSettle() {
        return materialSettle;
    }

    /**
     * Always false here, so processing of plan history data is off for every run.
     */
    public boolean isHandleHistoryDataForPlans() {
        return false;
    }

    /**
     * Fixed batch size of 500 bills for every run.
     */
    public int getBillCount() {
        return 500;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public Map<String, Object> getQuotationMap() {
        return quotationMap;
    }

    public Map<String, Object> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public Set<String> getOffsetFieldSelectorForRec() {
        return offsetFieldSelectorForRec;
    }

    public Set<String> getOffsetFieldSelectorForReceived() {
        return offsetFieldSelectorForReceived;
    }
}
