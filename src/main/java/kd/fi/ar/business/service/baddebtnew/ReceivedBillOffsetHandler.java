/*
 * Gathers accounts-receivable receipt bill entries that count toward bad-debt offset at the
 * context's end date, and turns them into balance VOs keyed by entry id. getProcessBills loads
 * settle records dated after the end date in which a receipt bill is the main or an assist party,
 * sums their settled amounts per receipt entry, and stores those entry ids in the shared
 * inverseBillIdSet. getBillIds then queries receipt entries that still have an unsettled amount,
 * adds the entries in inverseBillIdSet when it is non-empty, and groups entry ids under their bill
 * id. getBills re-queries those bills and entries with the full selector and builds each entry's
 * balance and offset key, so getProcessBills has to run before getBillIds for entries settled
 * after the end date to be picked up.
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
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

public class ReceivedBillOffsetHandler extends AbstractBadDebtOffsetHandler {

    public ReceivedBillOffsetHandler(BadDebtContext badDebtContext) {
        super(badDebtContext);
    }

    /**
     * 查询单据的'id'和'entryid'
     *
     * @return List<BadDebtCommonVO>
     */
    @Override
    public List<BadDebtCommonVO> getBillIds() {

        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        // Keyed by bill id, so rows from both queries below merge into one VO per bill, each
        // holding all of its entry ids.
        Map<Object /* 单据id */, BadDebtCommonVO> temporaryVOMap = new HashMap<>(32);

        QFilter receivedFilter = getReceivedFilter();
        DataSet receivedDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                getEntityKey(), "id,entry.id", receivedFilter.toArray(), "");

        DataSet unexpectedReceivedDataSet = null;

        // inverseBillIdSet holds receipt entry ids that getProcessBills took from settle records
        // after the end date; if it is empty, only the first query supplies rows.
        if (!inverseBillIdSet.isEmpty()) {
            /*
             * 预收结算单
             * 部分金额生成，部分金额未生成
             **/
            QFilter unexpectedReceivedFilter = getUnexpectedReceivedFilter(inverseBillIdSet);
            // Needed because entries fully settled after the end date have a zero unsettled amount
            // today and are dropped by getReceivedFilter.
            unexpectedReceivedDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                    getEntityKey(), "id,entry.id", unexpectedReceivedFilter.toArray(), "");
        }

        // The finally block closes both datasets even if building fails; unexpectedReceivedDataSet
        // stays null when the second query was skipped.
        try {
            buildCommonBillVOByReceived(receivedDataSet, temporaryVOMap);
            buildCommonBillVOByReceived(unexpectedReceivedDataSet, temporaryVOMap);
        } finally {
            DataSetCloser.close(receivedDataSet, unexpectedReceivedDataSet);
        }
        // Map -> List<BadDebtCommonVO>
        resultOfBadDebtCommonVOs.addAll(temporaryVOMap.values());
        // Order follows HashMap iteration over bill ids, not the order of the query rows.
        return resultOfBadDebtCommonVOs;
    }


    /**
     * 根据 ID+entryID,查询预收单
     *
     * @param subBillIds List<BadDebtCommonVO>
     * @return Map<Object, BadDebtCalculateVO> 余额VO Map
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        // Only entries named in subBillIds are fetched, ordered by bizdate, and try-with-resources
        // closes the dataset after conversion.
        Set<String> selector = getSelector();
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);
        try (DataSet receivedDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                getEntityKey(),
                AdjustExchHelper.generateSelector(new ArrayList<>(selector)),
                idAndEntryIdFilter.toArray(), "bizdate")) {
            // Rows sharing an entry id overwrite each other in the returned map, so the last row
            // read wins.
            return convertReceivedBillToVO(receivedDataSet);
        }

    }

    /**
     * 查询结算记录 ar_settlerecord
     *
     * @return Map<Object, BadDebtCalculateVO> 余额VO Map
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {
        // Two loads cover both sides of a settlement: first records whose main party is a receipt
        // bill, then records where a receipt appears only among the assist entries.
        String settleSelector = getSettleSelector();
        QFilter settleMainFilter = this.getSettleMainFilter();
        // 截止日期后结算 且主方为收款单
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper
                .load("ar_settlerecord",
                        settleSelector,
                        settleMainFilter.toArray());
        // These are settle record primary keys, not receipt ids; the assist query excludes them so
        // that no record is loaded twice.
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        QFilter settleAssistFilter = this.getSettleAssistFilter(settleMainDataSetIds);
        // 截止日期后结算 且辅方分录为收款单
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper
                .load("ar_settlerecord",
                        settleSelector,
                        settleAssistFilter.toArray());
        // 合并二者
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // Replaces the shared set that getBillIds reads to add entries settled after the end date.
        this.inverseBillIdSet = getIdOrEntryIdBySettle(settleRecordArr);
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        List<BadDebtCalculateVO> calculateVOS = this.convertSettleBillToVO(settleRecordArr);
        for (BadDebtCalculateVO calculateVO : calculateVOS) {
            // Keyed by receipt entry id. The first VO for an entry is kept in the map and later
            // ones are added into it, e.g. settlements of 300 and 200 on entry 10 leave one VO
            // with balance 500.
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if(vo != null){
                // 收款单可能部分结算，也可能结算多次 取汇总值
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("ReceivedBillOffsetHandler -- getProcessBills 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                "(Balance -- %s),(LoaclBalance -- %s)",
                        vo.getBillType(),vo.getBillId(),vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
            }else{
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }

        }
        return processBillVOMap;
    }

    /**
     * 收款单原始查询字段
     *
     * @return Set<String>
     */
    @Override
    public Set<String> getOriginSelector() {
        // The HashSet removes any field the context's offset selector repeats from the fixed
        // fields.
        Set<String> selector = new HashSet<>(8);
        selector.add("id");
        selector.add("billno");
        selector.add("entry.id");
        selector.add("entry.e_unsettledamt");
        selector.addAll(badDebtContext.getOffsetFieldSelectorForReceived());
        return selector;
    }

    @Override
    public String getEntityKey() {
        // Serves both as the query entity and as the value compared with billentity and
        // e_billentity in settle records.
        return "ar_receivedbill";
    }

    private QFilter getReceivedFilter() {
        // Only audited bills (status C) dated by the end date with a non-zero unsettled amount.
        // Entries settled to zero after the end date come in through the second query in
        // getBillIds instead.
        QFilter filter = new QFilter("billstatus", "=", "C");
        // Bills dated after the end date are outside the accrual period and are never loaded here.
        filter.and(new QFilter("bizdate", "<=", this.badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", this.badDebtContext.getOrgId()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }

    /**
     * 结算记录查询字段
     *
     * @return
     */
    private String getSettleSelector() {
        // Header fields describe the main party of a settlement and entry fields describe the
        // assist parties; both sets are read by convertSettleBillToVO and getIdOrEntryIdBySettle.
        List<String> selector = new ArrayList <>(16);
        selector.add("billentity");// 单据体
        selector.add("settledate");// 结算日期
        selector.add("totalsettleamt");// 结算金额
        selector.add("localtotalsettleamt"); // 结算金额本位币
        selector.add("mainbillid");// 单据ID
        selector.add("mainbillentryid");// 单据分录ID
        selector.add("settlerelation");// 结算方向
        selector.add("entry.e_billentity"); // 单据体
        selector.add("entry.settleamt");// 结算金额
        selector.add("entry.localsettleamt");  // 结算金额本位币
        selector.add("entry.billid"); // 单据ID
        selector.add("entry.billentryid");// 单据分录ID
        return StringUtils.join(selector.toArray(),",");
    }

    /**
     * 1.组织
     * 2.结算日期>截止日期
     * 3.主方为收款单
     * 4.主方业务日期<=截止日期
     *
     * @return QFilter
     */
    private QFilter getSettleMainFilter() {
        // Settlements after the end date still count as open at the end date, so their amounts are
        // added back to the receipt balance.
        QFilter filter = new QFilter("org", "=", this.badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", this.badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 主单据ID
     *
     * @param settleMainDatas
     * @return
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {
        // Returns an empty set when the array is empty, so nothing is excluded from the assist
        // query.
        Set<Object> set = new HashSet<>(16);
        if (EmptyUtils.isNotEmpty(settleMainDatas)) {
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        // The entry conditions select records where at least one entry is a receipt dated by the
        // end date; the per-entry check is repeated in the conversion loops.
        QFilter filter = new QFilter("org", "=", this.badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", this.badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * 获取预收程序可能处理的单据ID
     *
     * @param settleRecordArr
     * @return
     */
    private Set<Object> getIdOrEntryIdBySettle(DynamicObject[] settleRecordArr) {
        // Collects entry ids, not bill ids, from both the header and each entry of every record,
        // because getUnexpectedReceivedFilter matches them against entry.id.
        Set<Object> billIdSet = new HashSet<>();
        for (DynamicObject settleRecord : settleRecordArr) {
            if(getEntityKey().equals(settleRecord.get("billentity"))){
                billIdSet.add(settleRecord.get("mainbillentryid"));
            }
            DynamicObjectCollection entries = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if(getEntityKey().equals(entry.get("e_billentity"))){
                    billIdSet.add(entry.get("billentryid"));
                }
            }
        }
        return billIdSet;
    }

    /**
     * 结算记录中的收款单主方、辅方 转 BadDebtCalculateVO
     *
     * @param settleRecordArr 'ar_settlerecord'
     * @return List<BadDebtCalculateVO>
     */
    private List<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr) {
        // A single record can yield several VOs: one for a receipt main party and one per receipt
        // assist entry, each carrying that side's settled amount in original and local currency.
        List<BadDebtCalculateVO> voList = new ArrayList<>(8);
        if(settleRecordArr != null){
            for (DynamicObject bill : settleRecordArr) {
                // The main-side check runs on every record, including records loaded by the assist
                // query, so a receipt main party is captured whichever query loaded it.
                if(getEntityKey().equals(bill.get("billentity"))){
                    BadDebtCalculateVO vo = new BadDebtCalculateVO();
                    vo.setBillType("ar_settlerecord");
                    vo.setBillId(bill.getLong("mainbillid"));
                    vo.setBillEntryId(bill.getLong("mainbillentryid"));
                    vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                    vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                    voList.add(vo);
                    logger.info(String.format("ReceivedBillOffsetHandler -- convertSettleBillToVO 预收结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                    "(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(),vo.getBillId(),vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
                }
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    if(getEntityKey().equals(entry.get("e_billentity"))){
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ar_settlerecord");
                        vo.setBillId(entry.getLong("billid"));
                        vo.setBillEntryId(entry.getLong("billentryid"));
                        vo.setBalance(entry.getBigDecimal("settleamt"));
                        vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("ReceivedBillOffsetHandler -- convertSettleBillToVO 预收结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                        "(Balance -- %s),(LoaclBalance -- %s)",
                                vo.getBillType(),vo.getBillId(),vo.getBillEntryId(),vo.getBalance(),vo.getLocalBalance()));
                    }
                }
            }
        }
        return voList;
    }

    /**
     * 部分生成的预收单
     *
     * @param receivedBillIdSet 'ar_receivedbill' 分录ID
     * @return
     */
    private QFilter getUnexpectedReceivedFilter(Set<Object> receivedBillIdSet) {
        // No unsettled-amount condition here, so entries settled down to zero after the end date
        // are still returned.
        QFilter filter = new QFilter("entry.id", "in", receivedBillIdSet);
        // 截止日期以前
        filter.and(new QFilter("bizdate", "<=", this.badDebtContext.getEndDate()));
        // 与方案同一组织
        filter.and(new QFilter("org", "=", this.badDebtContext.getOrgId()));
        return filter;
    }


    /**
     * 预收dataset 转 预收表头临时VO list
     *
     * @param receivedDataSet receivedDataSet
     */
    private void buildCommonBillVOByReceived(DataSet receivedDataSet, Map<Object, BadDebtCommonVO> temporaryVOMap) {
        // An empty or null dataset adds nothing, which covers the skipped second query in
        // getBillIds.
        if (EmptyUtils.isNotEmpty(receivedDataSet)) {
            for (Row row : receivedDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // The first row for a bill creates its VO; later rows only append their entry id
                // to the existing VO.
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO badDebtCommonVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    badDebtCommonVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, badDebtCommonVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }
    }

    /**
     * ID、分录ID 集合 转 QFilter
     *
     * @param subBillIds List<BadDebtCommonVO>
     * @return QFilter
     */
    private QFilter getFilterByCommonBillVO(List<BadDebtCommonVO> subBillIds) {
        // Flattens all VOs into one id set and one entry id set, e.g. bill 1 with entries 10 and
        // 11 plus bill 2 with entry 20 gives id in {1,2} and entry.id in {10,11,20}.
        Set<Long> idSet = new HashSet<>(subBillIds.size());
        Set<Long> entryIdSet = new HashSet<>(subBillIds.size());
        for (BadDebtCommonVO badDebtCommonVO : subBillIds) {
            idSet.add(badDebtCommonVO.getId());
            entryIdSet.addAll(badDebtCommonVO.getEntryIds());
        }
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * 生成预收BadDebtCalculateVO
     *
     * @param receivedDataSet
     * @return Map<Object, BadDebtCalculateVO> 以分录ID为键的余额VO Map
     */
    private Map<Object, BadDebtCalculateVO> convertReceivedBillToVO(DataSet receivedDataSet) {
        // The balance is the entry's current unsettled amount. Local balance starts at zero and
        // the rate at one, and recamount repeats the unsettled amount.
        Map<Object, BadDebtCalculateVO> billVOMap = new HashMap<>(64);
        if (receivedDataSet != null) {
            for (Row row : receivedDataSet) {
                // 生成calculatevo
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("ar_receivedbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillNo(row.getString("billno"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setLocalBalance(BigDecimal.ZERO);
                vo.setExchangeRate(BigDecimal.ONE);
                vo.setRecamount(row.getBigDecimal("entry.e_unsettledamt"));
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();
                List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                // Maps each received-bill offset field to whether an empty value may still take
                // part in matching.
                Map<String, Boolean> nullMatch = new HashMap<>(8);
                for (AccrualOffsetVo offsetVo : offsetVoList) {
                    nullMatch.put(offsetVo.getReceivedfield(), offsetVo.isNullmatch());
                }
                // The key is the field values joined in scheme order with no separator, e.g. "C01"
                // and 5.50 give "C015.5". Decimals lose trailing zeros, and dates are formatted in
                // the system default time zone.
                for (String ruleField : accrualScheme.getOffsetFieldForReceivedBill()) {
                    Object dimensionValue = row.get(ruleField);
                    if (EmptyUtils.isNotEmpty(dimensionValue)) {
                        if (dimensionValue instanceof BigDecimal) {
                            offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                        } else if (dimensionValue instanceof Date) {
                            LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                            offsetKey.append(localDateTime.format(dateToStringFormatter));
                        } else {
                            offsetKey.append(dimensionValue);
                        }
                    } else {
                        // 空值不参与匹配时，该行不生成抵消键
                        if (!nullMatch.get(ruleField)) {
                            offsetKey = new StringBuilder();
                            break;
                        }
                        // When empty values are allowed they match each other through the literal
                        // "NULL", e.g. two empty fields give "NULLNULL".
                        offsetKey.append("NULL");
                    }
                }
                String key = offsetKey.toString();
                // An empty key, either from the break above or from a scheme with no offset
                // fields, leaves the VO's offset key unset.
                if (!"".equals(key)) {
                    vo.setOffsetKey(offsetKey.toString());
                }
                // The raw values of every offset selector field are copied as read, without the
                // formatting applied to the key.
                for (String field : badDebtContext.getOffsetFieldSelectorForReceived()) {
                    vo.getAllOffsetFieldMap().put(field, row.get(field));
                }
                logger.info(String.format("ReceivedBillOffsetHandler -- convertReceivedBillToVO 预收： (BillId -- %s)," +
                                "(BillEntryId -- %s),(Balance -- %s),(offset -- %s)",
                        vo.getBillId(),vo.getBillEntryId(),vo.getBalance(),vo.getOffsetKey()));
                // Keyed by entry id, matching the keys of the map that getProcessBills returns.
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }

}
