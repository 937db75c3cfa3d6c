/*
 * Collects receipt bills whose entries still carry an unsettled advance-receipt amount, together
 * with settlement records dated after the context's end date that touch those receipts, for bad
 * debt offsetting. getProcessBills loads settlement records from both the main and the assist
 * side. It sums their settled amounts per receipt entry and records each such entry id in the
 * inherited inverseBillIdSet. getBillIds queries the open receipt entries and, when that set is
 * non-empty, also the entries it names, grouping both results by bill id. getBills reloads a
 * chosen batch and turns each entry into a calculation VO carrying its unsettled amount and an
 * offset key built from the accrual scheme's fields, so getBillIds sees the inverse entries only
 * if getProcessBills ran first on the same handler.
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

/**
 * 说明：
 *  - 该类负责处理待冲销的预收单数据
 */
public class RecBillOffsetHandler extends AbstractBadDebtOffsetHandler {

    /**
     * Keeps the context, which supplies the org id, end date, accrual scheme and offset field
     * lists used by every query below.
     */
    public RecBillOffsetHandler(BadDebtContext badDebtContext){
        super(badDebtContext);
    }

    /**
     * Returns one BadDebtCommonVO per receipt bill, each listing the entry ids to process; a bill
     * appears once even when its entries come from both queries, because both passes share
     * temporaryVOMap.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(){
        // 要处理的预收单
        List<BadDebtCommonVO> resultOfBadDebtCommonVOs = new ArrayList<>(32);
        // 临时存储VO的Map
        Map<Object, BadDebtCommonVO> temporaryVOMap = new HashMap<>(32);
        // 获取预收关联的过滤条件 查询出需要处理的预收单
        QFilter recFilter = getRecFilter();


        // 查询出需要处理的预收单
        DataSet recDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                getEntityKey(),
                "id,entry.id",
                recFilter.toArray(),
                "bizdate");

        // Stays null when inverseBillIdSet is empty, and is still passed as is to the builder and
        // to DataSetCloser below.
        DataSet unexpectedRecDataSet = null;

        // 没有预收反结算单信息可以不查询
        if (!inverseBillIdSet.isEmpty()) {
            // 获取预收关联的过滤条件， 预收反结算单
            QFilter unexpectedRecFilter = getUnexpectedRecFilter(inverseBillIdSet);
            // 查询出需要处理的预收单
            unexpectedRecDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual",
                    getEntityKey(),
                    "id,entry.id",
                    unexpectedRecFilter.toArray(),
                    "");
        }

        // 转换为VO
        try {
            // Both calls write into the same map, so a bill found by both queries gets one VO
            // whose entry list gathers ids from each.
            buildCommonBillVOByRec(recDataSet, temporaryVOMap);
            buildCommonBillVOByRec(unexpectedRecDataSet, temporaryVOMap);
        } finally {
            // Closing in finally releases both datasets even when building a VO throws, for
            // example when Long.parseLong meets a non-numeric id.
            DataSetCloser.close(recDataSet, unexpectedRecDataSet);
        }

        resultOfBadDebtCommonVOs.addAll(temporaryVOMap.values());

        return resultOfBadDebtCommonVOs;
    }


    /**
     * Takes one batch produced by getBillIds and returns calculation VOs keyed by receipt entry
     * id.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds){
        Set<String> selector = getSelector();

        // Builds one filter from the union of all bill ids and the union of all entry ids in the
        // batch.
        QFilter idAndEntryIdFilter = getFilterByCommonBillVO(subBillIds);

        // The try-with-resources block closes the dataset only after convertRecBillToVO has read
        // every row into its map.
        try (DataSet recDataSet = QueryServiceHelper.queryDataSet("adjustexchange",
                    getEntityKey(),
                AdjustExchHelper.generateSelector(new ArrayList<>(selector)),
                    idAndEntryIdFilter.toArray(),
                    "bizdate")) {

            // 将收款转换为 calculateVO
            return convertRecBillToVO(recDataSet);
        }
    }


    /**
     * Returns, per receipt entry id, the total original and local amounts settled after the end
     * date, whether the receipt sits on the main or the assist side of the settlement record.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills(){
        // 查询结算简单字段
        String settleSelector = getSettleSelector();
        // 查询结算主单的过滤条件
        QFilter settleMainFilter = getSettleMainFilter();
        // 加载结算记录主单 billentity = cas_recbill;
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper.load(
                "ar_settlerecord",
                settleSelector,
                settleMainFilter.toArray()
        );
        // 获取结算主单的ID
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // 获取结算记录辅单的过滤条件
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        // 加载结算记录辅单 entry.e_billentity = cas_recbill;
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper.load(
                "ar_settlerecord",
                settleSelector,
                settleAssistFilter.toArray()
        );

        // Joins main-side and assist-side records; the assist query excludes the main-side ids, so
        // no record is read twice.
        DynamicObject[] settleRecordArr = (DynamicObject[]) ArrayUtils.addAll(settleMainDatas, settleAssistDatas);

        // 存储结算VO
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);

        // 将结算记录转换为VO
        List<BadDebtCalculateVO> calculateVOS = convertSettleBillToVO(settleRecordArr, inverseBillIdSet);
        // 按待处理单分录汇总结算金额
        for (BadDebtCalculateVO calculateVO : calculateVOS) {
            // Key = 待处理单分录ID -- Value = 待处理VO
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            // 如果待处理不为空 对金额进行累加
            if (vo != null) {
                // Example: two records settling 100 and 30 against entry 5001 leave one VO for
                // 5001 with balance 130; the local balance adds the same way.
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format("RecBillOffsetHandler -- getProcessBills " +
                                "过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                "(Balance -- %s)," +
                                "(LoaclBalance -- %s)",
                        vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            } else {
                // The first VO seen for an entry becomes the accumulator, so amounts from later
                // records for that entry are added into this object.
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }


        return processBillVOMap;
    }

    /**
     * Base fields read by convertRecBillToVO, plus every offset field the context lists for
     * receipts, so each can be copied from the row.
     */
    @Override
    public Set<String> getOriginSelector(){
        Set<String> selector = new HashSet<>(8);
        selector.add("id");
        selector.add("billno");
        selector.add("entry.id");
        selector.add("entry.e_unsettledamt");
        selector.addAll(badDebtContext.getOffsetFieldSelectorForRec());
        return selector;
    }



