/*
 * Gathers receivable bills (entity ar_finarbill) for bad-debt accrual. It finds candidate bill and
 * entry ids, loads their open balances, and loads settlement records that are either settlements
 * dated after the period end or bad-debt write-offs. Every query is scoped by the context's org,
 * end date and accrual scheme. Each query switches between entry rows (entry.*) and payment-plan
 * rows (planentity.*) according to isMaterialSettle. getProcessBills adds each settled receivable
 * entry id to the shared inverseBillIdSet, which getBillIds reads for its second query, so those
 * ids only reach getBillIds calls made after getProcessBills.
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
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

/*** Description 坏账计提 应收单业务处理器
 */
public class FinArBadDebtBillHandler extends AbstractBadDebtBillHandler {

    /**
     * The base class keeps the context; every filter below reads org id, start and end dates,
     * period flag, settle mode and accrual scheme from badDebtContext.
     */
    public FinArBadDebtBillHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     *
     * 查询业务单据ID
     * @param prepareBillIds 已累计成行业务单据ID集合
     * @return 业务单据
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();

        // The scheme condition, the exclusion of already accumulated bill ids and the aging-date
        // limit are shared by both queries, so the second query cannot bring back bills the first
        // would drop.
        QFilter accrualSchemeFilter = accrualScheme.getCondition();
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        String agingDate = accrualScheme.getAgingDateEntity();

