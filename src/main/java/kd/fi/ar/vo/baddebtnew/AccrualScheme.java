/*
 * Mutable bean that the accrual form fills through setters and the accrual reads back through
 * getters; no method here checks, converts or derives anything. The list fields start as empty
 * lists, while the aging maps, the filter and the boxed ids start null, so any reader must cope
 * with a scheme that was only partly set up. Getters hand out the live lists and maps, and setters
 * keep the caller's object as is, so the scheme and whoever built it share the same collections.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.orm.query.QFilter;
import kd.fi.ar.vo.AccrualOffsetVo;

/**
 * One accrual scheme of a run as the accrual form builds it. accrualType "1" is individual, "2" aging, any other
 * expected loss. The aging tables map the upper bound in days to the range label and to the percent.
 */
public class AccrualScheme {
    private String entityKey;
    private String accrualType;
    /**
     * The three flags are primitives and read false until a setter runs.
     */
    private boolean offset;
    private boolean includePeriod;
    private boolean onlyByLastPrepareBill;
    /**
     * Declared as ArrayList rather than List, so its setter needs an ArrayList argument; both
     * field lists start empty, not null.
     */
    private ArrayList<String> offsetFieldForRecBill = new ArrayList<>();
    private ArrayList<String> offsetFieldForReceivedBill = new ArrayList<>();
    private List<String> offsetedField = new ArrayList<>();
    /**
     * Each element pairs the matching field on the offset, collection and received bill for one
     * dimension; the list starts empty.
     */
    private List<AccrualOffsetVo> offsetVoList = new ArrayList<>();
    private String offsetBillEntity;
    /**
     * Boxed ids: null until set, so unboxing an unset one throws NullPointerException.
     */
    private Long accrualSchemeId;
    private Long accrualObjId;
    private BigDecimal accrualPercentForIndividual;
    private String individualReason;
    private String accrualFrequency;
    /**
     * Both aging maps stay null until set. Keys are upper bounds in days, so a table keyed 30 and
     * 90 splits ages at those two day counts, and the label and the percent for the bound 90 sit
     * under the same key 90 in the two maps.
     */
    private Map<Integer, String> agingRange;
    private Map<Integer, BigDecimal> accrualPercentForScheme;
    /**
     * Kept as a platform QFilter; null until set.
     */
    private QFilter condition;
    private String agingDateEntity;
    /**
     * Primitive, so 0 until set.
     */
    private int agingStartDay;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getAccrualType() {
        return accrualType;
    }

    public void setAccrualType(String accrualType) {
        this.accrualType = accrualType;
    }

    public boolean isOffset() {
        return offset;
    }

    public void setOffset(boolean offset) {
        this.offset = offset;
    }

    public boolean isIncludePeriod() {
        return includePeriod;
    }

    public void setIncludePeriod(boolean includePeriod) {
        this.includePeriod = includePeriod;
    }

    public boolean isOnlyByLastPrepareBill() {
        return onlyByLastPrepareBill;
    }

    public void setOnlyByLastPrepareBill(boolean onlyByLastPrepareBill) {
        this.onlyByLastPrepareBill = onlyByLastPrepareBill;
    }

    /**
     * Returns the live list: adding to it changes this scheme.
     */
    public ArrayList<String> getOffsetFieldForRecBill() {
        return offsetFieldForRecBill;
    }

    public void setOffsetFieldForRecBill(ArrayList<String> offsetFieldForRecBill) {
        this.offsetFieldForRecBill = offsetFieldForRecBill;
    }

    public ArrayList<String> getOffsetFieldForReceivedBill() {
        return offsetFieldForReceivedBill;
    }

    public void setOffsetFieldForReceivedBill(ArrayList<String> offsetFieldForReceivedBill) {
        this.offsetFieldForReceivedBill = offsetFieldForReceivedBill;
    }

    public List<String> getOffsetedField() {
        return offsetedField;
    }

    public void setOffsetedField(List<String> offsetedField) {
        this.offsetedField = offsetedField;
    }

    public List<AccrualOffsetVo> getOffsetVoList() {
        return offsetVoList;
    }

    /**
     * Keeps the given list itself; a null argument replaces the empty default.
     */
    public void setOffsetVoList(List<AccrualOffsetVo> offsetVoList) {
        this.offsetVoList = offsetVoList;
    }

    public String getOffsetBillEntity() {
        return offsetBillEntity;
    }

    public void setOffsetBillEntity(String offsetBillEntity) {
        this.offsetBillEntity = offsetBillEntity;
    }

    public Long getAccrualSchemeId() {
        return accrualSchemeId;
    }

    public void setAccrualSchemeId(Long accrualSchemeId) {
        this.accrualSchemeId = accrualSchemeId;
    }

    public Long getAccrualObjId() {
        return accrualObjId;
    }

    public void setAccrualObjId(Long accrualObjId) {
        this.accrualObjId = accrualObjId;
    }

    public BigDecimal getAccrualPercentForIndividual() {
        return accrualPercentForIndividual;
    }

    public void setAccrualPercentForIndividual(BigDecimal accrualPercentForIndividual) {
        this.accrualPercentForIndividual = accrualPercentForIndividual;
    }

    public String getIndividualReason() {
        return individualReason;
    }

    public void setIndividualReason(String individualReason) {
        this.individualReason = individualReason;
    }

    public String getAccrualFrequency() {
        return accrualFrequency;
    }

    public void setAccrualFrequency(String accrualFrequency) {
        this.accrualFrequency = accrualFrequency;
    }

    /**
     * May return null when setAgingRange was never called.
     */
    public Map<Integer, String> getAgingRange() {
        return agingRange;
    }

    public void setAgingRange(Map<Integer, String> agingRange) {
        this.agingRange = agingRange;
    }

    public Map<Integer, BigDecimal> getAccrualPercentForScheme() {
        return accrualPercentForScheme;
    }

    public void setAccrualPercentForScheme(Map<Integer, BigDecimal> accrualPercentForScheme) {
        this.accrualPercentForScheme = accrualPercentForScheme;
    }

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }

    public String getAgingDateEntity() {
        return agingDateEntity;
    }

    public void setAgingDateEntity(String agingDateEntity) {
        this.agingDateEntity = agingDateEntity;
    }

    public int getAgingStartDay() {
        return agingStartDay;
    }

    public void setAgingStartDay(int agingStartDay) {
        this.agingStartDay = agingStartDay;
    }
}
