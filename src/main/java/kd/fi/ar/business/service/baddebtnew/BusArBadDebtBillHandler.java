/*
 * Selects receivable estimate documents (entity ar_busbill) for bad-debt accrual and turns them
 * into calculation VOs. getProcessBills reads adjustment documents booked after the period end,
 * records their source entry ids in the shared inverseBillIdSet, and rolls the amounts of chained
 * reversals up onto the source entry. getBillIds lists the bill and entry ids of audited,
 * non-adjustment documents that are old enough under the accrual scheme. It also adds the reversed
 * source entries named in inverseBillIdSet, which in this class only getProcessBills fills, so
 * that call has to come first on the same instance for those entries to appear. getBills reloads
 * the chosen entries with full fields and builds each VO, including its offset key.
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
import kd.bos.orm.query.QFilter;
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

public class BusArBadDebtBillHandler extends AbstractBadDebtBillHandler{

    public BusArBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }


    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);

        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();

        // 计提方案过滤条件
        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        // 排除已参与计提的单据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);

        // 账龄起算日期
        String agingDate = accrualScheme.getAgingDateEntity();

        // 计算账龄天数后大于等于计提期间
        QFilter agingDateFilter = new QFilter(agingDate
                , "<="
                , DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        // 基础数据条件
        QFilter busFilter = getBusFilter();

        // One row per entry, sorted by the scheme's aging date field. The date filter keeps
        // entries whose aging date is on or before the cutoff that DateUtils.getLastDay returns
        // for the context end date and the scheme's aging start day. busFilter limits rows to
        // audited non-adjustment documents of the org that still have a nonzero unwritten-off
        // amount.
        DataSet busDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual"
                , getEntityKey()
                , "id,entry.id," + agingDate
                , new QFilter[]{busFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}
                , agingDate);

        // Stays null when no reversed source entries have been collected; the merge and grouping
        // steps below handle that null.
        DataSet unexpectedBusDataSet = null;

        // The second query swaps busFilter for getUnexpectedBusFilter, which has neither the
        // nonzero unwritten-off test nor the isperiod test. A source entry reversed after the
        // period end is therefore still selected even when its current unwritten-off amount is
        // zero. The scheme, exclusion and aging filters still apply.
        if (!inverseBillIdSet.isEmpty()) {
            // 冲回单对应的原始单据条件
            QFilter unexpectedBusFilter = getUnexpectedBusFilter(inverseBillIdSet);

            // 特殊基础数据查询
            unexpectedBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual"
                    , getEntityKey()
                    , "id,entry.id," + agingDate
                    , new QFilter[]{unexpectedBusFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}
                    , agingDate);
        }

        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(busDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedBusDataSet)) {
                // union joins two result sets that were each sorted on their own, so the combined
                // set is sorted again to keep the oldest aging dates first.
                allDataSet = busDataSet.union(unexpectedBusDataSet).orderBy(new String[]{agingDate});
            } else {
                allDataSet = busDataSet;
            }
        } else {
            // Can still be null here when neither query produced rows; buildCommonBillVOByBus then
            // returns an empty list.
            allDataSet = unexpectedBusDataSet;
        }

        try {
            // A fresh map for each call, so grouping never carries bills over from an earlier
            // call.
            resultOfBadDebtCommonVOs.addAll(buildCommonBillVOByBus(allDataSet,new LinkedHashMap<>(32)));
        } finally {
            // Closes both query results and the union result, also when grouping throws.
            DataSetCloser.close(busDataSet, unexpectedBusDataSet, allDataSet);
        }

        return resultOfBadDebtCommonVOs;
    }

    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);

        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();

        // 计提方案过滤条件
        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        // 排除已参与计提的单据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // and() extends the same filter, so a row is dropped when its bill id is in prepareBillIds
        // or its entry id is in prepareBillEntryIds. Already prepared entries can thus be skipped
        // one by one while the other entries of the same bill stay selectable.
        accruedBillIdFilter.and("entry.id", "not in", prepareBillEntryIds);


        // 账龄起算日期
        String agingDate = accrualScheme.getAgingDateEntity();

        // 计算账龄天数后大于等于计提期间
        QFilter agingDateFilter = new QFilter(agingDate
                , "<="
                , DateUtils.getLastDay(badDebtContext.getEndDate(), accrualScheme.getAgingStartDay()));

        // 基础数据条件
        QFilter busFilter = getBusFilter();

        // Apart from the added entry-id exclusion, the query, the merge and the grouping below
        // match the single-argument overload.
        DataSet busDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual"
                , getEntityKey()
                , "id,entry.id," + agingDate
                , new QFilter[]{busFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}
                , agingDate);

        DataSet unexpectedBusDataSet = null;

        if (!inverseBillIdSet.isEmpty()) {
            // 冲回单对应的原始单据条件
            QFilter unexpectedBusFilter = getUnexpectedBusFilter(inverseBillIdSet);

            // 特殊基础数据查询
            unexpectedBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual"
                    , getEntityKey()
                    , "id,entry.id," + agingDate
                    , new QFilter[]{unexpectedBusFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}
                    , agingDate);
        }

        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(busDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedBusDataSet)) {
                allDataSet = busDataSet.union(unexpectedBusDataSet).orderBy(new String[]{agingDate});
            } else {
                allDataSet = busDataSet;
            }
        } else {
            allDataSet = unexpectedBusDataSet;
        }

        try {
            resultOfBadDebtCommonVOs.addAll(buildCommonBillVOByBus(allDataSet,new LinkedHashMap<>(32)));
        } finally {
            DataSetCloser.close(busDataSet, unexpectedBusDataSet, allDataSet);
        }

        return resultOfBadDebtCommonVOs;
    }

    /**
     * 按单据及分录ID查询业务单据
     * @param subBillIds
     * @return
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // The aging date field is added to the selector because convertBusBillToVO reads each VO's
        // bizDate from that column.
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        selector.add(agingDate);

        // 查询过滤器
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);

        // Sorted by aging date, and the returned LinkedHashMap keeps that order. The data set is
        // closed on return, after convertBusBillToVO has read every row into the map.
        try (DataSet busDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey()
                , AdjustExchHelper.generateSelector(new ArrayList<>(selector))
                , idAndEntryIdFilter.toArray()
                , agingDate)) {
            return convertBusBillToVO(busDataSet);
        }
    }


    /**
     * 期末处理单据信息
     * @return
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        // 过程单据信息
        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);



        // 冲回单据信息
        String adjustBusSelector = getAdjustBusSelector();

        // Only audited adjustment documents of the org booked after the period end; their amounts
        // are later added back onto the entries they reverse.
        QFilter adjustBusFilter = getAdjustBusFilter();

        // Has to run before the current-period filter is built, because convertAdjustBusBillToVO
        // adds each source entry id to inverseBillIdSet, and that filter reads the set.
        try (DataSet adjustBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey()
                , adjustBusSelector
                , new QFilter[]{adjustBusFilter}
                , "")) {

            // inverseBillIdSet 收集冲回单对应的原单分录ID

            // 期后冲回单汇总
            badDebtCalculateVOs.addAll(convertAdjustBusBillToVO(adjustBusDataSet, inverseBillIdSet));
        }


        // 当期冲回单据信息
        String currentPeriodAdjustBusSelector = getCurrentPeriodAdjustBusSelector();

        // Selects in-period adjustment entries whose own entry id is the source of an after-period
        // reversal, that is, reversals that were themselves reversed later. They act as links in a
        // reversal chain.
        QFilter currentPeriodAdjustBusFilter = getCurrentPeriodAdjustBusFliter(inverseBillIdSet);

        try (DataSet currentPeriodAdjustBusDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey()
                , currentPeriodAdjustBusSelector
                , new QFilter[]{currentPeriodAdjustBusFilter}
                , "bizdate")) {

            // 当期冲回单汇总
            badDebtCalculateVOs.addAll(convertCurrentPeriodAdjustBusBillToVO(currentPeriodAdjustBusDataSet));
        }

        // 按原单分录合并重复的单据
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);

        // Merges VOs by source entry id. The first VO for an entry is kept; each later one adds
        // its balance and local balance and its reversal entry id to it. Example: after-period
        // reversals of entry E with amounts 30 and 20 leave one VO for E with balance 50. The kept
        // VO's own reversal entry id joins its set only later, in recursionWoffBill.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.getWoffBillEntryIdSet().add(calculateVO.getWoffBillEntryId());
                // 加金额
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("BusArBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s)" +
                                ", (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                , vo.getBillType()
                , vo.getBillId()
                , vo.getBillEntryId()
                , vo.getBalance()
                , vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }

        /**
         * 递归统计
         */
        for (Map.Entry<Object, BadDebtCalculateVO> entry : processBillVOMap.entrySet()) {
            BadDebtCalculateVO calculateVO = entry.getValue();
            // The same VO is passed as both walk start and target, so every amount found down its
            // chain is added to this top-level entry.
            recursionWoffBill(processBillVOMap, calculateVO, calculateVO);
        }

        // The map also holds chain VOs keyed by reversal entry ids; once their amounts are rolled
        // into a source entry they stay in the map with zero balances.
        return processBillVOMap;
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
     * 暂估字段
     * 1. isadjust 单据的类型 冲回单还是原单
     * 2. entry.id   主键
     * 3. entry.e_recamount  暂估金额
     * 4. entry.e_reclocalamt  本位币暂估金额
     * 5. entry.e_material  物料
     * 6. entry.e_expenseitem  费用项目
     * 7. entry.e_unwoffamt  未核销金额
     * 8. entry.e_unwofflocamt  未核销本位币金额
     * @return
     */
    @Override
    public Set<String> getOriginSelector() {
        Set<String> selector = getBaseBillSelector();
        selector.add("isadjust");
        selector.add("entry.id");
        selector.add("entry.e_recamount");
        selector.add("entry.e_reclocalamt");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unwoffamt");
        selector.add("entry.e_unwofflocamt");
        // 冲销维度字段，用于拼接offsetKey
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // The same three conditions guard building the offset key in convertBusBillToVO, which
        // reads these dimension columns from each row by field name.
        if (accrualScheme.isOffset() && (accrualScheme.getOffsetedField() != null) && "ar_busbill".equals(accrualScheme.getOffsetBillEntity())) {
            selector.addAll(accrualScheme.getOffsetedField());
        }
        return selector;
    }

    @Override
    public String getEntityKey() {
        return "ar_busbill";
    }


    /**
     * 基础数据的基础filter
     * @return QFilter
     */
    private QFilter getBusFilter() {
        QFilter filter;
        // Period mode requires isperiod and sets no booking-date limit; the other branch requires
        // a booking date on or before the period end. Both branches require the org, audited
        // status, a non-adjustment document and a nonzero entry unwritten-off amount.
        if (badDebtContext.isPeriod()) {
            filter = new QFilter("org", "=", badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
            filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
        } else {
            filter = new QFilter("org", "=", badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
            filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
            filter.and(new QFilter("entry.e_unwoffamt", "<>", 0));
        }
        return filter;
    }

    /**
     * 查询冲回的业务单据
     * @return String
     */
    private String getAdjustBusSelector() {
        List<String> selector = new ArrayList<>(16);
        // 主键
        selector.add("id");
        // 分录主键
        selector.add("entry.id");
        // 被冲回的单据ID
        selector.add("entry.e_srcbillid");
        // 被冲回的单据分录ID
        selector.add("entry.e_srcentryid");
        // 暂估金额
        selector.add("entry.e_recamount");
        // 本位币暂估金额
        selector.add("entry.e_reclocalamt");
        // Joined into the comma-separated field list that queryDataSet takes.
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 查询冲回的业务单据 - filter
     * @return QFilter
     */
    private QFilter getAdjustBusFilter() {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        // Strictly after the period end: these reversals were not yet booked at the end date, so
        // their amounts count toward the reversed entry's balance.
        filter.and(new QFilter("bookdate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }


    /**
     * 冲回的业务单据，反算原单核销金额
     * @param adjustBusDataSet
     * @param busbillEntryIdSet
     * @return
     */
    private Set<BadDebtCalculateVO> convertAdjustBusBillToVO(DataSet adjustBusDataSet, final Set<Object> busbillEntryIdSet) {
        // Each row gives one VO pointed at the reversed source bill and entry, with the reversal's
        // own entry id as its woff id and the reversal's estimate amounts as its balances.
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (adjustBusDataSet != null) {
            // The passed set is the caller's inverseBillIdSet, so collecting the raw source entry
            // id of each row is a side effect that getCurrentPeriodAdjustBusFliter and getBillIds
            // rely on.
            for (Row row : adjustBusDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                vo.setBalance(row.getBigDecimal("entry.e_recamount"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_reclocalamt"));
                voList.add(vo);
                logger.info(String.format("BusArBadDebtBillHandler -- convertAdjustBusBillToVO 冲回：(BillType -- %s)" +
                                ", (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                                , vo.getBillType()
                                , vo.getBillId()
                        , vo.getBillEntryId()
                        , vo.getBalance()
                        , vo.getLocalBalance()));
                // 收集原始单据分录的id
                busbillEntryIdSet.add(row.get("entry.e_srcentryid"));
            }
        }
        return voList;
    }

    /**
     * 查询冲回单据对应的原始单据
     * @param busbillIdSet
     * @return
     */
    private QFilter getUnexpectedBusFilter(final Set<Object> busbillIdSet) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.FALSE));
        // The collected ids are entry ids, so this matches entries rather than whole bills.
        // Booking date, audited status and non-adjustment are still required, but not a nonzero
        // unwritten-off amount.
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        return filter;
    }

    /**
     * 获取冲回单据选择
     * @return
     */
    private String getCurrentPeriodAdjustBusSelector() {
        List<String> selector = new ArrayList<>(16);
        // 主键
        selector.add("id");
        // 分录主键
        selector.add("entry.id");
        // 被冲回的单据ID
        selector.add("entry.e_srcbillid");
        // 被冲回的单据分录ID
        selector.add("entry.e_srcentryid");
        // 暂估金额
        selector.add("entry.e_recamount");
        // 本位币暂估金额
        selector.add("entry.e_reclocalamt");
        // Same fields as getAdjustBusSelector, because rows from both queries go through the same
        // VO mapping.
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 当期冲回单据过滤条件
     * @return
     */
    private QFilter getCurrentPeriodAdjustBusFliter(final Set<Object> busbillIdSet) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // Only adjustment entries whose own id was collected as a source entry of an after-period
        // reversal.
        filter.and(new QFilter("entry.id", "in", busbillIdSet));
        filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("isadjust", "=", Boolean.TRUE));
        filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        return filter;
    }

    /**
     * 当期冲回的业务单据，金额记为0
     * @param currentPeriodAdjustBusDataSet
     * @return
     */
    private Set<BadDebtCalculateVO> convertCurrentPeriodAdjustBusBillToVO(DataSet currentPeriodAdjustBusDataSet) {
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (currentPeriodAdjustBusDataSet != null) {
            for (Row row : currentPeriodAdjustBusDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_busbill");
                vo.setWoffBillEntryId(row.getLong("entry.id"));
                vo.setBillId(row.getLong("entry.e_srcbillid"));
                vo.setBillEntryId(row.getLong("entry.e_srcentryid"));
                // Zero amounts leave the merged balance unchanged; the VO only contributes its
                // woff entry id. This lets recursionWoffBill walk from an original entry through
                // an in-period reversal to the after-period reversal of that reversal.
                vo.setBalance(BigDecimal.ZERO);
                vo.setLocalBalance(BigDecimal.ZERO);
                voList.add(vo);
                logger.info(String.format("BusArBadDebtBillHandler -- convertCurrentPeriodAdjustBusBillToVO 当期冲回：(BillType -- %s)" +
                        ", (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                        , vo.getBillType()
                        , vo.getBillId()
                        , vo.getBillEntryId()
                        , vo.getBalance()
                        , vo.getLocalBalance()));
            }
        }
        return voList;
    }

    /**
     * 构建相同的vo
     * @param busDataSet
     * @param temporaryVOMap
     * @return
     */
    private List<BadDebtCommonVO> buildCommonBillVOByBus (DataSet busDataSet
            ,final LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap){
        // Groups rows into one VO per bill id, listing its entry ids. The LinkedHashMap keeps
        // bills in first-seen order, so the aging-date sort carries over. Example: rows (B1,e1),
        // (B2,e3), (B1,e2) give [B1:{e1,e2}, B2:{e3}].
        if (EmptyUtils.isNotEmpty(busDataSet)) {
            for (Row row : busDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // Only the first row of a bill creates its VO; later rows of that bill add their
                // entry id to it.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO badDebtCommonVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    badDebtCommonVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, badDebtCommonVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
        return new ArrayList<>(temporaryVOMap.values());
    }


    /**
     * 根据VO 构建过滤器
     * @param subBillIds
     * @return
     */
    private QFilter getFilterByCommonVO(final List<BadDebtCommonVO> subBillIds) {
        // Ids from every VO are pooled into two sets, so the query accepts any row whose bill id
        // and entry id each appear anywhere in the list. An empty list gives empty in-lists.
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());

        for (BadDebtCommonVO badDebtCommonVO : subBillIds) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }

        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id","in",entryIdSet));

        return filter;
    }


    /**
     * 暂估单据转化为后续使用VO
     * @param busDataSet
     * @return
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertBusBillToVO(DataSet busDataSet) {
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if (busDataSet != null) {
            for (Row row : busDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_busbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setRemark(row.getString("remark"));

                // bizDate is taken from the scheme's aging date field, so the aging start field
                // set in the scheme decides this date.
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));

                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                // Local and original balances come from the entry's unwritten-off amounts, not the
                // estimate amounts, which are stored separately in the recamount fields.
                vo.setLocalBalance(row.getBigDecimal("entry.e_unwofflocamt"));


                // 物料和费用项目
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));

                // 未核销金额
                vo.setBalance(row.getBigDecimal("entry.e_unwoffamt"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                // 汇率报价方式
                vo.setQuotation(row.getString("quotation"));
                // 原币暂估金额
                vo.setRecamount(row.getBigDecimal("entry.e_recamount"));
                // 本币暂估金额
                vo.setRecamountlocal(row.getBigDecimal("entry.e_reclocalamt"));
                // 汇率日期
                vo.setExrateDate(row.getDate("exratedate"));
                // 冲销字段主键的拼接
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();

                // An offset key is built only when offsetting is on, offset fields are set and the
                // offset entity is ar_busbill; otherwise the VO gets no offset key.
                if (accrualScheme.isOffset() && (accrualScheme.getOffsetedField() != null) && "ar_busbill".equals(accrualScheme.getOffsetBillEntity())) {
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Per field, whether an empty value may still match, keyed by offsetbillfield
                    // and looked up by the offset field names below.
                    Map<String, Boolean> nullMatch = new HashMap<>(8);
                    for (AccrualOffsetVo offsetVo : offsetVoList) {
                        // 是否查空
                        nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                    }
                    // Values are appended without separators in the order of getOffsetedField.
                    // Decimals lose trailing zeros and dates become yyyy-MM-dd HH:mm:ss in the
                    // system zone. Example: "ABC", 12.50 and an empty value that may match give
                    // "ABC12.5NULL".
                    for (String ruleField : accrualScheme.getOffsetedField()) {
                        Object dimensionValue = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)) {
                            // 匹配key的拼接
                            if (dimensionValue instanceof BigDecimal) {
                                // 去掉末尾的零
                                offsetKey.append( ((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            } else if (dimensionValue instanceof Date) {
                                // 日期格式化
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            } else {
                                offsetKey.append(dimensionValue);
                            }

                        } else {
                            // An empty value whose field does not allow empty matching clears the
                            // key and stops the loop, so the entry takes no part in offsetting;
                            // allowed empties append the literal NULL.
                            if (!nullMatch.get(ruleField)) {
                                // 字段为空且不允许空值匹配，就不开启冲销
                                offsetKey = new StringBuilder();
                                break;
                            } else {
                                offsetKey.append("NULL");
                            }
                        }
                    }


                    String key = offsetKey.toString();

                    // Sets the key only when it is non-empty, so a cleared key leaves the VO's
                    // offsetKey untouched.
                    if (!"".equals(key)) {
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }

                // The extension hook runs after every standard field is set and before the VO is
                // stored.
                extendFieldVoluation(vo, row);
                // Keyed by entry id; a second row for the same entry replaces the VO but keeps the
                // position of the first.
                billVOMap.put(vo.getBillEntryId(), vo);
                logger.info(String.format("BusArBadDebtBillHandler -- convertBusBillToVO 暂估：(BillType -- %s)" +
                                ", (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                        , vo.getBillType()
                        , vo.getBillId()
                        , vo.getBillEntryId()
                        , vo.getBalance()
                        , vo.getLocalBalance()));
            }
        }
        return billVOMap;
    }

    /**
     * 递归累加多次冲回的金额到原单
     * @param calculateVOMap
     * @param recursionVO
     * @param calculateVO
     */
    private void recursionWoffBill(final Map<Object, BadDebtCalculateVO> calculateVOMap
            , BadDebtCalculateVO recursionVO
            , BadDebtCalculateVO calculateVO) {
        // The walk starts by adding the VO's own reversal entry id to its set, which covers the
        // first VO of a merge group. Each id in the set is looked up as a source entry, that is, a
        // reversal that was reversed in turn, and deeper levels are handled before the current
        // one. Example: E is reversed by r1, and r1 is reversed by r2 with amount 40; the map
        // entry for r1 is found and its 40 is added to E.
        Set<Long> woffBillEntryIdSet = recursionVO.getWoffBillEntryIdSet();
        woffBillEntryIdSet.add(recursionVO.getWoffBillEntryId());

        for (Long woffBillEntryId : woffBillEntryIdSet) {
            BadDebtCalculateVO woffVO = calculateVOMap.get(woffBillEntryId);
            if (woffVO != null) {
                // 递归查询
                recursionWoffBill(calculateVOMap, woffVO, calculateVO);
                // Amounts are always added to calculateVO, the top-level entry, not to the
                // intermediate VO, so a whole chain collapses onto the entry that started the
                // walk.
                calculateVO.setBalance(calculateVO.getBalance().add(woffVO.getBalance()));
                calculateVO.setLocalBalance(calculateVO.getLocalBalance().add(woffVO.getLocalBalance()));
                // Zeroing the chain VO counts its amount only once, even when the outer loop later
                // visits that VO as a top-level entry or reaches it again through another chain.
                woffVO.setBalance(BigDecimal.ZERO);
                woffVO.setLocalBalance(BigDecimal.ZERO);
                logger.info(String.format("BusArBadDebtBillHandler -- recursionWoffBill 多次冲回金额累加：(BillType -- %s)" +
                                ", (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)"
                        , calculateVO.getBillType()
                        , calculateVO.getBillId()
                        , calculateVO.getBillEntryId()
                        , calculateVO.getBalance()
                        , calculateVO.getLocalBalance()));
            }
        }
    }


}