        // 日期过滤条件
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(),
                accrualScheme.getAgingStartDay()));

        // Audited, org-scoped bills with a nonzero unsettled amount; see getFinFilter for the
        // period and non-period variants.
        QFilter finFilter = getFinFilter();
        // Only id, the entry or plan id and the aging date are read here, sorted by the aging
        // date; balances are loaded later by getBills.
        DataSet finDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                getFinIdSelector() + "," + agingDate,
                new QFilter[]{finFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        DataSet unexpectedFinDataSet = null;
        // The second query runs only when inverseBillIdSet holds entry ids, that is after
        // getProcessBills has found settled receivable entries.
        if (!inverseBillIdSet.isEmpty()) {
            QFilter unexpectedFinFilter = getUnexpectedFinFilter(inverseBillIdSet);
            unexpectedFinDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                    getFinIdSelector() + "," + agingDate,
                    new QFilter[]{unexpectedFinFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }
        DataSet allDataSet;
        // The union is sorted again by aging date so the merged rows keep the same order as a
        // single query. If the first result is empty, the second is used even when it is null;
        // buildCommonBillVOByBus yields an empty list for a null or empty dataset.
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedFinDataSet)) {
                allDataSet = finDataSet.union(unexpectedFinDataSet).orderBy(new String[]{agingDate});
            } else {
                allDataSet = finDataSet;
            }
        } else {

            allDataSet = unexpectedFinDataSet;
        }
        try {
            // A fresh LinkedHashMap keeps bills in the order their first row appears, which is
            // aging-date order.
            resultOfBadDebtCommonVOs.addAll(buildCommonBillVOByBus(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            // The union result is a separate DataSet from its two sources, so all three are passed
            // to the closer, whichever branch was taken.
            DataSetCloser.close(finDataSet, unexpectedFinDataSet, allDataSet);
        }
        return resultOfBadDebtCommonVOs;
    }

    /**
     * 获取业务单据id、entryId
     *
     * @param prepareBillIds      主表id列表
     * @param prepareBillEntryIds 分录Id
     * @return 单据ID列表
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();

        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        // 已累计成行业务单据ID集合
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // Unlike the one-argument overload, rows are also excluded at entry level. For example, a
        // bill whose id is not in prepareBillIds still loses entry 77 if 77 is in
        // prepareBillEntryIds.
        accruedBillIdFilter.and(getEntryIdKey(), "not in", prepareBillEntryIds);
        String agingDate = accrualScheme.getAgingDateEntity();
        // 日期过滤条件
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(),
                accrualScheme.getAgingStartDay()));
        QFilter finFilter = getFinFilter();
        // From here on the flow matches the one-argument overload: open-bill query, optional query
        // over inverseBillIdSet, merge, grouping, closing.
        DataSet finDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                getFinIdSelector() + "," + agingDate,
                new QFilter[]{finFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        DataSet unexpectedFinDataSet = null;
        if (!inverseBillIdSet.isEmpty()) {
            QFilter unexpectedFinFilter = getUnexpectedFinFilter(inverseBillIdSet);
            unexpectedFinDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
                    getFinIdSelector() + "," + agingDate,
                    new QFilter[]{unexpectedFinFilter, accrualSchemeFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }
        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedFinDataSet)) {
                allDataSet = finDataSet.union(unexpectedFinDataSet).orderBy(new String[]{agingDate});
            } else {
                allDataSet = finDataSet;
            }
        } else {

            allDataSet = unexpectedFinDataSet;
        }

        try {
            resultOfBadDebtCommonVOs.addAll(buildCommonBillVOByBus(allDataSet, new LinkedHashMap<>(32)));
        } finally {
            DataSetCloser.close(finDataSet, unexpectedFinDataSet, allDataSet);
        }
        return resultOfBadDebtCommonVOs;
    }

    /**
     * 获取应收单剩余未结算金额
     *
     * @param subBillIds 待结算业务单据id列表
     * @return 业务单据剩余未结算金额list
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // getSelector comes from the base class; the aging-date field is added so
        // convertFinBillToVO can read the business date from the row.
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        selector.add(agingDate);

        // Bill ids and entry ids are both filtered, so only the entries collected by getBillIds
        // are returned, not every entry of those bills.
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);

        // Rows are sorted by aging date and the dataset is closed by try-with-resources after
        // conversion, even if conversion throws.
        try (DataSet finDataSet = QueryServiceHelper.queryDataSet("adjustexchange", getEntityKey(),
                AdjustExchHelper.generateSelector(new ArrayList<>(selector)), idAndEntryIdFilter.toArray(), agingDate)) {


            return convertFinBillToVO(finDataSet);
        }
    }

    /**
     * 获取过程单据
     *
     * @return 过程单据对应VO
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {

        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);

        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);

        String settleSelector = getSettleSelector();

        // Main-side records: settled after the end date on receivables whose business date is on
        // or before it.
        QFilter settleMainFilter = getSettleMainFilter();
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleMainFilter.toArray());

        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);

        // Assist-side records have a receivable entry dated on or before the end date. Ids already
        // loaded as main records are excluded so no settlement record is loaded twice.
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());

        // Both arrays are merged so main and assist records go through one conversion, which also
        // fills inverseBillIdSet with every receivable entry id it finds.
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        badDebtCalculateVOs.addAll(convertSettleBillToVO(settleRecordArr, inverseBillIdSet));

        // Amounts are summed per entry id. For example, two records settling 300 and 200 on entry
        // 501 give one VO with balance 500; the first VO seen becomes the accumulator.
        for (BadDebtCalculateVO calculateVO : badDebtCalculateVOs) {
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("FinArBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：" +
                                "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                "(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }


    @Override
    public Set<String> getOriginSelector() {
        // In material-settle mode the entry's receivable, unsettled, material and expense-item
        // fields are added; otherwise the payment plan's id, unsettled and price-tax fields.
        // convertFinBillToVO reads exactly these columns.
        Set<String> selector = getBaseBillSelector();
        if (badDebtContext.isMaterialSettle()) {
            selector.add("entry.id");
            selector.add("entry.e_recamount");
            selector.add("entry.e_reclocalamt");
            selector.add("entry.e_material");
            selector.add("entry.e_expenseitem");
            selector.add("entry.e_unsettleamt");
            selector.add("entry.e_unsettlelocalamt");
        } else {
            selector.add("planentity.id");
            selector.add("planentity.unplansettleamt");
            selector.add("planentity.unplansettlelocamt");
            selector.add("planentity.planpricetax");
            selector.add("planentity.planpricetaxloc");
        }


        return selector;
    }


    /**
     * 获取坏账核销单据
     *
     * @return 坏账核销单据对应VO
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        Map<Object, BadDebtCalculateVO> lossBillVOMap = new HashMap<>(64);

        String settleSelector = getSettleSelector();
        QFilter settleFilter = getSettleFilter();
        // Loads bad-debt-loss settlement records within the window of getSettleFilter.
        DynamicObject[] settleDatas = BusinessDataServiceHelper.load("ap_settlerecord", settleSelector, new QFilter[]{settleFilter});

        if (settleDatas != null) {
            for (DynamicObject bill : settleDatas) {
                // Only the main side counts here; assist entries of write-off records are not
                // read.
                if ("ar_finarbill".equals(bill.get("billentity"))) {
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    // Write-offs on the same entry are summed into the first VO stored for it,
                    // e.g. 100 and 50 on entry 9 give 150.
                    BadDebtCalculateVO tempVO = lossBillVOMap.get(vo.getBillEntryId());
                    if (tempVO != null) {
                        tempVO.setBalance(tempVO.getBalance().add(vo.getBalance()));
                        tempVO.setLocalBalance(tempVO.getLocalBalance().add(vo.getLocalBalance()));
                        logger.info(String.format("FinArBadDebtBillHandler -- getBadDebtLossBill loss单据金额累加：" +
                                        "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                        "(Balance -- %s),(LoaclBalance -- %s)",
                                vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                    } else {
                        lossBillVOMap.put(vo.getBillEntryId(), vo);
                    }
                }
            }
        }

        return lossBillVOMap;
    }

    /**
     * 获取坏账核销单据过滤条件
     *
     * @return 坏账核销过滤条件
     */
    private QFilter getSettleFilter() {
        // Write-offs for this org and entity dated up to the end date, on bills whose business
        // date is also up to the end date.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("settlerelation", "=", SettleRelationEnum.BADDEBTLOSS.getValue()));
        // Outside period mode the window also has a lower bound at the start date; in period mode
        // every write-off up to the end date is included.
        if (!badDebtContext.isPeriod()) {
            filter.and(new QFilter("settledate", ">=", badDebtContext.getStartDate()));
        }
        return filter;
    }

    private QFilter getFilterByCommonVOForSettle(List<BadDebtCommonVO> badDebtCommonVOs) {
        Set<Long> idSet = new HashSet<>(badDebtCommonVOs.size());
        Set<Long> entryIdSet = new HashSet<>(badDebtCommonVOs.size());
        for (BadDebtCommonVO badDebtCommonVO : badDebtCommonVOs) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        QFilter filter = new QFilter("mainbillid", "in", idSet);
        if (badDebtContext.isMaterialSettle()) {
            filter.and(new QFilter("mainbillentryid", "in", entryIdSet));
        }
        return filter;
    }

    /**
     * 结算记录数据处理
     *
     * @param settleRecordArr 查询到的所有结算单据
     * @param inverseBillIdSet 特殊处理单据分录id
     * @return 转化结果
     */
    private Set<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr, Set<Object> inverseBillIdSet) {

        // A record can contribute twice, once for its main bill and once for each qualifying
        // entry, since the two checks are independent.
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {

                // The main side counts only when the record's main bill is a receivable; its total
                // settled amounts become the VO balances.
                if ("ar_finarbill".equals(bill.get("billentity"))) {
                    // 主方处理
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    vo.setBillType("ap_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                    logger.info(String.format("FinArBadDebtBillHandler -- convertSettleBillToVO 财务结算主方：" +
                                    "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                    "(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                    //主方是原始应收单，加入原始应收单计数集合
                    inverseBillIdSet.add(vo.getBillEntryId());
                }

                // Records whose relation is one of these three add nothing from their entries,
                // though their main side above still counts.
                List<String> notParticipateSettleRelation = new ArrayList<>(3);
                notParticipateSettleRelation.add(SettleRelationEnum.PAYTRANS.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.ARTRANSFER.getValue());
                notParticipateSettleRelation.add(SettleRelationEnum.PREMSETTLE.getValue());
                if (!notParticipateSettleRelation.contains(bill.getString("settlerelation"))) {
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entries) {
                        // 辅方为应收单
                        if ("ar_finarbill".equals(entry.get("e_billentity"))) {
                            // Each receivable entry on the assist side contributes its own settled
                            // amount, keyed by the entry's bill and entry ids.
                            BadDebtCalculateVO vo = new BadDebtCalculateVO();
                            vo.setBillType("ap_settlerecord");
                            vo.setBillId(entry.getLong("billid"));
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            voList.add(vo);
                            logger.info(String.format("FinArBadDebtBillHandler -- convertSettleBillToVO 财务结算辅方：" +
                                            "(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                            "(Balance -- %s),(LoaclBalance -- %s)",
                                    vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                            // 辅方是原始应收单，加入原始应收单计数集合
                            inverseBillIdSet.add(vo.getBillEntryId());
                        }
                    }
                }
            }
        }
        return voList;
    }

    /**
     * 获取实体标识
     *
     * @return 实体标识
     */
    @Override
    public String getEntityKey() {
        // This key drives the settle-record filters and the billentity checks, and it names the
        // entity queried by getBillIds and getBills.
        return "ar_finarbill";
    }

    /**
     * 应收单不存在需要抵销的单据
     *
     * @return null
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        // Callers receive null here, not an empty map.
        return null;
    }

    /**
     * 过滤条件，已审核、未结算金额不为0的单据
     *
     * @return 应收单过滤条件(已审核、未结算金额不为0的单据)
     */
    private QFilter getFinFilter() {
        // Both branches require org, audited status and a nonzero unsettled amount on the entry or
        // plan row. Period mode adds isperiod = true instead of the book-date limit used
        // otherwise.
        QFilter filter;
        if (badDebtContext.isPeriod()) {
            filter = new QFilter("org", "=", badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
            if (badDebtContext.isMaterialSettle()) {
                filter.and(new QFilter("entry.e_unsettleamt", "<>", 0));
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));
            }
        } else {
            filter = new QFilter("org", "=", badDebtContext.getOrgId());
            filter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
            if (badDebtContext.isMaterialSettle()) {
                filter.and(new QFilter("entry.e_unsettleamt", "<>", 0));
            } else {
                filter.and(new QFilter("planentity.unplansettleamt", "<>", 0));
            }
        }

        return filter;
    }

    /**
     * 获取应收单的分录过滤条件（分录Id）
     *
     * @param finBillIdSet 应收单分录Id
     * @return 应收单分录过滤条件
     */
    private QFilter getUnexpectedFinFilter(Set<Object> finBillIdSet) {
        // Only org, book date and entry id are checked, with no status or unsettled-amount
        // condition. So an entry settled to zero after the end date, and recorded in
        // inverseBillIdSet, is still found.
        QFilter filter = new QFilter(getEntryIdKey(), "in", finBillIdSet);
        filter.and(new QFilter("bookdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     * 构建坏账计提特有 CommonBill VO
     *
     * @param finDataSet 应收单数据
     * @return 使用map去重id、entryId
     */
    private List<BadDebtCommonVO> buildCommonBillVOByBus(DataSet finDataSet, LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {
        // Rows are grouped by bill id. For example, rows (1,11), (2,21), (1,12) give [VO 1 with
        // entries 11 and 12, VO 2 with entry 21], in first-seen order. Ids are parsed from their
        // string form, so a non-numeric value would throw NumberFormatException.
        if (EmptyUtils.isNotEmpty(finDataSet)) {
            for (Row row : finDataSet) {
                String idKey = getEntryIdKey();
                Object billId = row.get("id");
                Object entryId = row.get(idKey);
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
     * 将 BadDebtCommonVO 转换为 QFilter 条件
     *
     * @param subBillIds 应收单信息
     * @return 应收单（id、entryId）过滤条件
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subBillIds) {
        // The id set and entry-id set are built from all VOs together, then combined with AND.
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());
        for (BadDebtCommonVO badDebtCommonVO : subBillIds) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter(getEntryIdKey(), "in", entryIdSet));
        return filter;
    }


    /**
     * 将应收单数据转化成 BaddebtCalculateVO
     *
     * @param finDataSet 需要处理的应收单数据
     * @return 已经转化的应收单数据
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertFinBillToVO(DataSet finDataSet) {

        // VOs are keyed by entry or plan id, so a later row with the same id replaces an earlier
        // one. Iteration order follows the query's aging-date sort.
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        if (finDataSet != null) {
            for (Row row : finDataSet) {

                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_finarbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong(getEntryIdKey()));
                vo.setBillNo(row.getString("billno"));
                vo.setAsstactType(row.getString("asstacttype"));
                vo.setAsstactId(row.getLong("asstact"));
                vo.setRemark(row.getString("remark"));
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setQuotation(row.getString("quotation"));
                vo.setExrateDate(row.getDate("exratedate"));
                // Material mode takes balances and receivable amounts from the entry and also sets
                // material and expense item. Plan mode takes them from the payment plan and leaves
                // those two unset.
                if (badDebtContext.isMaterialSettle()) {
                    vo.setBalance(row.getBigDecimal("entry.e_unsettleamt"));
                    vo.setLocalBalance(row.getBigDecimal("entry.e_unsettlelocalamt"));
                    vo.setMaterialId(row.getLong("entry.e_material"));
                    vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                    vo.setRecamount(row.getBigDecimal("entry.e_recamount"));
                    vo.setRecamountlocal(row.getBigDecimal("entry.e_reclocalamt"));
                } else {
                    vo.setLocalBalance(row.getBigDecimal("planentity.unplansettlelocamt"));
                    vo.setBalance(row.getBigDecimal("planentity.unplansettleamt"));
                    vo.setRecamount(row.getBigDecimal("planentity.planpricetax"));
                    vo.setRecamountlocal(row.getBigDecimal("planentity.planpricetaxloc"));
                }
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();

                // Dates are rendered at second precision in the JVM's default time zone before
                // being appended to the offset key.
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                // An offset key is built only when the scheme offsets, lists the fields to match,
                // and names receivables as its offset bill entity.
                if (accrualScheme.isOffset() && !(accrualScheme.getOffsetedField() == null) && ("ar_finarbill".equals(accrualScheme.getOffsetBillEntity()))) {
                    List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                    // Maps each offset bill field to whether an empty value may still match, read
                    // through the rule field names below.
                    Map<String, Boolean> nullMatch = new HashMap<>(8);
                    for (AccrualOffsetVo offsetVo : offsetVoList) {
                        nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                    }
                    // Field values are concatenated in scheme order without separators. For
                    // example, fields [asstact, amount] with values 1001 and 10.500 give
                    // "100110.5".
                    for (String ruleField : accrualScheme.getOffsetedField()) {
                        Object dimensionValue = row.get(ruleField);
                        if (EmptyUtils.isNotEmpty(dimensionValue)) {
                            // BigDecimal values drop trailing zeros and use plain notation, so
                            // 10.50 and 10.5 give the same key.
                            if (dimensionValue instanceof BigDecimal) {
                                offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                            } else if (dimensionValue instanceof Date) {
                                LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                                offsetKey.append(localDateTime.format(dateToStringFormatter));
                            } else {
                                offsetKey.append(dimensionValue);
                            }
                        } else {
                            // An empty value with null matching appends "NULL". Without null
                            // matching, the key is discarded and the loop stops, so the bill gets
                            // no offset key.
                            if (nullMatch.get(ruleField)) {
                                offsetKey.append("NULL");
                            } else {
                                offsetKey = new StringBuilder();
                                break;
                            }
                        }
                    }
                    String key = offsetKey.toString();
                    // An empty key leaves the VO's offset key unset rather than set to an empty
                    // string.
                    if (!"".equals(key)) {
                        vo.setOffsetKey(offsetKey.toString());
                    }
                }
                // extendFieldVoluation receives the VO and the row before the VO is stored.
                extendFieldVoluation(vo, row);
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }

        return billVOMap;
    }


    /**
     * 读取结算记录的查询字段
     *
     * @return 结算记录的查询字段
     */
    private String getSettleSelector() {
        // Covers both sides of a settlement record: main-bill fields and the entry fields
        // (e_billentity, settleamt, billid, billentryid) read for assist-side receivables.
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
        return StringUtils.join(selector.toArray(), ",");
    }

    /**
     * 获取结算记录主方单据的过程单据过滤条件
     *
     * @return 结算过滤条件
     */
    private QFilter getSettleMainFilter() {
        // Settlements after the end date on receivable main bills whose business date is on or
        // before it.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 获取结算记录主方单据的主键
     *
     * @param settleMainDatas 过程核销单据合集
     * @return 处理结果
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Collects primary keys of the main-side records; an empty or null array gives an empty
        // set.
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    /**
     * 生成结算记录辅方的过程单据过滤条件,查询所有存在过程核销的业务单据作为辅方的单据过滤条件
     *
     * @param settleMainDataSetIds 需要排除的过程核销单据
     * @return 查询条件
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        // Mirrors getSettleMainFilter on the assist side: the date limit applies to the receivable
        // entry's bill date instead of the main business date.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 获取应收单查询字段
     *
     * @return 字段集合
     */
    private String getFinIdSelector() {
        // The two fields are joined from a HashSet, so their order in the selector string is not
        // fixed; rows are read by name, so it does not matter.
        Set<String> selectors = new HashSet<>(8);
        selectors.add("id");
        selectors.add(getEntryIdKey());
        return StringUtils.join(selectors, ",");
    }

    /**
     * 获取分录主键字段
     *
     * @return 分录主键字段
     */
    private String getEntryIdKey() {
        // Switches every entry-level field between entry rows and payment-plan rows;
        // material-settle mode uses entry.id.
        return badDebtContext.isMaterialSettle() ? "entry.id" : "planentity.id";
    }


}
