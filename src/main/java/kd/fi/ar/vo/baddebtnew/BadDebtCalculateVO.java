/*
 * Mutable per-row record used while computing an accrual: it carries a bill's identity,
 * counterparty, currency data and amounts, plus string-keyed maps of the bill's and the entry's
 * values. Because equality is by identity, two rows filled with the same values still count as two
 * members of a set or two keys of a map. The set and the three maps are created with the object
 * and have getters but no setters, so callers fill them only through the returned references, and
 * they are never null.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One source entry (or process or offset row) as the accrual computes it. Equality is identity: handlers keep
 * equal-looking rows apart in sets.
 */
public class BadDebtCalculateVO {
    private String billType;
    private Long billId;
    private Long billEntryId;
    private String billNo;
    private String asstactType;
    private Long asstactId;
    private String remark;
    private Date bizDate;
    private Long currencyId;
    private Long exrateTableId;
    private Date exrateDate;
    /**
     * exchangeRate has no default, so unlike the amounts it reads null until set; quotation is a
     * plain string whose values this class does not interpret.
     */
    private BigDecimal exchangeRate;
    private String quotation;
    /**
     * The four amounts start at BigDecimal.ZERO rather than null, so adding up untouched rows
     * works; a setter given null replaces that default. BigDecimal.equals also checks scale, so
     * test an amount for zero with compareTo.
     */
    private BigDecimal balance = BigDecimal.ZERO;
    private BigDecimal localBalance = BigDecimal.ZERO;
    private BigDecimal recamount = BigDecimal.ZERO;
    private BigDecimal recamountlocal = BigDecimal.ZERO;
    private Long materialId;
    private Long expenseItemId;
    /**
     * OffsetBillSumVO groups rows by this key; it is a plain string, so two rows share a group
     * only when the whole key matches.
     */
    private String offsetKey;
    /**
     * Besides the single woffBillEntryId, woffBillEntryIdSet holds any number of ids; being a
     * HashSet, adding the same id twice keeps one copy and its iteration order is unspecified.
     */
    private Long woffBillEntryId;
    private Set<Long> woffBillEntryIdSet = new HashSet<>();
    /**
     * Declared as HashMap, not Map; keys are strings and values untyped, so readers must cast what
     * they take out.
     */
    private HashMap<String, Object> allOffsetFieldMap = new HashMap<>();
    /**
     * billMap and entryMap are separate maps, so the same key may hold different values for the
     * header and for the entry.
     */
    private Map<String, Object> billMap = new HashMap<>();
    private Map<String, Object> entryMap = new HashMap<>();

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(Long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public void setExrateTableId(Long exrateTableId) {
        this.exrateTableId = exrateTableId;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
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

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getLocalBalance() {
        return localBalance;
    }

    public void setLocalBalance(BigDecimal localBalance) {
        this.localBalance = localBalance;
    }

    public BigDecimal getRecamount() {
        return recamount;
    }

    public void setRecamount(BigDecimal recamount) {
        this.recamount = recamount;
    }

    public BigDecimal getRecamountlocal() {
        return recamountlocal;
    }

    public void setRecamountlocal(BigDecimal recamountlocal) {
        this.recamountlocal = recamountlocal;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public String getOffsetKey() {
        return offsetKey;
    }

    public void setOffsetKey(String offsetKey) {
        this.offsetKey = offsetKey;
    }

    public Long getWoffBillEntryId() {
        return woffBillEntryId;
    }

    public void setWoffBillEntryId(Long woffBillEntryId) {
        this.woffBillEntryId = woffBillEntryId;
    }

    /**
     * Returns the live set; with no setter, this is the only way to fill it.
     */
    public Set<Long> getWoffBillEntryIdSet() {
        return woffBillEntryIdSet;
    }

    public HashMap<String, Object> getAllOffsetFieldMap() {
        return allOffsetFieldMap;
    }

    public Map<String, Object> getBillMap() {
        return billMap;
    }

    public Map<String, Object> getEntryMap() {
        return entryMap;
    }
}
