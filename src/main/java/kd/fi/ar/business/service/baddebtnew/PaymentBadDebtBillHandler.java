/*
 * Finds payment bills (cas_paybill) for bad-debt accrual and turns them into calculation VOs.
 * getBillIds queries candidate entries in two ways and groups the rows by bill id: ordinary
 * unsettled partial-payment entries, plus the entry ids held in the shared inverseBillIdSet.
 * getBills reloads the chosen entries with full fields and builds one BadDebtCalculateVO per
 * entry, with an offset key when the scheme asks for one. getProcessBills reads settlement records
 * dated after the end date, sums their settled amounts per payment entry, and adds those entry ids
 * to inverseBillIdSet. getBillIds reads that set, so it picks up those entries only when
 * getProcessBills has run first.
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
import kd.fi.arapcommon.service.adjustexch.AdjustExchHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Title 付款类的单据处理
 */
public class PaymentBadDebtBillHandler extends AbstractBadDebtBillHandler {

    /**
     * Every query below reads the scheme, org id and end date from this shared context.
     */
    public PaymentBadDebtBillHandler(BadDebtContext badDebtContext) {super(badDebtContext);
    }

    /**
     * Returns one BadDebtCommonVO per payment bill, each listing its qualifying entry ids; the
     * list follows first appearance in aging-date order.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);

        // 计提方案条件
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        // The scheme's own condition is applied to both the ordinary query and the settled-entry
        // query.
        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        // 剔除方案内已计提数据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // 计提起始日的逆减
        String agingDate = accrualScheme.getAgingDateEntity();
        // Keeps entries whose aging-date field is on or before the date that DateUtils.getLastDay
        // derives from the context end date and the scheme's aging start day.
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(),
            accrualScheme.getAgingStartDay()));

        QFilter paymentFilter = getPaymentFilter();
        // Selects only id, entry id and the aging date, sorted by that date; getBills reloads the
        // full fields later for the entries chosen here.
        DataSet paymentDataSet = QueryServiceHelper
            .queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate,
                new QFilter[] {accrualSchemeFilter, paymentFilter, accruedBillIdFilter, agingDateFilter}, agingDate);

        DataSet unexpectedPaymentDataSet = null;
        // These entries were settled after the end date, so their current unsettled amount can be
        // zero and paymentFilter would drop them. The second query keeps only the entry-id,
        // biz-date and org conditions, and it is skipped when no such ids were collected.
        if (!inverseBillIdSet.isEmpty()) {
            QFilter unexpectedPaymentFilter = getUnexpectedPaymentFilter(inverseBillIdSet);
            unexpectedPaymentDataSet = QueryServiceHelper
                .queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[] {
                    accrualSchemeFilter, unexpectedPaymentFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }

        kd.bos.algo.DataSet allDataSet;
        // When both sets have rows they are unioned and sorted again by aging date, because each
        // was sorted only on its own. Otherwise the non-empty one is used, and that can be the
        // unexpected set or null.
        if (EmptyUtils.isNotEmpty(paymentDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedPaymentDataSet)) {
                allDataSet = paymentDataSet.union(unexpectedPaymentDataSet).orderBy(new String[] {agingDate});
            } else {
                allDataSet = paymentDataSet;
            }
        } else {
            allDataSet = unexpectedPaymentDataSet;
        }

        // 按id分组数据集
        LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap = new LinkedHashMap<>(32);
        // The data sets are passed to DataSetCloser in finally, so they reach it even if grouping
        // throws. allDataSet can be the same object as one of the other two.
        try {
            resultOfCommonBillVOS.addAll(buildCommonBillVOByPayment(allDataSet, temporaryVOMap));
        } finally {
            DataSetCloser.close(paymentDataSet, unexpectedPaymentDataSet, allDataSet);
        }

        return resultOfCommonBillVOS;
    }

    /**
     * Follows the same flow as the single-set overload and differs only in the exclusion filter.
     */
    @Override
    public List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds) {
        List<BadDebtCommonVO> resultOfCommonBillVOS = new ArrayList<>(32);

        // 计提方案条件
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        QFilter accrualSchemeFilter = accrualScheme.getCondition();

        // 剔除方案内已计提数据
        QFilter accruedBillIdFilter = new QFilter("id", "not in", prepareBillIds);
        // Both conditions must hold, so an entry is dropped if its bill id was already prepared or
        // if its own entry id was.
        accruedBillIdFilter.and("entry.id", "not in", prepareBillEntryIds);
        // 计提起始日的逆减
        String agingDate = accrualScheme.getAgingDateEntity();
        QFilter agingDateFilter = new QFilter(agingDate, "<=", DateUtils.getLastDay(badDebtContext.getEndDate(),
            accrualScheme.getAgingStartDay()));

        QFilter paymentFilter = getPaymentFilter();
        DataSet paymentDataSet = QueryServiceHelper
            .queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate,
                new QFilter[] {accrualSchemeFilter, paymentFilter, accruedBillIdFilter, agingDateFilter}, agingDate);

        DataSet unexpectedPaymentDataSet = null;
        if (!inverseBillIdSet.isEmpty()) {
            QFilter unexpectedPaymentFilter = getUnexpectedPaymentFilter(inverseBillIdSet);
            unexpectedPaymentDataSet = QueryServiceHelper
                .queryDataSet("baddebtaccrual", getEntityKey(), "id,entry.id," + agingDate, new QFilter[] {
                    accrualSchemeFilter, unexpectedPaymentFilter, accruedBillIdFilter, agingDateFilter}, agingDate);
        }

        DataSet allDataSet;
        if (EmptyUtils.isNotEmpty(paymentDataSet)) {
            if (EmptyUtils.isNotEmpty(unexpectedPaymentDataSet)) {
                allDataSet = paymentDataSet.union(unexpectedPaymentDataSet).orderBy(new String[] {agingDate});
            } else {
                allDataSet = paymentDataSet;
            }
        } else {
            allDataSet = unexpectedPaymentDataSet;
        }

        // 按id分组数据集
        LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap = new LinkedHashMap<>(32);
        try {
            resultOfCommonBillVOS.addAll(buildCommonBillVOByPayment(allDataSet, temporaryVOMap));
        } finally {
            DataSetCloser.close(paymentDataSet, unexpectedPaymentDataSet, allDataSet);
        }

        return resultOfCommonBillVOS;
    }

    /**
     * Reloads the chosen bills with every field that convertPaymentBillToVO reads. The result is
     * keyed by entry id, and the data set is closed by try-with-resources.
     */
    @Override
    public LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> subBillIds) {
        Set<String> selector = getSelector();
        String agingDate = badDebtContext.getAccrualScheme().getAgingDateEntity();
        // The aging-date field is added because convertPaymentBillToVO reads the VO's business
        // date from it rather than from bizdate.
        selector.add(agingDate);
        // 通过id与分录id列表筛选出单据需要的数据
        QFilter idAndEntryIdFilter = getFilterByCommonVO(subBillIds);
        try (DataSet paymentDataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", getEntityKey(),
            AdjustExchHelper.generateSelector(new ArrayList<>(selector)), idAndEntryIdFilter.toArray(), agingDate)) {

            //转换数据集为列表
            return convertPaymentBillToVO(paymentDataSet);
        }
    }


    /**
     * Sums, per payment entry id, the amounts settled after the end date. Records are loaded
     * twice: first where the payment bill is the main side, then where it appears only on the
     * assist side.
     */
    @Override
    public Map<Object, BadDebtCalculateVO> getProcessBills() {

        List<BadDebtCalculateVO> badDebtCalculateVOs = new ArrayList<>(8);

        // 查询出所有与付款类单据的结算记录
        String settleSelector = getSettleSelector();
        QFilter settleMainFilter = getSettleMainFilter();
        // This load covers settlement records whose main bill is a payment bill; see
        // getSettleMainFilter.
        DynamicObject[] settleMainDatas = BusinessDataServiceHelper
            .load("ap_settlerecord", settleSelector, settleMainFilter.toArray());
        Set<Object> settleMainDataSetIds = getSettleMainDataSetIds(settleMainDatas);
        // 合并主方去重
        QFilter settleAssistFilter = getSettleAssistFilter(settleMainDataSetIds);
        // This load covers records where a payment bill appears among the entries, excluding
        // records already loaded above so no record is processed twice.
        DynamicObject[] settleAssistDatas = BusinessDataServiceHelper
            .load("ap_settlerecord", settleSelector, settleAssistFilter.toArray());

        DynamicObject[] settleRecordArr = (DynamicObject[])ArrayUtils.addAll(settleMainDatas, settleAssistDatas);
        // This call also adds each matched payment entry id to inverseBillIdSet, which later
        // getBillIds calls read.
        badDebtCalculateVOs.addAll(convertSettleBillToVO(settleRecordArr, inverseBillIdSet));
        // 按分录id累加金额
        Map<Object, BadDebtCalculateVO> processBillVOMap = new HashMap<>(64);
        // The first VO for an entry id is stored and later ones are added into it. For example,
        // entry 5 with a main-side 100 and an assist-side 30 ends with a balance of 130, and the
        // local balance is summed the same way. The stored VO object itself is changed.
        for (int i = 0; i < badDebtCalculateVOs.size(); i++) {
            BadDebtCalculateVO calculateVO = badDebtCalculateVOs.get(i);
            BadDebtCalculateVO vo = processBillVOMap.get(calculateVO.getBillEntryId());
            if (vo != null) {
                vo.setBalance(vo.getBalance().add(calculateVO.getBalance()));
                vo.setLocalBalance(vo.getLocalBalance().add(calculateVO.getLocalBalance()));
                logger.info(String.format(
                    "PaymentBadDebtBillHandler -- getProcessBillVO 过程单据金额累加：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                    vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
            } else {
                processBillVOMap.put(calculateVO.getBillEntryId(), calculateVO);
            }
        }
        return processBillVOMap;
    }

    /**
     * 方案配置抵消时追加抵消字段
     */
    @Override
    public Set<String> getOriginSelector() {
        Set<String> selector = new HashSet<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("bizdate");
        selector.add("exratetable");
        selector.add("exratedate");
        selector.add("exchangerate");
        selector.add("currency");
        selector.add("payeetype");
        selector.add("payee");
        selector.add("description");
        selector.add("payquotation");
        selector.add("entry.id");
        selector.add("entry.e_material");
        selector.add("entry.e_expenseitem");
        selector.add("entry.e_unsettledamt");
        selector.add("entry.e_unsettledlocalamt");
        selector.add("entry.e_payableamt");
        selector.add("entry.e_payablelocamt");
        // 方案配置的抵消信息
        AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
        if (accrualScheme.isOffset() && accrualScheme.getOffsetedField() != null) {
            if ("cas_paybill".equals(accrualScheme.getOffsetBillEntity())) {
                selector.addAll(accrualScheme.getOffsetedField());
            }
        }

        return selector;
    }

    /**
     * Used as the queried entity, as the bill type of payment VOs, and to match settlement sides.
     */
    @Override
    public String getEntityKey() {return "cas_paybill";}

    // 无逆向业务单据
    @Override
    public Map<Object, BadDebtCalculateVO> getOffsetBill() {
        return null;
    }

    // 无坏账损失单据
    @Override
    public Map<Object, BadDebtCalculateVO> getBadDebtLossBill() {
        return null;
    }

    // 付款类条件：款项业务类型202 + 部分付款 + 未结算金额不为零
    private QFilter getPaymentFilter() {
        QFilter filter = new QFilter("billstatus", "=", "D");
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_paymenttype.biztype", "=", "202"));
        filter.and(new QFilter("entry.e_paymenttype.ispartpayment", "=", "1"));
        filter.and(new QFilter("entry.settleorg", "=", badDebtContext.getOrgId()));
        filter.and(new QFilter("entry.e_unsettledamt", "<>", 0));
        return filter;
    }

    /**
     * 按结算记录中找出的付款单分录id筛选
     */
    private QFilter getUnexpectedPaymentFilter(Set<Object> paymentBillIdSet) {
        QFilter filter = new QFilter("entry.id", "in", paymentBillIdSet);
        filter.and(new QFilter("bizdate", "<=", badDebtContext.getEndDate()));
        filter.and(new QFilter("org", "=", badDebtContext.getOrgId()));
        return filter;
    }

    /**
     * Groups rows by bill id in the caller's LinkedHashMap, which keeps first-seen order. For
     * example, rows (1,11), (2,21), (1,12) give [bill 1 {11,12}, bill 2 {21}]. Ids are parsed from
     * their string form into longs.
     */
    private List<BadDebtCommonVO> buildCommonBillVOByPayment(DataSet paymentDataSet,
        LinkedHashMap<Object, BadDebtCommonVO> temporaryVOMap) {
        if (EmptyUtils.isNotEmpty(paymentDataSet)) {
            for (Row row : paymentDataSet) {
                Object billId = row.get("id");
                Object entryId = row.get("entry.id");
                if (EmptyUtils.isEmpty(temporaryVOMap.get(billId))) {
                    BadDebtCommonVO commonBillVO = new BadDebtCommonVO(Long.parseLong(billId.toString()));
                    commonBillVO.getEntryIds().add(Long.parseLong(entryId.toString()));
                    temporaryVOMap.put(billId, commonBillVO);
                } else {
                    temporaryVOMap.get(billId).getEntryIds().add(Long.parseLong(entryId.toString()));
                }
            }
        }

        return new ArrayList<>(temporaryVOMap.values());
    }

    /**
     * 构造计算VO筛选QFilter
     */
    private QFilter getFilterByCommonVO(List<BadDebtCommonVO> subbillids) {
        // Flattens the VOs into one set of bill ids and one set of entry ids. The two sets are
        // ANDed, so entry ids are not tied to their own bill in the filter.
        Set<Long> idSet = new HashSet<>(subbillids.size());
        Set<Long> entryIdSet = new HashSet<>(subbillids.size());
        for (BadDebtCommonVO commonBillVO : subbillids) {
            idSet.add(commonBillVO.getId());
            entryIdSet.addAll(commonBillVO.getEntryIds());
        }

        QFilter filter = new QFilter("id", "in", idSet);
        filter.and(new QFilter("entry.id", "in", entryIdSet));
        return filter;
    }

    /**
     * 转换付款单数据集为BadDebtCalculateVO列表
     */
    private LinkedHashMap<Object, BadDebtCalculateVO> convertPaymentBillToVO(DataSet paymentDataSet) {
        LinkedHashMap<Object, BadDebtCalculateVO> billVOMap = new LinkedHashMap<>(64);
        BadDebtCalculateVO vo;
        if (paymentDataSet != null) {
            for (Row row : paymentDataSet) {
                vo = new BadDebtCalculateVO();
                // 单据类型、Id和分录id
                vo.setBillType(getEntityKey());
                vo.setBillId(row.getLong("id"));
                vo.setBillEntryId(row.getLong("entry.id"));
                // 编码
                vo.setBillNo(row.getString("billno"));
                // 往来类型、往来单位
                vo.setAsstactType(row.getString("payeetype"));
                vo.setAsstactId(row.getLong("payee"));
                // 描述
                vo.setRemark(row.getString("description"));
                // 业务日期
                vo.setBizDate(row.getDate(badDebtContext.getAccrualScheme().getAgingDateEntity()));
                // 币别、汇率表ID
                vo.setCurrencyId(row.getLong("currency"));
                vo.setExrateTableId(row.getLong("exratetable"));
                // 物料id、费用项目id
                vo.setMaterialId(row.getLong("entry.e_material"));
                vo.setExpenseItemId(row.getLong("entry.e_expenseitem"));
                // 本币、原币余额字段
                vo.setBalance(row.getBigDecimal("entry.e_unsettledamt"));
                vo.setLocalBalance(row.getBigDecimal("entry.e_unsettledlocalamt"));
                // 单据汇率、报价方式、付款金额、付款本币金额
                vo.setExchangeRate(row.getBigDecimal("exchangerate"));
                vo.setQuotation(row.getString("payquotation"));
                vo.setRecamount(row.getBigDecimal("entry.e_payableamt"));
                vo.setRecamountlocal(row.getBigDecimal("entry.e_payablelocamt"));
                // 汇率日期
                vo.setExrateDate(row.getDate("exratedate"));

                // 方案配置的抵消信息
                AccrualScheme accrualScheme = badDebtContext.getAccrualScheme();
                // 定义yyyy-MM-dd HH:mm:ss格式的日期格式化器
                DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                // Stays empty, and no offset key is set, unless the scheme offsets, has offset
                // fields and names cas_paybill as the offset entity.
                StringBuilder offsetKey = new StringBuilder();
                if (accrualScheme.isOffset()) {
                    if (accrualScheme.getOffsetedField() != null) {
                        if ("cas_paybill".equals(accrualScheme.getOffsetBillEntity())) {
                            // 转换配置抵消信息为键值对map offsetbillfield和nullmatch
                            List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
                            // Maps each offset bill field to its null-match flag, which decides
                            // below whether an empty value still allows a key.
                            Map<String, Boolean> nullMatch = new HashMap<>(8);
                            for (AccrualOffsetVo offsetVo : offsetVoList) {
                                nullMatch.put(offsetVo.getOffsetbillfield(), offsetVo.isNullmatch());
                            }
                            // 按配置抵消校验规则不为空项，拼接OFFSETKEY
                            for (String ruleField : accrualScheme.getOffsetedField()) {
                                Object dimensionValue = row.get(ruleField);
                                if (EmptyUtils.isNotEmpty(dimensionValue)) {
                                    if (dimensionValue instanceof BigDecimal) {
                                        offsetKey.append(((BigDecimal)dimensionValue).stripTrailingZeros().toPlainString());
                                    } else if (dimensionValue instanceof Date) {
                                        LocalDateTime localDateTime =
                                            LocalDateTime.ofInstant(((Date)dimensionValue).toInstant(), ZoneId.systemDefault());
                                        offsetKey.append(localDateTime.format(dateToStringFormatter));
                                    } else {
                                        offsetKey.append(dimensionValue);
                                    }

                                } else {
                                    // An empty value adds "NULL" when its field allows null
                                    // matching; otherwise the key built so far is discarded and
                                    // the loop stops, so this entry gets no offset key.
                                    if (nullMatch.get(ruleField)) {
                                        offsetKey.append("NULL");
                                    } else {
                                        offsetKey = new StringBuilder();
                                        break;
                                    }
                                }
                            }
                            String key = offsetKey.toString();
                            // An empty key means either no value was appended or a
                            // non-null-matching field was empty; the VO's offset key is then left
                            // unset.
                            if (!"".equals(key)) {
                                vo.setOffsetKey(offsetKey.toString());
                            }
                        }
                    }
                }
                // 拓展字段赋值
                extendFieldVoluation(vo, row);

                // The map is keyed by entry id because processed settlement amounts are also keyed
                // by entry id in getProcessBills.
                billVOMap.put(vo.getBillEntryId(), vo);
                // The log shows balance times exchange rate without rounding, for tracing only;
                // the VO is not changed.
                logger.info(String.format(
                    "PaymentBadDebtBillHandler -- convertPaymentBillToVO 付款: (BillId -- %s),(BillEntryId -- %s),(Balance -- %s),(ExchangeRate -- %s),(CalculateResult(无截取) -- %s),(LoaclBalance -- %s)",
                    vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getExchangeRate(),
                    vo.getBalance().multiply(vo.getExchangeRate()), vo.getLocalBalance()));
            }
        }
        return billVOMap;
    }

    /**
     * Returns a comma-joined field list used by both settlement loads. It covers the header totals
     * read for the main side and the per-entry amounts read for the assist side.
     */
    private String getSettleSelector() {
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

    /**
     * Matches settlements in the context org dated after the end date whose main bill is a payment
     * bill with a main biz date on or before the end date.
     */
    private QFilter getSettleMainFilter() {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("billentity", "=", getEntityKey()));
        filter.and(new QFilter("mainbizdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Collects the primary keys of the main-side records so the assist query can exclude them.
     */
    private Set<Object> getSettleMainDataSetIds(DynamicObject[] settleMainDatas) {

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
     * Applies the same org and settle-date conditions, but matches the payment entity and bill
     * date on the entries instead of the header. It excludes records already loaded by the main
     * query.
     */
    private QFilter getSettleAssistFilter(Set<Object> settleMainDataSetIds) {
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and(new QFilter("id", "not in", settleMainDataSetIds));
        filter.and(new QFilter("settledate", ">", badDebtContext.getEndDate()));
        filter.and(new QFilter("entry.e_billentity", "=", getEntityKey()));
        filter.and(new QFilter("entry.billdate", "<=", badDebtContext.getEndDate()));
        return filter;
    }

    /**
     * Each record is checked on its header and then on every entry, so one record can yield a
     * main-side VO and several assist-side VOs. The VOs carry the payment bill's ids under the
     * bill type ap_settlerecord. Every matched entry id is added to the passed set.
     */
    private Set<BadDebtCalculateVO> convertSettleBillToVO(DynamicObject[] settleRecordArr, Set<Object> inverseBillIdSet) {
        Set<BadDebtCalculateVO> voList = new HashSet<>(64);
        if (settleRecordArr != null) {
            for (DynamicObject bill : settleRecordArr) {
                // 单据类型为付款时，判断款项类型为 付款金额 时，需要赋值入process中
                if (getEntityKey().equals(bill.get("billentity"))) {
                    DynamicObject paypropertyField = bill.getDynamicObject("paypropertyfield");
                    String paypropertyType = bill.getString("paypropertytype");
                    if (isPaidBillType(paypropertyField, paypropertyType)) {
                        BadDebtCalculateVO vo = new BadDebtCalculateVO();
                        vo.setBillType("ap_settlerecord");
                        vo.setBillId(bill.getLong("mainbillid"));
                        vo.setBillEntryId(bill.getLong("mainbillentryid"));
                        // The main side uses the header totals, while the assist side below uses
                        // each entry's own settled amounts.
                        vo.setBalance(bill.getBigDecimal("totalsettleamt"));
                        vo.setLocalBalance(bill.getBigDecimal("localtotalsettleamt"));
                        voList.add(vo);
                        logger.info(String.format(
                            "PaymentBadDebtBillHandler -- convertSettleBillToVO 付款结算主方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                            vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                        // 先找出逆变的 付款单分录id
                        inverseBillIdSet.add(vo.getBillEntryId());
                    }
                }
                // 遍历辅助方
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                // Entries are scanned for every record, including main-side records, because a
                // payment bill can also appear among a record's entries.
                for (DynamicObject entry : entries) {
                    if (getEntityKey().equals(entry.get("e_billentity"))) {
                        String paypropertyType = entry.getString("e_paypropertytype");
                        DynamicObject paypropertyField = entry.getDynamicObject("e_paypropertyfield");

                        // 辅助方单据类型为付款时，判断款项类型为 付款金额 时，需要赋值入process中
                        if (isPaidBillType(paypropertyField, paypropertyType)) {
                            BadDebtCalculateVO vo = new BadDebtCalculateVO();
                            vo.setBillType("ap_settlerecord");
                            vo.setBillId(entry.getLong("billid"));
                            vo.setBillEntryId(entry.getLong("billentryid"));
                            vo.setBalance(entry.getBigDecimal("settleamt"));
                            vo.setLocalBalance(entry.getBigDecimal("localsettleamt"));
                            voList.add(vo);
                            logger.info(String.format(
                                "PaymentBadDebtBillHandler -- convertSettleBillToVO 付款结算辅方：(BillType -- %s), (BillId -- %s), (BillEntryId -- %s),(Balance -- %s),(LoaclBalance -- %s)",
                                vo.getBillType(), vo.getBillId(), vo.getBillEntryId(), vo.getBalance(), vo.getLocalBalance()));
                            inverseBillIdSet.add(vo.getBillEntryId());
                        }
                    }
                }
            }
        }
        return voList;
    }

    /**
     * 判断是否为已付款类型
     * @param paypropertyField 付款款项
     * @param paypropertyType 付款款项类型
     */
    private boolean isPaidBillType(DynamicObject paypropertyField, String paypropertyType) {
        if (paypropertyField != null && paypropertyType != null) {
            if ("cas_paymentbilltype".equals(paypropertyType)) { // 判断款项类型  单据类型
                return "202".equals(paypropertyField.getString("number")); // 付款金额
            }
            return false;
        }
        return false;
    }

}
