/*
 * Abstract base whose fields a prepare bill and each of its entries share, so both are filled and
 * read through the same accessors. It only stores values: nothing here computes a percent,
 * converts a currency or sums entries into a header. The amounts come in pairs of a plain figure
 * and a Local-suffixed twin, fourteen fields in all, while the percent, the rate and every
 * reference field start null. billMap starts as an empty HashMap and can be swapped for another
 * map through its setter.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a prepare bill and its entries both carry: the bill's header data and the accrual amounts,
 * which all start at zero.
 */
public abstract class BadDebtPrepareBaseVO {
    /**
     * accrualPercent and exchangeRate have no default, so unlike the amounts below they read null
     * until set, and arithmetic on an unset one throws NullPointerException.
     */
    private BigDecimal accrualPercent;
    private BigDecimal exchangeRate;
    private String quotation;
    /**
     * A single range label, not the bound-to-label table that AccrualScheme holds.
     */
    private String agingRange;
    private Long currencyId;
    /**
     * Each plain amount has a Local twin, and setting one never touches the other, so callers set
     * both.
     */
    private BigDecimal recAmount = BigDecimal.ZERO;
    private BigDecimal recLocalAmt = BigDecimal.ZERO;
    private BigDecimal standardAmt = BigDecimal.ZERO;
    private BigDecimal standardAmtLocal = BigDecimal.ZERO;
    /**
     * BigDecimal.equals compares scale too, so ZERO does not equal 0.00; test these amounts for
     * zero with compareTo.
     */
    private BigDecimal offsetAmt = BigDecimal.ZERO;
    private BigDecimal offsetAmtLocal = BigDecimal.ZERO;
    private BigDecimal curAccruedAmt = BigDecimal.ZERO;
    private BigDecimal curAccruedAmtLocal = BigDecimal.ZERO;
    private BigDecimal lastAccruedAmt = BigDecimal.ZERO;
    private BigDecimal lastAccruedAmtLocal = BigDecimal.ZERO;
    private BigDecimal lossAmt = BigDecimal.ZERO;
    private BigDecimal lossAmtLocal = BigDecimal.ZERO;
    /**
     * curAccrualAmt and curAccruedAmt are distinct fields whose names differ only in Accrual
     * versus Accrued; pick the one meant by its full name.
     */
    private BigDecimal curAccrualAmt = BigDecimal.ZERO;
    private BigDecimal curAccrualAmtLocal = BigDecimal.ZERO;
    private String asstactType;
    private Long asstactId;
    private String billNo;
    private String remark;
    /**
     * exrateTableId and exrateDate are kept as given; the class never looks up a rate from them.
     */
    private Long exrateTableId;
    private Date exrateDate;
    private Long accrualScheme;
    private Long accrualObj;
    /**
     * Plain strings; this class checks no allowed values.
     */
    private String accrualMethod;
    private String accrualFrequency;
    /**
     * sourceBillId is a String while the other ids here are Long, so comparing it with a numeric
     * id needs a conversion.
     */
    private String sourceBillType;
    /**
     * sourceBillDate is a java.util.Date and holds whatever instant the caller sets, time of day
     * included.
     */
    private Date sourceBillDate;
    private String sourceBillId;
    private String individualReason;
    /**
     * billSrcType and sourceBillType are separate fields, and neither is derived from the other.
     */
    private String billSrcType;
    /**
     * Not null at construction, but setBillMap accepts any map, null included, and keeps it
     * without copying.
     */
    private Map<String, Object> billMap = new HashMap<>();

    public BigDecimal getAccrualPercent() {
        return accrualPercent;
    }