    @Override
    public String getEntityKey(){
        // Also the value matched against billentity and entry.e_billentity in the settlement
        // filters.
        return "cas_recbill";
    }


    /**
     * 	功能： 预收相关查询条件
     */
    private QFilter getRecFilter() {
        // The non-zero unsettled condition leaves out entries that are fully settled now; those
        // that a later settlement touched come back through getUnexpectedRecFilter.
        QFilter filter = new QFilter("billstatus", "=", "D");
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_receivingtype.biztype", "=", "101"));
        filter.and(new QFilter("entry.e_receivingtype.ispartreceivable", "=", "1"));
        filter.and(new QFilter("entry.e_settleorg", "=", badDebtContext.getOrgId()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }



    /**
     * 	功能： 结算单关联查询的简单字段
     */
    private String getSettleSelector() {
        // Holds header fields for the main side and entry fields for the assist side, since both
        // settlement loads share this one selector.
        List<String> selector = new ArrayList<>(16);

        selector.add("billentity");
        selector.add("settledate");
        selector.add("totalsettleamt");
        selector.add("localtotalsettleamt");
        selector.add("mainbillid");
        selector.add("mainbillentryid");
        selector.add("settlerelation");
        selector.add("paypropertyfield");
        selector.add("paypropertytype");
        selector.add("entry.e_billentity");
        selector.add("entry.settleamt");
        selector.add("entry.localsettleamt");
        selector.add("entry.billid");
        selector.add("entry.billentryid");
        selector.add("entry.e_paypropertyfield");
        selector.add("entry.e_paypropertytype");

        return StringUtils.join(selector.toArray(), ",");
    }


    private QFilter getSettleMainFilter() {
        // Main side: records in the context org whose main bill is a receipt dated on or before
        // the end date but settled after it.
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));      //偏差-结束日期以后的
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }


    /**
     * 	功能： 获取结算单主单的ID
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas){
        // Stays empty when no main-side records were loaded.
        Set<Object> set = new HashSet<>(16);
        if(EmptyUtils.isNotEmpty(settleMainDatas)){
            for (DynamicObject data : settleMainDatas) {
                Object billId = data.getPkValue();
                set.add(billId);
            }
        }
        return set;
    }

    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        // Leaves out records already loaded as main side, so getProcessBills does not count them
        // twice.
        filter.and(new QFilter("id", "not in",settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));      //偏差-结束日期以后的
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        // The assist side is dated by entry.billdate, whereas the main side uses mainbizdate.
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }



    /**
     * 	功能：将结算记录转化为对应的VO --- 对待处理金额进行扣除
     */
    private List<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr, Set<Object> inverseBillIdSet){
        // Reads each record twice: its header when the main bill is a receipt, then every entry
        // whose bill is a receipt; each side is kept only when isReceivedBillType passes.
        List<BadDebtCalculateVO> voList = new ArrayList<>(8);
        if(settleRecordArr != null){
            for (DynamicObject bill : settleRecordArr) {
                // 如果结算记录是主单关联 主方单据类型为cas_recbill
                if("cas_recbill".equals(bill.get("billentity"))){
                    DynamicObject paypropertyField = bill.getDynamicObject("paypropertyfield");
                    String paypropertyType = bill.getString("paypropertytype");

                    // 只处理预收单
                    if(isReceivedBillType(paypropertyField, paypropertyType)){
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ar_settlerecord");
                        // 主方单据ID
                        vo.setBillId(bill.getLong("mainbillid"));
                        // 存在的是预收单的ID，当前字段为main单时获取的是 mainbillentryid 当前字段为辅单时获取的billentryid
                        vo.setBillEntryId(bill.getLong("mainbillentryid"));
                        vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                        vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                        voList.add(vo);
                        logger.info(String.format("RecBillOffsetHandler -- convertSettleBillToVO " +
                                        "预收结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                        "(Balance -- %s)," +
                                        "(LoaclBalance -- %s)",
                                vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                        // Records the receipt entry id in the caller's set; getBillIds later
                        // queries these ids without the unsettled-amount and receiving-type
                        // conditions, so entries settled down to zero after the end date are still
                        // processed.
                        inverseBillIdSet.add(vo.getBillEntryId());
                    }
                }
                // 处理辅单
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");

                // Runs for every record, including those loaded as main side, so one record can
                // yield both a main-side VO and assist-side VOs.
                for (DynamicObject entry : entries) {
                    if("cas_recbill".equals(entry.get("e_billentity"))){
                        DynamicObject paypropertyField = entry.getDynamicObject("e_paypropertyfield");
                        String paypropertyType = entry.getString("e_paypropertytype");
                        if(isReceivedBillType(paypropertyField, paypropertyType)){
                            BadDebtCalculateVO vo = new BadDebtCalculateVO();
                            vo.setBillType("ar_settlerecord");
                            vo.setBillId(entry.getLong("billid"));
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            voList.add(vo);
                            logger.info(String.format("RecBillOffsetHandler -- convertSettleBillToVO " +
                                            "预收结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s)," +
                                            "(Balance -- %s)," +
                                            "(LoaclBalance -- %s)",
                                    vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                            inverseBillIdSet.add(vo.getBillEntryId());
                        }

                    }
                }
            }
        }
        return voList;
    }


    private QFilter getUnexpectedRecFilter(Set<Object> recBillIdSet){
        // Unlike getRecFilter, this has no status, receiving-type or unsettled-amount condition;
        // it selects the entries named by settlement records, limited only by date and org.
        QFilter filter = new QFilter("entry.id", "in", recBillIdSet);
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     * Groups rows into one VO per bill id and adds each row's entry id to it; the returned list
     * copies all the map's values, including VOs added by earlier calls on the same map.
     */
    private List<BadDebtCommonVO> buildCommonBillVOByRec(DataSet recDataSet, Map<Object, BadDebtCommonVO> temporaryVOMap){


        if(EmptyUtils.isNotEmpty(recDataSet)){
            for (Row row : recDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                // 如果没有这个ID 构建一个 就是 默认的VO 设置VOID 然后再 EntryIDs 中存放
                if(EmptyUtils.isEmpty(temporaryVOMap.get(billId))){
                    // Ids go through toString and Long.parseLong, so the row value may be of any
                    // type whose text is a number.
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                }else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }

        // 最终返回的
        List<BadDebtCommonVO> commonBillVOS = new ArrayList<>(temporaryVOMap.values());
        return commonBillVOS;
    }

    private QFilter getFilterByCommonBillVO(List<BadDebtCommonVO> subbillids){
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (BadDebtCommonVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }
        // Both conditions must hold, so only the listed entries of the listed bills come back, not
        // every entry of those bills.
        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }


    /**
     * 	功能：将收款单转换为要处理的VO --- 设置待处理VO的金额为收款单分录的未结算金额，本币余额置为0
     */
    private Map<Object, BadDebtCalculateVO> convertRecBillToVO(DataSet recDataSet){
        // Keyed by entry id; a later row with the same entry id replaces the earlier VO.
        Map<Object, BadDebtCalculateVO> billVOMap = new HashMap<>(64);
        if(recDataSet != null){
            for (Row row : recDataSet) {
                BadDebtCalculateVO vo = new BadDebtCalculateVO();
                vo.setBillType("cas_recbill");
                vo.setBillId(row.getLong("id"));
                vo.setBillNo(row.getString("billno"));
                vo.setBillEntryId(row.getLong("entry.id"));
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                // Only the original-currency unsettled amount is carried, with a zero local
                // balance and a rate of one whatever the bill's currency.
                vo.setLocalBalance(BigDecimal.ZERO);
                vo.setExchangeRate(BigDecimal.ONE);
                //将原币余额 作为预收金额
                vo.setRecamount(row.getBigDecimal("entry.e_unsettledamt"));

                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();

                // datetime 转 string 格式
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                StringBuilder offsetKey = new StringBuilder();

                // 是否允许为空
                List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                // Maps each receipt offset field to whether an empty value may still match; it is
                // rebuilt for every row from the same scheme.
                Map<String, Boolean> nullMatch = new HashMap<>(8);
                for (AccrualOffsetVo offsetVo : offsetVoList) {
                    nullMatch.put(offsetVo.getRecbillfield(),offsetVo.isNullmatch());
                }



                // 根据冲销字段 拼接KEY
                for (String ruleField : accrualScheme.getOffsetFieldForRecBill()) {
                    // Values are appended without separators, in the scheme's field order.
                    // Example: fields holding C01 and 1.50 give the key C011.5.
                    Object dimensionValue = row.get(ruleField);
                    if (EmptyUtils.isNotEmpty(dimensionValue)) {
                        if (dimensionValue instanceof BigDecimal) {
                            // 防止金额类型 因为1.00和1.0不同 去除后面所有的0 转为普通字符串格式，避免产生科学计数法
                            offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                        } else if (dimensionValue instanceof Date) {
                            // Dates are rendered in the JVM's default time zone, so the same
                            // instant can give different keys under different zone settings.
                            LocalDateTime localDateTime = LocalDateTime.ofInstant (((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                            offsetKey.append(localDateTime.format(dateToStringFormatter));
                        }else {
                            offsetKey.append(dimensionValue);
                        }
                    }else {
                        //不允许为空时清空KEY，允许为空时拼接NULL
                        if(!nullMatch.get(ruleField)){
                            // Resetting the builder and leaving the loop yields an empty key,
                            // which the check below treats as no offset key.
                            offsetKey = new StringBuilder();
                            break;
                        }else {
                            offsetKey.append("NULL");
                        }

                    }
                }

                String key = offsetKey.toString();
                // The key is empty when the scheme lists no fields, when a field without null
                // matching is empty, or when every value prints as empty text; setOffsetKey is
                // then skipped.
                if(!"".equals(key)){
                    vo.setOffsetKey(offsetKey.toString());
                }

                // Copies each listed offset field from the row into the VO's map, keyed by field
                // name.
                for (String field : badDebtContext.getOffsetFieldSelectorForRec()) {
                    vo.getAllOffsetFieldMap().put(field, row.get(field));
                }

                logger.info(String.format("RecBillHandler -- convertRecBillToVO " +
                                "收款： (BillId -- %s)," +
                                "(BillEntryId -- %s)," +
                                "(Balance -- %s)," +
                                "(offset -- %s)",
                        vo.getBillId(),
                        vo.getBillEntryId(),
                        vo.getBalance(),
                        vo.getOffsetKey()));


                // 存放转换好的VO
                billVOMap.put(vo.getBillEntryId(), vo);
            }
        }
        return billVOMap;
    }



    /**
     * 	功能：是否是预收款类型的收款属性
     */
    private boolean isReceivedBillType(DynamicObject paypropertyField, String paypropertyType){
        // A null property or type means that side of the record has no receiving property, so it
        // is not counted as an advance receipt.
        if(paypropertyField == null || paypropertyType == null){
            return false;
        }
        // 判断属性类型是否为cas_receivingbilltype
        if("cas_receivingbilltype".equals(paypropertyType)){
            DynamicObject receivingType = paypropertyField;
            // number=101 为预收款类型
            return "101".equals(receivingType.getString("number"));
        }else {
            return false;
        }

    }

}
