/*
 * Gathers revenue confirmation bill entries (ar_revcfmbill) for a bad-debt accrual run and turns
 * them into calculation objects. Candidate entries come from two queries. The first takes audited
 * bills of the context's organisation that still have an unreceived amount. The second takes
 * entries named by verification records created after the end date. getProcessBills fills the
 * shared inverseBillIdSet with those entry IDs, so it has to run before getBillIds for the second
 * query to be made. getBillIds groups entry IDs by bill in aging-date order; getBills reloads
 * those entries with the full selector and works out local balances and offset keys;
 * getProcessBills sums the post-cutoff verified amounts per entry.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

public class RevcfmBadDebtBillHandler extends AbstractBadDebtBillHandler {

    public RevcfmBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * 已审核且有未收金额的收入确认单，加上核销记录反向关联到的收入确认单分录
     * @param prepareBillIds 准备账龄的单据ID集合
     * @return
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);
        //1获取查询条件
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        //排除准备需要准备账龄的单据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        //该条件是为了可以根据不同的使用日期取数
        String agingDate = accrualScheme.getAgingDateEntity();
        // An entry is kept only if the scheme's aging date field is on or before the cutoff that
        // DateUtils.getLastDay derives from the end date and the scheme's aging start day. The
        // same field name is also selected and used as the sort order of the query.
        QFilter agingDateFilter = new QFilter(agingDate, "<=",
                DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        QFilter revcfmFilter = getRevcfmFilter();
        // Main query: audited bills of this org booked by the end date whose entry still has a
        // nonzero unreceived amount, matching the scheme condition and not among the bills already
        // prepared. Rows come back sorted by aging date.
        DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                getEntityKey(),
                "id,entry.id," + agingDate,
                new QFilter[]{revcfmFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter}, agingDate);
        DataSet unexpectedRevcfmDataSet = null;
        // 取核销记录反向关联到的单据分录数据
        if (!inverseBillIdSet.isEmpty()){
            // This query has no unreceived-amount condition, so entries that later verifications
            // have brought to zero can still be picked up as of the end date.
            QFilter unexpectedRevcfmFilter = getUnexpectedRevcfmFilter(inverseBillIdSet);
            unexpectedRevcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                    getEntityKey(),
                    "id,entry.id," + agingDate,
                    new QFilter[]{unexpectedRevcfmFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter},
                    agingDate);
        }
        DataSet allDataSet;
        // Each query is already sorted on its own, so a fresh orderBy is needed only when both are
        // unioned. Otherwise whichever set exists is used as is, which can be null;
        // buildCommonBillVOByRevcfm guards it with EmptyUtils.isNotEmpty.
        if (EmptyUtils.isNotEmpty(revcfmDataSet)){
            if (EmptyUtils.isNotEmpty(unexpectedRevcfmDataSet)){ //有超预期单据
                allDataSet = revcfmDataSet.union(unexpectedRevcfmDataSet).orderBy(new String[]{agingDate});
            }else {
                allDataSet = revcfmDataSet;
            }
        }else {
            allDataSet = unexpectedRevcfmDataSet;
        }
        try {
            resultOfCommonBillVOS.addAll(this.buildCommonBillVOByRevcfm(allDataSet,new LinkedHashMap<>(32)));
        } finally {
            // Closes all three sets even if building fails; allDataSet can be the very same object
            // as one of the other two.
            DataSetCloser.close(revcfmDataSet, unexpectedRevcfmDataSet, allDataSet);
        }
        return resultOfCommonBillVOS;
    }

    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);
        //1获取查询条件
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        //排除准备需要准备账龄的单据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        //分录也需要排除
        accruedBillIdFilter.and("entry.id","not in",prepareBillEntryIds);
        //该条件是为了可以根据不同的使用日期取数
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=",
                DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        QFilter revcfmFilter = getRevcfmFilter();
        DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                "id,entry.id," + agingDate,
                new QFilter[]{revcfmFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter}, agingDate);
        DataSet unexpectedRevcfmDataSet = null;
        // 取核销记录反向关联到的单据分录数据
        if (!inverseBillIdSet.isEmpty()){
            QFilter unexpectedRevcfmFilter = getUnexpectedRevcfmFilter(inverseBillIdSet);
            unexpectedRevcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                    "id,entry.id," + agingDate,
                    new QFilter[]{unexpectedRevcfmFilter,accrualSchemeFilter,accruedBillIdFilter,agingDateFilter},
                    agingDate);
        }
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(revcfmDataSet)){
            if (EmptyUtils.isNotEmpty(unexpectedRevcfmDataSet)){ //有超预期单据
                allDataSet = revcfmDataSet.union(unexpectedRevcfmDataSet).orderBy(new String[]{agingDate});
            }else {
                allDataSet = revcfmDataSet;
            }
        }else {
            allDataSet = unexpectedRevcfmDataSet;
        }
        try {
            resultOfCommonBillVOS.addAll(this.buildCommonBillVOByRevcfm(allDataSet,new LinkedHashMap<>(32)));
        } finally {
            DataSetCloser.close(revcfmDataSet, unexpectedRevcfmDataSet, allDataSet);
        }
        return resultOfCommonBillVOS;

    }

    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // Reloads only the entries listed in subBillIds, using the inherited selector plus the
        // aging date field and sorting by that date. The data set is closed by try-with-resources
        // once convertRevcfmBillToVO has read every row.
        Set<String> selector = getSelector();
        //账龄规则上的日期维度字段
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        selector.add(agingDate);
        // A row must match both the bill ID set and the entry ID set, so an entry of a listed bill
        // that was not itself listed is not reloaded.
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        try (DataSet revcfmDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                AdjustExchHelper.generateSelector(new ArrayList<>(selector)),
                new QFilter[]{idAndEntryIdFilter}, agingDate)) {
            return this.convertRevcfmBillToVO(revcfmDataSet);
        }
    }

    /**
     * 从核销记录单取得核销单
     * @return
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);
        String verifySelector = getVerifySelector();
        // Verification records of this org created after the end date whose assist side was booked
        // on or before it. These are verifications made after the cutoff against revenue
        // confirmation entries.
        QFilter verifyFilter = getVerifyMainFilter();
        DynamicObject[] verifyAssistDatas = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", verifySelector,
                verifyFilter.toArray());

        // Side effect: every assist entry ID is added to inverseBillIdSet, which drives the second
        // query in getBillIds.
        badDebtCalculateVOs.addAll(this.convertVerifyBillToVO(verifyAssistDatas,inverseBillIdSet));
        Map<Object,BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // Amounts for the same entry are summed into the first VO seen for it. For example, two
        // records verifying 30 and 20 against entry 9 yield a single VO for entry 9 with balance
        // 50, and the local balances are added the same way.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if(vo != null){
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
            logger.info(String.format("RevcfmBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：" +
                            "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                            "(Balance -- %s),(LoaclBalance -- %s)",
                    vo.getBillType(), vo.getBillId(),
                    vo.getBillEntryId(),
                    vo.getBalance(),vo.getLocalBalance()));
            }else {
                processBillVOMap.put(calculateVO.getBillEntryId(),calculateVO);
            }
        }
        return processBillVOMap;
    }

    @Override
    public Set<String> getOriginSelector() {
        // The entry fields added here are the ones convertRevcfmBillToVO reads for material,
        // expense item, unreceived amount and amounts.
        Set<String> selector = getBaseBillSelector();
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unrecamt");
        selector.add("entry.e_amount");
        selector.add("entry.e_localamt");
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // Offset dimension fields are added under the same condition that convertRevcfmBillToVO
        // uses to build offset keys from them.
        if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null
                && "ar_revcfmbill".equals(accrualScheme.getOffsetBillEntity())) {
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    @Override
    public String getEntityKey() {
        // Entity queried by every method here and written as the bill type of each revenue
        // confirmation VO.
        return "ar_revcfmbill";
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        return null;
    }

    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        return null;
    }

    /**
     * 用单据状态，组织，记账日期，未收金额过滤
     * @return
     */
    private QFilter getRevcfmFilter() {
        // The unreceived-amount test is on the entry, so a bill contributes only those of its
        // entries that are still open.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and(new QFilter("org","=",badDebtContext.getOrgId()));
        filter.and(new QFilter("bookdate","<=",badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_unrecamt", "<>", 0));
        return filter;
    }

    /**
     * 超预期过滤条件
     * @param inverseBillIdSet 单据分录ID集合
     * @return
     */
    private QFilter getUnexpectedRevcfmFilter(Set<Object> inverseBillIdSet){

        // Unlike getRevcfmFilter, this selects by entry ID and has no unreceived-amount test.
        QFilter filter = new QFilter("org","=",badDebtContext.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate","<=",badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.id","in",inverseBillIdSet));
        return filter;
    }

    /**
     * 筛选出来的单据存入临时变量
     * @param allDataSet 存有符合条件所有账龄单据
     * @param temporaryVOMap 用于贮存id和对应分录的中间变量
     * @return
     */
    private List<BadDebtCommonVO> buildCommonBillVOByRevcfm(DataSet allDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap ){
        // Groups rows by bill ID. The LinkedHashMap keeps bills in the order of their first row,
        // which is the aging-date order of the input. For example, rows (b1,e1), (b2,e3), (b1,e2)
        // give b1 with e1 and e2 first, then b2 with e3.
        if (EmptyUtils.isNotEmpty(allDataSet)){
            for (Row row : allDataSet){
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))){
                    // IDs are parsed from their string form, so any numeric ID type that the row
                    // returns is accepted.
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId,commonBillVO);
                }else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        // Callers pass a new map on every call, so no grouping carries over between calls.
        return new ArrayList<>(temporaryVOMap.values());
    }

    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subbillids){
        // Sets are sized from the list length; entry IDs from every bill are merged into one set.
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (BadDebtCommonVO commonBillVO : subbillids){
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id","in",idSet);
        filter.and(new QFilter("entry.id","in",entryIdSet));
        return filter;
    }

    private LinkedHashMap<Object,BadDebtCalculateVO> convertRevcfmBillToVO(DataSet revcfmDataSet) {
        // One VO per row, keyed by entry ID in aging-date order; a repeated entry ID would replace
        // the earlier VO.
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if (revcfmDataSet != null){
            for (Row row : revcfmDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_revcfmbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setRemark(row.getString("remark"));
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));

                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setBalance(row.getBigDecimal("entry.e_unrecamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // When quotation is "0", the local balance is the balance times the rate; for any
                // other value it is the balance divided by the rate. Both are rounded half up to
                // the context precision. With balance 100, rate 6.5 and precision 2, multiplying
                // gives 650.00 and dividing gives 15.38.
                if ("0".equals(row.getString("quotation"))){
                    vo.setLocalBalance(vo.getBalance().multiply(vo.getExchangeRate()).setScale(badDebtContext.getPrecision(), BigDecimal.ROUND_HALF_UP));
                }else {
                    vo.setLocalBalance(vo.getBalance().divide(vo.getExchangeRate(),badDebtContext.getPrecision(),BigDecimal.ROUND_HALF_UP));
                }
                vo.setQuotation(row.getString("quotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_amount"));
                vo.setRecamountlocal(row.getBigDecimal("entry.e_localamt"));
                vo.setExrateDate(row.getDate("exratedate"));
                //计算冲销
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                // 冲销时生成冲销Key值
                if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null
                        && "ar_revcfmbill".equals(accrualScheme.getOffsetBillEntity())) {
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Maps each offset bill field to whether an empty value may still match, so
                    // the lookup below uses the same field names as getOffsetedField.
                    Map<String, Boolean> nullMatch = new HashMap<>(8);
                    for (AccrualOffsetVo offsetVo : offsetVoList) {
                        nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                    }
                    // Values are joined with no separator, in the order of getOffsetedField. A
                    // BigDecimal loses its trailing zeros (12.50 becomes 12.5), a Date is written
                    // as yyyy-MM-dd HH:mm:ss in the system default zone, and anything else uses
                    // its string form.
                    for (String ruleField : accrualScheme.getOffsetedField()) {
                        Object dimensionValue = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)) {
                            if (dimensionValue instanceof BigDecimal) {
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            } else if (dimensionValue instanceof Date) {
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(),
                                        ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            } else {
                                offsetKey.append(dimensionValue);
                            }
                        } else {
                            // An empty value appends NULL when null matching is allowed for that
                            // field. Otherwise the key is discarded and the loop stops, so the VO
                            // gets no offset key at all.
                            if (nullMatch.get(ruleField)) {
                                offsetKey.append("NULL");
                            }else {
                                offsetKey = new StringBuilder();
                                break;
                            }
                        }
                    }
                    String key = offsetKey.toString();
                    // An empty key, whether it was discarded or built from no fields, is never
                    // stored on the VO.
                    if (!"".equals(key)) {
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }
                //扩展字段赋值
                this.extendFieldVoluation(vo,row);
                //按单据分录ID存放
                billVOMap.put(vo.getBillEntryId(),vo);
                logger.info(String.format("RevcfmBadDebtBillHandler -- convertRevcfmBillToVO 付款: " +
                                "(BillId -- %s),(BillEntryId -- %s),(Balance -- %s),(ExchangeRate -- %s),(CalculateResult(无截取) -- %s),(LoaclBalance -- %s)"
                        ,vo.getBillId(),vo.getBillEntryId(),
                        vo.getBalance(),vo.getExchangeRate(),vo.getBalance().multiply(vo.getExchangeRate()),
                        vo.getLocalBalance()));

            }
        }
        return billVOMap;
    }

    /**
     * 核销记录查询字段
     * @return
     */
    private String getVerifySelector() {
        // Only the verified amounts and the assist bill and entry IDs are loaded; these are
        // exactly the fields convertVerifyBillToVO reads.
        List<String> selector = new ArrayList<>(16);
        selector.add("entry.assverifyamt");
        selector.add("entry.assverifylocamt");
        selector.add("entry.assbillid");
        selector.add("entry.assbillentryid");
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 结束日期后创建、辅方记账日期不晚于结束日期的核销记录
     * @return
     */
    private QFilter getVerifyMainFilter() {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // createtime is compared on the record header while assbookdate is compared on each entry.
        filter.and(new QFilter("createtime", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.assbookdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    @Deprecated
    private Set<Object> getVerifyMainDataSetIds(DynamicObject[] settleMainDatas){
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    @Deprecated
    private QFilter getVerifyAssistFilter(Set<Object> verifyMainDataSetIds){
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", verifyMainDataSetIds));
        filter.and(new QFilter("verifydate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billtype","=",getEntityKey()));
        filter.and(new QFilter("entry.e_billdate","<=",badDebtContext.getEndDate()));
        return filter;
    }
    /**
     * Each verification entry becomes a VO of type ar_verifyrecord. Its balance and local balance
     * are the verified amounts, and it points to the revenue confirmation bill and entry that
     * entry names. The VOs are collected in a HashSet, so whether duplicates merge depends on how
     * BadDebtCalculateVO defines equality.
     */
    private Set<BadDebtCalculateVO> convertVerifyBillToVO(DynamicObject[] verifyRecordArr,Set<Object> inverseBillIdSet) {
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (verifyRecordArr != null) {
            for (DynamicObject bill : verifyRecordArr) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    vo.setBillType("ar_verifyrecord");
                    vo.setBillId(entry.getLong("assbillid"));
                    vo.setBillEntryId(entry.getLong("assbillentryid"));
                    vo.setBalance(entry.getBigDecimal("assverifyamt"));
                    vo.setLocalBalance(entry.getBigDecimal("assverifylocamt"));
                    voList.add(vo);
                    logger.info(String.format("RevcfmBadDebtBillHandler -- convertVerifyBillToVO 收入确认单核销辅方：" +
                                    "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                    "(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(), vo.getBillId(),
                            vo.getBillEntryId(),
                            vo.getBalance(),vo.getLocalBalance()));
                    // getProcessBills passes its own inverseBillIdSet, so this line changes
                    // handler state that getBillIds reads later.
                    inverseBillIdSet.add(vo.getBillEntryId());
                }
            }
        }
        return voList;
    }
}