    /**
     * Stored as given; no range is enforced, so a percent and a fraction are both accepted.
     */
    public void setAccrualPercent(BigDecimal accrualPercent) {
        this.accrualPercent = accrualPercent;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public String getAgingRange() {
        return agingRange;
    }

    public void setAgingRange(String agingRange) {
        this.agingRange = agingRange;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Amount setters accept null and overwrite the zero default with it.
     */
    public BigDecimal getRecAmount() {
        return recAmount;
    }

    public void setRecAmount(BigDecimal recAmount) {
        this.recAmount = recAmount;
    }

    public BigDecimal getRecLocalAmt() {
        return recLocalAmt;
    }

    public void setRecLocalAmt(BigDecimal recLocalAmt) {
        this.recLocalAmt = recLocalAmt;
    }

    public BigDecimal getStandardAmt() {
        return standardAmt;
    }

    public void setStandardAmt(BigDecimal standardAmt) {
        this.standardAmt = standardAmt;
    }

    public BigDecimal getStandardAmtLocal() {
        return standardAmtLocal;
    }

    public void setStandardAmtLocal(BigDecimal standardAmtLocal) {
        this.standardAmtLocal = standardAmtLocal;
    }

    public BigDecimal getOffsetAmt() {
        return offsetAmt;
    }

    public void setOffsetAmt(BigDecimal offsetAmt) {
        this.offsetAmt = offsetAmt;
    }

    public BigDecimal getOffsetAmtLocal() {
        return offsetAmtLocal;
    }

    public void setOffsetAmtLocal(BigDecimal offsetAmtLocal) {
        this.offsetAmtLocal = offsetAmtLocal;
    }

    public BigDecimal getCurAccruedAmt() {
        return curAccruedAmt;
    }

    public void setCurAccruedAmt(BigDecimal curAccruedAmt) {
        this.curAccruedAmt = curAccruedAmt;
    }

    public BigDecimal getCurAccruedAmtLocal() {
        return curAccruedAmtLocal;
    }

    public void setCurAccruedAmtLocal(BigDecimal curAccruedAmtLocal) {
        this.curAccruedAmtLocal = curAccruedAmtLocal;
    }

    public BigDecimal getLastAccruedAmt() {
        return lastAccruedAmt;
    }

    public void setLastAccruedAmt(BigDecimal lastAccruedAmt) {
        this.lastAccruedAmt = lastAccruedAmt;
    }

    public BigDecimal getLastAccruedAmtLocal() {
        return lastAccruedAmtLocal;
    }

    public void setLastAccruedAmtLocal(BigDecimal lastAccruedAmtLocal) {
        this.lastAccruedAmtLocal = lastAccruedAmtLocal;
    }

    public BigDecimal getLossAmt() {
        return lossAmt;
    }

    public void setLossAmt(BigDecimal lossAmt) {
        this.lossAmt = lossAmt;
    }

    public BigDecimal getLossAmtLocal() {
        return lossAmtLocal;
    }

    public void setLossAmtLocal(BigDecimal lossAmtLocal) {
        this.lossAmtLocal = lossAmtLocal;
    }

    /**
     * Stored, not computed: a caller that changes standardAmt or offsetAmt must update
     * curAccrualAmt and its Local twin itself.
     */
    public BigDecimal getCurAccrualAmt() {
        return curAccrualAmt;
    }

    public void setCurAccrualAmt(BigDecimal curAccrualAmt) {
        this.curAccrualAmt = curAccrualAmt;
    }

    public BigDecimal getCurAccrualAmtLocal() {
        return curAccrualAmtLocal;
    }

    public void setCurAccrualAmtLocal(BigDecimal curAccrualAmtLocal) {
        this.curAccrualAmtLocal = curAccrualAmtLocal;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public Long getAsstactId() {
        return asstactId;
    }

    public void setAsstactId(Long asstactId) {
        this.asstactId = asstactId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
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

    /**
     * accrualScheme and accrualObj hold ids as Long, not the scheme object.
     */
    public Long getAccrualScheme() {
        return accrualScheme;
    }

    public void setAccrualScheme(Long accrualScheme) {
        this.accrualScheme = accrualScheme;
    }

    public Long getAccrualObj() {
        return accrualObj;
    }

    public void setAccrualObj(Long accrualObj) {
        this.accrualObj = accrualObj;
    }

    public String getAccrualMethod() {
        return accrualMethod;
    }

    public void setAccrualMethod(String accrualMethod) {
        this.accrualMethod = accrualMethod;
    }

    public String getAccrualFrequency() {
        return accrualFrequency;
    }

    public void setAccrualFrequency(String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Date getSourceBillDate() {
        return sourceBillDate;
    }

    public void setSourceBillDate(Date sourceBillDate) {
        this.sourceBillDate = sourceBillDate;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getIndividualReason() {
        return individualReason;
    }

    public void setIndividualReason(String individualReason) {
        this.individualReason = individualReason;
    }

    public String getBillSrcType() {
        return billSrcType;
    }

    public void setBillSrcType(String billSrcType) {
        this.billSrcType = billSrcType;
    }

    public Map<String, Object> getBillMap() {
        return billMap;
    }

    /**
     * Keeps the caller's map itself; later changes to it show through getBillMap.
     */
    public void setBillMap(Map<String, Object> billMap) {
        this.billMap = billMap;
    }
}
