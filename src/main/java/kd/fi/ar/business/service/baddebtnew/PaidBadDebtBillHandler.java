/*
 * Supplies prepaid bills (ap_paidbill) to a bad debt accrual run: it picks the bills and entries
 * to accrue, loads their balances as BadDebtCalculateVO objects, and gathers settlements dated
 * after the period end that changed those balances. getProcessBills reads such settle records,
 * makes one VO per prepaid side, sums them per entry id, and adds each of those entry ids to the
 * shared inverseBillIdSet. getBillIds queries prepaid bills that meet the scheme condition, are
 * not yet accrued and have an aging date up to the period end, adds the entries held in
 * inverseBillIdSet, and groups the rows by bill id. getBills then loads the full rows for the
 * chosen ids and entry ids and turns each into a VO keyed by entry id. Entries that
 * convertSettleBillToVO adds to inverseBillIdSet reach getBillIds only if getProcessBills runs
 * before it.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * badDebtContext, inverseBillIdSet and logger are not declared here, so they come from
 * AbstractBadDebtBillHandler and are shared with its other handler logic.
 */
public class PaidBadDebtBillHandler extends AbstractBadDebtBillHandler {


    public PaidBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * @param prepareBillIds
     * @return
     *
     * 重复计提取现有的所有单据头主键 id
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        // The result holds one BadDebtCommonVO per bill id, each listing the entry ids to accrue
        // for that bill.
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);
        // 获取计提方案
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 排除本期计提过的
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // 账龄日期不晚于本期末
        String agingDate = accrualScheme.getAgingDateEntity();
        // The cut-off is the last day DateUtils derives from the period end date and the scheme's
        // aging start day, applied to whatever field the scheme names as the aging date, not
        // always bizdate.
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        // 已审核且未结算金额不为0的预付单
        QFilter paidFilter = getPaidFilter();
        // 正常计提预付单
        DataSet paidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, paidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        // 反写过程使用
        DataSet unexpectedPaidDataSet = null;
        // The second query runs only when inverseBillIdSet already holds entry ids. It brings in
        // entries that settle records dated after the period touched, even when their current
        // unsettled amount is 0 and getPaidFilter would drop them, because they still had a
        // balance at the period end.
        if (!inverseBillIdSet.isEmpty()){
            // 反写过程数据
            QFilter unexpectedPaidFilter = getUnexpectedPaidFilter(inverseBillIdSet);
            // 特殊过程计提预付单
            unexpectedPaidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, unexpectedPaidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }
        // 本期计提预付单 DataRow （id,entryid，业务日期）
        DataSet allDataSet;
        // Both queries are sorted by the aging date, but a union needs a fresh orderBy so rows
        // from the two sources interleave by date. If the normal query is empty, only the second
        // set is used, and that set is null when inverseBillIdSet was empty.
        if (EmptyUtils.isNotEmpty(paidDataSet)){
            if (EmptyUtils.isNotEmpty(unexpectedPaidDataSet)){
                allDataSet = paidDataSet.union(unexpectedPaidDataSet).orderBy(new String[]{agingDate});
            }else {
                allDataSet = paidDataSet;
            }
        }else{
            allDataSet = unexpectedPaidDataSet;
        }
        // 转化 DataRow 转化为BadDebtVO
        try {
            // A new LinkedHashMap is passed each time, so bills come out in the order their first
            // row appears, that is, by earliest aging date.
            resultOfCommonBillVOS.addAll(buildCommonBillVOByPaid(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            // All three handles are closed even when building the VOs throws; allDataSet may be
            // the same object as one of the other two, or null.
            DataSetCloser.close(paidDataSet, unexpectedPaidDataSet, allDataSet);
        }
        return resultOfCommonBillVOS;
    }

    /**
     * @param prepareBillIds
     * @param prepareBillEntryIds
     * @return
     *
     * 排除已计提的单据及分录后取现有的所有单据头主键 id
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds , Set<Long> prepareBillEntryIds) {
        // Same flow as the single-set overload, but also excludes entry ids that were already
        // accrued, so a bill accrued for some entries can still return its other entries.
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);
        // 获取计提方案
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        // 排除本期计提过的
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // Both conditions are joined with and, so a row passes only when neither its bill id nor
        // its entry id was accrued before.
        accruedBillIdFilter.and("entry.id","not in",prepareBillEntryIds);
        // 账龄日期不晚于本期末
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));
        // 已审核且未结算金额不为0的预付单
        QFilter paidFilter = getPaidFilter();
        // 正常计提预付单
        DataSet paidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, paidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        // 反写过程使用
        DataSet unexpectedPaidDataSet = null;
        if (!inverseBillIdSet.isEmpty()){
            // 反写过程数据
            QFilter unexpectedPaidFilter = getUnexpectedPaidFilter(inverseBillIdSet);
            // 特殊过程计提预付单
            unexpectedPaidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[]{accrualSchemeFilter, unexpectedPaidFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }
        // 本期计提预付单 DataRow （id,entryid，业务日期）
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(paidDataSet)){
            if (EmptyUtils.isNotEmpty(unexpectedPaidDataSet)){
                // When the same entry comes from both queries it appears twice in the union, and
                // buildCommonBillVOByPaid adds its id to that bill's entry list once per row.
                allDataSet = paidDataSet.union(unexpectedPaidDataSet).orderBy(new String[]{agingDate});
            }else {
                allDataSet = paidDataSet;
            }
        }else{
            allDataSet = unexpectedPaidDataSet;
        }
        // 转化 DataRow 转化为BadDebtVO
        try {
            resultOfCommonBillVOS.addAll(buildCommonBillVOByPaid(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            DataSetCloser.close(paidDataSet, unexpectedPaidDataSet, allDataSet);
        }
        return resultOfCommonBillVOS;
    }

    /**
     * @param subBillIds
     * @return
     * 重复计提取现有单据id筛选对应的预付单
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // The aging date field is added to the selector because convertPaidBillToVO reads it as
        // the VO's bizDate and the query sorts by it.
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        selector.add(agingDate);
        // 筛选
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        // 查询
        try (DataSet paidDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(), AdjustExchHelper.generateSelector(new ArrayList<>(selector)), idAndEntryIdFilter.toArray(), agingDate)) {
            // 转化为单据VO
            return convertPaidBillToVO(paidDataSet);
        }
    }

    /**
     *
     * @return
     *
     * 重复计提计算过程中影响预付单金额的关联表单处理
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        // Settle records are loaded in two passes, first where a prepaid bill is the main side and
        // then where it is an assist entry, and both sides are converted from every record loaded.
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);
        // 结算记录单-预付单
        String settleSelector = getSettleSelector();
        // 结算主方
        QFilter settleMainFilter = getSettleMainFilter();
        // 找结算主方是预付单,结算日期大于本期的数据
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());

        // Primary keys of the first pass are collected so the second pass can skip those records;
        // convertSettleBillToVO already scans the entries of main-side records, so loading one
        // twice would count its settled amounts twice.
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // 结算辅方要找在主方里面不存在的数据的，预付单,结算日期大于本期的数据
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);

        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());

        // ArrayUtils.addAll joins the two result arrays into one, main-side records first.
        DynamicObject[] settleRecordArr = (DynamicObject[])ArrayUtils.addAll(settleMainDatas, settleAssistDatas);


        // This call also fills inverseBillIdSet with every prepaid entry id found, which
        // getBillIds later uses for its second query.
        badDebtCalculateVOs.addAll(convertSettleBillToVO(settleRecordArr,inverseBillIdSet));

        // 返回值处理，同一分录金额累加
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // Several settlements can hit one prepaid entry, so VOs are merged by entry id: for
        // example, settled amounts of 300 and 200 on entry 1001 give one VO with balance 500, and
        // the local balances are summed the same way.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs){
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null){
                // The first VO seen for an entry is kept in the map and changed in place, so its
                // bill type and bill id stay as they were on that first VO.
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("PaidBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            }else{
                processBillVOMap.put(calculateVO.getBillEntryId(),calculateVO);
            }
        }
        return processBillVOMap;
    }

    /**
     * @return
     *
     * 预付单查询字段
     */
    @Override
    public Set<String> getOriginSelector() {
        // Fields read by convertPaidBillToVO: header values for exchange rate and counterparty,
        // and entry amounts for balance and local amounts.
        Set<String> selector = new HashSet<>(16);
        // 预付单字段
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("exratedate");
        selector.add("currency");
        selector.add("payeetype");
        selector.add("payee");
        selector.add("usage");
        selector.add("quotation");
        // 分录字段
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettledamt");
        selector.add("entry.e_localamt");
        selector.add("entry.e_actamt");

        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // Offset fields are added only when the scheme offsets against prepaid bills and names
        // fields, the same test convertPaidBillToVO uses before it reads them to build the offset
        // key.
        if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null && "ap_paidbill".equals(accrualScheme.getOffsetBillEntity())){
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    /**
     * @return
     *
     * 实体标识
     */
    @Override
    public String getEntityKey() {
        return "ap_paidbill";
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
     * 预付单过滤条件：已审核、本组织、未结算金额不为0
     * @return
     */
    private QFilter getPaidFilter() {
        // 过滤规则
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        // The test is not equal to zero rather than greater than zero, so entries with a negative
        // unsettled amount are accrued too.
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }

    /**
     * @param paidBillIdSet
     * 获取反写过程的过滤条件 分录id in过程单分录 id && 业务日期<=本期结束日期 && 组织
     */
    private QFilter getUnexpectedPaidFilter(Set<Object> paidBillIdSet) {
        // This filter leaves out getPaidFilter's status and unsettled amount tests, so settled
        // entries pass; getBillIds still adds the scheme, accrued-id and aging-date filters.
        QFilter filter = new QFilter("entry.id", "in", paidBillIdSet);
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     *
     * @param paidDataSet
     * @param temporaryVOMap 按单据 id 归并分录
     *                       本期计提预付单 DataRow 转化为公共单据VO
     */
    private List<BadDebtCommonVO> buildCommonBillVOByPaid(DataSet paidDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {
        // Rows are grouped by bill id: the first row of a bill creates its VO with that entry id,
        // and later rows add their entry ids to it. A null or empty data set gives whatever the
        // passed map already holds.
        if(EmptyUtils.isNotEmpty(paidDataSet)){
            for(Row row : paidDataSet){
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // 如果value为空创建
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))){
                    // Ids arrive as generic row values, so they are converted to long through
                    // their string form.
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId,commonBillVO);
                }else {
                // 如果value不为空，追加当前分录的entryId
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * @param subbillids
     * @return
     * 获取预付单数据的筛选规则 通过id筛选页头 & 通过entryIds筛选对应的分录
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subbillids) {
        // The sets are sized by the number of VOs; the bill id set ends with one element per
        // distinct bill, and the entry set collects the entry ids of all of them.
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (BadDebtCommonVO commonBillVO : subbillids){
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }


    /**
     * @param paidDataSet
     * @return
     *
     * 把DataSet转化为BadDebtCalculateVO，为后续计提准备数据
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertPaidBillToVO(DataSet paidDataSet) {
        // The map is keyed by entry id and keeps query order, which is aging date order; if two
        // rows had the same entry id, the later row would replace the earlier one.
        LinkedHashMap<Object,BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if (paidDataSet != null){
            for (Row row : paidDataSet){
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ap_paidbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("payeetype"));
                vo.setAsstactId(row.getLong("payee"));
                vo.setRemark(row.getString("usage"));
                // 计提方案可配置
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // Quotation "0" means the exchange rate is multiplied in, otherwise the balance is
                // divided by it. With a balance of 100, a rate of 6.5 and precision 2, the first
                // branch gives 650.00; with a rate of 0.5 the second gives 200.00. Both round half
                // up to the context precision.
                if ("0".equals(row.getString("quotation"))){
                    vo.setLocalBalance(vo.getBalance().multiply(vo.getExchangeRate()).setScale(badDebtContext.getPrecision(), RoundingMode.HALF_UP));
                }else {
                    vo.setLocalBalance(vo.getBalance().divide(vo.getExchangeRate(),badDebtContext.getPrecision(), RoundingMode.HALF_UP));
                }
                vo.setQuotation(row.getString("quotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_actamt"));
                vo.setRecamountlocal(row.getBigDecimal("entry.e_localamt"));
                vo.setExrateDate(row.getDate("exratedate"));
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                final DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();

                // The offset key is built only under the same condition that added the offset
                // fields to the selector in getOriginSelector.
                if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null && "ap_paidbill".equals(accrualScheme.getOffsetBillEntity())){
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Maps each offset field to whether an empty value on it may still match, as
                    // set on the scheme's offset rules.
                    Map<String,Boolean> nullMatch = new HashMap<>(8);
                    for(AccrualOffsetVo offsetVo : offsetVoList){
                        nullMatch.put(offsetVo.getOffsetbillfield(),offsetVo.isNullmatch());
                    }
                    // Values of the offset fields are joined in the scheme's order with no
                    // separator. Decimals drop trailing zeros, so 12.500 becomes 12.5, and dates
                    // are formatted in the system time zone, so currency 7 and amount 12.500 give
                    // the key 712.5.
                    for(String ruleField : accrualScheme.getOffsetedField()){
                        Object dimensionValue  = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)){
                            if(dimensionValue instanceof BigDecimal){
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            }else if(dimensionValue instanceof Date){
                                LocalDateTime localDateTime =((Date) dimensionValue).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            }else {
                                offsetKey.append(dimensionValue);
                            }
                        } else {
                            // An empty value adds the literal NULL when the rule allows empty
                            // values to match. Otherwise the key is cleared and the loop stops, so
                            // the entry gets no offset key.
                            if (nullMatch.get(ruleField)){
                                offsetKey.append("NULL");
                            }else {
                                // 如果字段为空且不匹配，直接中断并清空offsetKey
                                offsetKey = new StringBuilder();
                                break;
                            }
                        }
                    }
                    // An empty key, from a cleared builder or from having no fields to read,
                    // leaves the VO's offset key unset rather than set to an empty string.
                    String key = offsetKey.toString();
                    if (!"".equals(key)){
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }
                // 处理扩展字段
                extendFieldVoluation(vo,row);
                // 按分录id放入结果
                billVOMap.put(vo.getBillEntryId(),vo);
                logger.info(String.format("PaidBadDebtBillHandler -- convertPaidBillToVO 预付：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            }
        }
        return billVOMap;
    }


    /**
     * 结算记录单实体的筛选字段
     */
    private String getSettleSelector(){
        // The header fields describe the main side of a settlement and the entry fields the assist
        // sides; convertSettleBillToVO reads both, and the list is joined into the comma-separated
        // string that load expects.
        List<String> selector = new ArrayList<>(16);
        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        return StringUtils.join(selector.toArray(),",");
    };

    /**
     * 过程单据结算记录的过滤条件-主方
     */
    private QFilter getSettleMainFilter(){
        // Picks settle records in this org whose main side is a prepaid bill dated no later than
        // the period end but settled after it; those settlements still counted toward the bill's
        // balance at the period end.
        QFilter filter;
        filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        // 要找预付单
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        // 业务日期不晚于计提的结束日期
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Collects the primary keys of the main-side records; an empty or null array gives an empty
     * set.
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas){
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)){
            for(DynamicObject data : settleMainDatas){
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * Same date and org rules as the main-side filter, but applied to assist entries that point at
     * prepaid bills, using the entry's bill date instead of the main business date.
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds){
        QFilter filter;
        filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // 主方数据中不存在的结算记录
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        // 要找预付单
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        // 单据业务日期不晚于计提的结束日期
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Each prepaid side of a record becomes a VO typed ap_settlerecord: the main side takes the
     * record's total settled amounts, and each assist entry takes its own settled amounts. The
     * given set is filled in place with the entry id of every VO made.
     */
    private Set<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr,Set<Object> inverseBillIdSet){
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        // A null array returns an empty set; the result is a set, so how duplicate VOs collapse
        // depends on BadDebtCalculateVO's equality.
        if (settleRecordArr != null){
            for (DynamicObject bill : settleRecordArr){
                // 结算主方是预付单
                if ("ap_paidbill".equals(bill.get("billentity"))){
                    // A main-side record yields one VO for the main bill entry, carrying the whole
                    // record's settled amounts.
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                    logger.info(String.format("PaidBadDebtBillHandler -- convertSettleBillToVO 预付结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));

                    // 反写过程-数据放入
                    inverseBillIdSet.add(vo.getBillEntryId());
                }
                // 辅方
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                // Every entry is checked, including those of records loaded for their main side,
                // so a record that has prepaid bills on both sides yields a VO for each side.
                for (DynamicObject entry : entries) {
                    // 结算辅方是预付单
                    if ("ap_paidbill".equals(entry.get("e_billentity"))){
                        // The entry id of the VO is the prepaid bill's entry, not the settle
                        // record's entry, so getProcessBills can sum it with the other settlements
                        // of that prepaid entry.
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ap_settlerecord");
                        vo.setBillId(entry.getLong("billid"));
                        vo.setBillEntryId(entry.getLong("billentryid"));
                        vo.setBalance(entry.getBigDecimal("settleamt"));
                        vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("PaidBadDebtBillHandler -- convertSettleBillToVO 预付结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                                vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));

                        // 反写过程-数据放入
                        inverseBillIdSet.add(vo.getBillEntryId());
                    }
                }
            }
        }
        return voList;
    }
}
