package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bad-debt prepare bill to be saved: header, summed amounts and entries.
 */
public class BadDebtPrepareBillVO {
    private Long orgId;
    private Long periodId;
    private String asstactType;
    private Long asstactId;
    private String billNo;
    private Date accrualDate;
    private Long accrualObj;
    private String remark;
    private Long currencyId;
    private Long exrateTableId;
    private Date exrateDate;
    private String quotation;
    private BigDecimal exchangeRate;
    private Date sourceBillDate;
    private String sourceBillType;
    private String sourceBillId;
    private String accrualMethod;
    private BigDecimal accrualPercent;
    private String individualReason;
    private Long accrualScheme;
    private String accrualFrequency;
    private String agingRange;
    private Map<String, Object> billMap = new HashMap<>();
    private String billSrcType;
    private boolean offset;
    private BigDecimal recAmount = BigDecimal.ZERO;
    private BigDecimal recLocalAmt = BigDecimal.ZERO;
    private BigDecimal standardAmt = BigDecimal.ZERO;
    private BigDecimal standardAmtLocal = BigDecimal.ZERO;
    private BigDecimal offsetAmt = BigDecimal.ZERO;
    private BigDecimal offsetAmtLocal = BigDecimal.ZERO;
    private BigDecimal curAccruedAmt = BigDecimal.ZERO;
    private BigDecimal curAccruedAmtLocal = BigDecimal.ZERO;
    private BigDecimal lastAccruedAmt = BigDecimal.ZERO;
    private BigDecimal lastAccruedAmtLocal = BigDecimal.ZERO;
    private BigDecimal lossAmt = BigDecimal.ZERO;
    private BigDecimal lossAmtLocal = BigDecimal.ZERO;
    private BigDecimal curAccrualAmt = BigDecimal.ZERO;
    private BigDecimal curAccrualAmtLocal = BigDecimal.ZERO;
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

    public Date getAccrualDate() {
        return accrualDate;
    }

    public void setAccrualDate(Date accrualDate) {
        this.accrualDate = accrualDate;
    }

    public Long getAccrualObj() {
        return accrualObj;
    }

    public void setAccrualObj(Long accrualObj) {
        this.accrualObj = accrualObj;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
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

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Date getSourceBillDate() {
        return sourceBillDate;
    }

    public void setSourceBillDate(Date sourceBillDate) {
        this.sourceBillDate = sourceBillDate;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(String sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getAccrualMethod() {
        return accrualMethod;
    }

    public void setAccrualMethod(String accrualMethod) {
        this.accrualMethod = accrualMethod;
    }

    public BigDecimal getAccrualPercent() {
        return accrualPercent;
    }

    public void setAccrualPercent(BigDecimal accrualPercent) {
        this.accrualPercent = accrualPercent;
    }

    public String getIndividualReason() {
        return individualReason;
    }

    public void setIndividualReason(String individualReason) {
        this.individualReason = individualReason;
    }

    public Long getAccrualScheme() {
        return accrualScheme;
    }

    public void setAccrualScheme(Long accrualScheme) {
        this.accrualScheme = accrualScheme;
    }

    public String getAccrualFrequency() {
        return accrualFrequency;
    }

    public void setAccrualFrequency(String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    public String getAgingRange() {
        return agingRange;
    }

    public void setAgingRange(String agingRange) {
        this.agingRange = agingRange;
    }

    public Map<String, Object> getBillMap() {
        return billMap;
    }

    public void setBillMap(Map<String, Object> billMap) {
        this.billMap = billMap;
    }

    public String getBillSrcType() {
        return billSrcType;
    }

    public void setBillSrcType(String billSrcType) {
        this.billSrcType = billSrcType;
    }

    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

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

    public List<BadDebtPrepareBillEntryVO> getEntries() {
        return entries;
    }
}
