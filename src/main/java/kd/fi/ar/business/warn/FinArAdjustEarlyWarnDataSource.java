/*
 * Selects receivable bills for an early warning by adding an id filter to the base filters.
 * buildFilter queries the matching receivable entries and follows their push-down links to
 * original-bill entries and invoice entries. For orgs whose ar_026 parameter is true, it flags a
 * bill when the linked amounts differ from the entry amounts. Before comparing,
 * getRecordEntryIdOriginalMap and updateSimEntryObj adjust the original-entry amounts with
 * write-off record amounts; they mutate the shared targetRowIdsMap and simEntryObjMap, so they
 * must run in that order. getData loads billno and creator for the bills that pass a filter list.
 */
package kd.fi.ar.business.warn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.earlywarn.impl.DefaultEarlyWarnBillDataSource;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收高级调整-预警数据源
 * 应收单分录下推的原始单(含核销记录关联的原始单)已开票金额或下推的发票金额与应收单金额不一致时预警
 */
public class FinArAdjustEarlyWarnDataSource extends DefaultEarlyWarnBillDataSource {

    @Override
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext context) {
        // Starts from the base class filters so the warning scheme's own conditions still apply;
        // the id filter is appended to this same list at the end.
        List<QFilter> filterList = super.buildFilter(dataSource, filterCondition, context);
        // 应收单ID
        Set<Long> needWarnFinArBill = new HashSet<>(64);
        // Each row is one receivable entry, so a bill with three entries gives three rows sharing
        // one id; needWarnFinArBill is a set, so a bill is flagged once however many of its
        // entries mismatch.
        String millis = "id,org,entry.id entryId,entry.e_amount e_amount,entry.e_localamt e_localamt,exchangerate," +
                "entry.e_invoicedamt einvamtm,entry.e_invoicedlocalamt elocalinvamt";
        DynamicObjectCollection allFinArBill = QueryServiceHelper.query("ar_finarbill", millis, filterList.toArray(new QFilter[0]));
        if (EmptyUtils.isNotEmpty(allFinArBill)) {
            // 应收单分录ID
            Long[] arEntryIdArray = allFinArBill.stream().map(finar -> finar.getLong("entryId")).toArray(Long[]::new);
            String targetBillType = "sim_original_bill";
            String srcEntity = "ar_finarbill";
            String srcKey = "entry";
            // The distinct org ids drive both the ar_026 parameter lookup and the org filter of
            // the adjustment-bill query.
            List<Long> finArOrgIds = allFinArBill.stream().map(finar -> finar.getLong("org")).distinct().collect(Collectors.toList());
            // Maps org id to its ar_026 value; both passes skip an entry whose org maps to null or
            // false, so with the parameter off for every org the final id filter gets an empty
            // set.
            Map<Long, Object> ar026Map = SystemParameterHelper.batchGetAppParameter(Boolean.TRUE, finArOrgIds, "ar_026");
            // 应收单分录下推原始单的关系,key-应收单分录id
            Map<Long, Set<Long>> targetRowIdsMap = BOTPHelper.loadTargetRowIdsMap(srcEntity, srcKey, arEntryIdArray, targetBillType);
            // 并入核销记录关联的原始单分录,并按核销金额更新原始单分录的 issuedamount、fromissuedamount
            Set<Long> botpExistOriIdSet = targetRowIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            // botpExistOriIdSet is taken on the line above, before this call adds write-off-linked
            // original entries to targetRowIdsMap; taken later, every record-linked entry would
            // look push-down-linked and updateSimEntryObj would always add rather than overwrite.
            Map<Long, DynamicObject> recordEntryIdOriginalMap = getRecordEntryIdOriginalMap(arEntryIdArray, targetRowIdsMap);
            // Runs after the merge, so original entries reached only through write-off records are
            // loaded too.
            Map<Long, DynamicObject> simEntryObjMap = prepareSimBills(targetRowIdsMap);
            // Changes the loaded original entries in place, so the sums below use the
            // write-off-adjusted issued amounts.
            updateSimEntryObj(simEntryObjMap, recordEntryIdOriginalMap, botpExistOriIdSet);
            // Collects the entries flagged in this pass; only these are searched for adjustment
            // bills.
            List<Long> finArEntryIds = new ArrayList<>(allFinArBill.size());
            if (EmptyUtils.isNotEmpty(simEntryObjMap)) {
                for (DynamicObject finAr : allFinArBill) {
                    Set<Long> simEntryIds = targetRowIdsMap.get(finAr.getLong("entryId"));
                    Object ar026 = ar026Map.get(finAr.getLong("org"));
                    // An entry with no linked original entry is never flagged in this pass.
                    if (EmptyUtils.isEmpty(simEntryIds) || ar026 == null || !(Boolean) ar026) {
                        continue;
                    }
                    BigDecimal hasOpenInvAmt = BigDecimal.ZERO;
                    BigDecimal hasOpenInvLocAmt = BigDecimal.ZERO;
                    for (Long simEntryId : simEntryIds) {
                        DynamicObject simEntry = simEntryObjMap.get(simEntryId);
                        if (simEntry != null) {
                            hasOpenInvAmt = hasOpenInvAmt.add(simEntry.getBigDecimal("issuedamount"));
                            hasOpenInvLocAmt = hasOpenInvLocAmt.add(simEntry.getBigDecimal("fromissuedamount"));
                        }
                    }
                    // compareTo ignores scale, so 100.00 matches 100. Both sides must match:
                    // e_amount 100 and e_localamt 700 against issuedamount 60 + 40 and
                    // fromissuedamount 420 + 270 = 690 flags the bill on the local side.
                    if (hasOpenInvAmt.compareTo(finAr.getBigDecimal("e_amount")) == 0 && hasOpenInvLocAmt.compareTo(finAr.getBigDecimal("e_localamt")) == 0) {
                        continue;
                    }
                    // The entry id is kept as well, because the adjustment-bill lookup matches by
                    // source entry.
                    needWarnFinArBill.add(finAr.getLong("id"));
                    finArEntryIds.add(finAr.getLong("entryId"));
                }
            }
            // 将生成调整单的应收单过滤
            Map<Long, DynamicObject> adjustMap = prepareAdjustBill(finArOrgIds, needWarnFinArBill, finArEntryIds);

            // 应收单下推发票
            Map<Long, Set<Long>> targetInvRowIdsMap = BOTPHelper.loadTargetRowIdsMap(srcEntity, srcKey, arEntryIdArray, "ar_invoice");
            // Loads every linked invoice entry in one query.
            Map<Long, DynamicObject> invEntryObjMap = prepareInvBills(targetInvRowIdsMap);
            if (EmptyUtils.isNotEmpty(invEntryObjMap)) {
                for (DynamicObject finAr : allFinArBill) {
                    Set<Long> invEntryIds = targetInvRowIdsMap.get(finAr.getLong("entryId"));
                    Object ar026 = ar026Map.get(finAr.getLong("org"));
                    if (EmptyUtils.isEmpty(invEntryIds) || ar026 == null || !(Boolean) ar026) {
                        continue;
                    }
                    // adjustMap keys come only from entries flagged in the original-bill pass, so
                    // this skips only the invoice comparison; those bill ids are already in
                    // needWarnFinArBill.
                    if (adjustMap.get(finAr.getLong("entryId")) != null) continue;
                    // 累计发票分录金额:汇率为1取原币金额,否则取本位币金额,均扣减差额
                    BigDecimal hasOpenInvAmt = BigDecimal.ZERO;
                    for (Long invEntryId : invEntryIds) {
                        DynamicObject invEntry = invEntryObjMap.get(invEntryId);
                        if (invEntry != null) {
                            // The rate comes from each invoice's header, so invoices with
                            // different rates linked to one entry add amounts from different
                            // columns.
                            BigDecimal exchangerate = invEntry.getBigDecimal("exchangerate");
                            BigDecimal diffAmt = invEntry.getBigDecimal("ediffamount");
                            // Rate 1, eamount 500, ediffamount 20 adds 480; rate 7, elocalamt
                            // 3500, ediffamount 0 adds 3500.
                            if (exchangerate.compareTo(BigDecimal.ONE) == 0) {
                                BigDecimal eamount = invEntry.getBigDecimal("eamount");
                                hasOpenInvAmt = hasOpenInvAmt.add(eamount).subtract(diffAmt);
                                continue;
                            }
                            BigDecimal eLocalAmount = invEntry.getBigDecimal("elocalamt");
                            hasOpenInvAmt = hasOpenInvAmt.add(eLocalAmount).subtract(diffAmt);
                        }
                    }
                    // The receivable rate picks the comparison column: rate 1 compares with
                    // e_amount, any other rate with e_localamt; e.g. rate 1 with e_amount 500
                    // against the 480 above flags the bill.
                    BigDecimal exRate = finAr.getBigDecimal("exchangerate");
                    if (exRate.compareTo(BigDecimal.ONE) == 0 && hasOpenInvAmt.compareTo(finAr.getBigDecimal("e_amount")) != 0) {
                        needWarnFinArBill.add(finAr.getLong("id"));
                    } else if (exRate.compareTo(BigDecimal.ONE) != 0 && hasOpenInvAmt.compareTo(finAr.getBigDecimal("e_localamt")) != 0) {
                        needWarnFinArBill.add(finAr.getLong("id"));
                    }
                }
            }
        }
        // Narrows the result to the flagged bills on top of the base filters.
        filterList.add(new QFilter("id", "in", needWarnFinArBill));
        return filterList;
    }

    // 查询由应收单生成的未核销的协同调整单,key-源应收单分录id
    private Map<Long, DynamicObject> prepareAdjustBill(List<Long> finArOrgIds, Set<Long> finArIds, List<Long> finArEntryIds) {
        // entry.e_srcid 应收单id
        // entry.e_srcentryid 应收单分录id
        String selector = "entry.e_srcid,entry.e_srcentryid";
        // Matches adjustment receivable bills in the same orgs whose entries point back to a
        // flagged bill and entry, restricted to the coordinate-adjust source type, the given bill
        // type, adjusttype adjustinv and not yet written off.
        DynamicObjectCollection adjustBillColl = QueryServiceHelper.query("ar_finarbill", selector,
                new QFilter[]{new QFilter("org.id", "in", finArOrgIds),
                        new QFilter("entry.e_srcid", "in", finArIds),
                        new QFilter("entry.e_srcentryid", "in", finArEntryIds),
                        new QFilter("billsrctype", "=", BillSrcTypeEnum.COORDINATEADJUST.getValue()),
                        new QFilter("billtype.number", "=", "arfin_borrowar_BT_S"),
                        new QFilter("adjusttype", "=", "adjustinv"),
                        new QFilter("hadwrittenoff", "=", Boolean.FALSE)});
        // Keyed by source entry id; when several adjustment rows share one, the last is kept,
        // since the caller only checks presence.
        return adjustBillColl.stream().collect(Collectors.toMap(bill -> bill.getLong("entry.e_srcentryid"), bill -> bill, (m, n) -> n));
    }

    /**
     * Loads full bill objects limited to billno and creator for the given filters, rather than
     * plain query rows.
     */
    public DynamicObjectCollection getData(String dataSource, List<QFilter> filterList, EarlyWarnContext context) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObject[] datas = BusinessDataServiceHelper.load("ar_finarbill", "billno,creator", filterList.toArray(new QFilter[0]));
        collection.addAll(Arrays.asList(datas));
        return collection;
    }

    /**
     * 查询原始单分录,key-原始单分录id
     *
     * @param targetRowIdsMap 应收单分录与原始单分录的关系
     */
    private Map<Long, DynamicObject> prepareSimBills(Map<Long, Set<Long>> targetRowIdsMap) {
        // updateSimEntryObj reads simEntryObjMap only when write-off records exist, and each
        // record puts an entry into targetRowIdsMap, so this null never reaches that read.
        if (EmptyUtils.isEmpty(targetRowIdsMap)) {
            return null;
        }
        // Flattened into a set for one query; an original entry linked to two receivable entries
        // is loaded once and its issued amount counts toward both.
        Set<Long> simBillEntryId = targetRowIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        DynamicObjectCollection simBillEntry = QueryServiceHelper.query("sim_original_bill",
                "sim_original_bill_item.id entryId,sim_original_bill_item.issuedamount issuedamount,sim_original_bill_item.fromissuedamount fromissuedamount",
                new QFilter[]{new QFilter("sim_original_bill_item.id", "in", simBillEntryId)});
        return simBillEntry.stream().collect(Collectors.toMap(sim -> sim.getLong("entryId"), sim -> sim));
    }

    private Map<Long, DynamicObject> prepareInvBills(Map<Long, Set<Long>> targetRowIdsMap) {
        if (EmptyUtils.isEmpty(targetRowIdsMap)) {
            return null;
        }
        // Same flattening for invoice entries; one invoice entry linked to two receivable entries
        // counts toward both sums.
        Set<Long> invoiceEntryId = targetRowIdsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        DynamicObjectCollection invBillEntry = QueryServiceHelper.query("ar_invoice",
                "entry.id entryId,exchangerate,entry.e_amount eamount,entry.e_localamt elocalamt,entry.e_diffamount ediffamount",
                new QFilter[]{new QFilter("entry.id", "in", invoiceEntryId)});
        return invBillEntry.stream().collect(Collectors.toMap(inv -> inv.getLong("entryId"), inv -> inv));
    }

    /**
     * 获取核销记录和原始单分录的关系
     *
     * @param finArEntryIds   应收单分录id
     * @param targetRowIdsMap 应收单分录与原始单分录的关系,会并入核销记录关联的原始单分录
     * @return 核销记录, key-关联的原始单分录Id
     */
    private Map<Long, DynamicObject> getRecordEntryIdOriginalMap(Long[] finArEntryIds, Map<Long, Set<Long>> targetRowIdsMap) {
        Map<Long, DynamicObject> recordEntryIdOriginalMap = new HashMap<>(8);
        Set<Long> hxlbSet = new HashSet<>(2);
        Long HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP = 1693748335779055616L;
        Long HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP = 1693749472343164928L;
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_QTY_BOTP);
        hxlbSet.add(HXLB_AR_ORIGINAL_VERIFY_AMOUNT_BOTP);
        String selectColumns = "id,entry.billentryid,entry.assbillentryid,entry.assverifyamt,entry.assverifylocamt";
        // Drops records of the two write-off types in hxlbSet and keeps only records whose entry
        // points at one of the given receivable entries.
        QFilter[] filter = new QFilter[]{
                // 排除上述两种核销类别的核销记录
                new QFilter("writeofftypeid", "not in", hxlbSet),
                // 应收单分录
                new QFilter("entry.billentryid", "in", finArEntryIds)
        };
        DynamicObjectCollection records = QueryServiceHelper.query("ar_originalwfrecord", selectColumns, filter);
        for (DynamicObject record : records) {
            Long arEntryId = record.getLong("entry.billentryid");
            long oriId = record.getLong("entry.assbillentryid");
            // getOrDefault returns the existing set when the receivable entry already has
            // push-down links, so the add changes that set; for an entry without links a new set
            // is created and stored by the put below.
            Set<Long> originalEntryIdSet = targetRowIdsMap.getOrDefault(arEntryId, new HashSet<>(8));
            originalEntryIdSet.add(oriId);
            // Keyed by original entry id; when several records point to the same entry, the last
            // one read is kept with the amounts of all of them.
            DynamicObject prior = recordEntryIdOriginalMap.put(oriId, record);
            // Two records on one original entry with assverifyamt 30 and then 20 leave the second
            // record in the map carrying 50.
            if (prior != null) {
                record.set("entry.assverifyamt", record.getBigDecimal("entry.assverifyamt").add(prior.getBigDecimal("entry.assverifyamt")));
                record.set("entry.assverifylocamt", record.getBigDecimal("entry.assverifylocamt").add(prior.getBigDecimal("entry.assverifylocamt")));
            }
            targetRowIdsMap.put(arEntryId, originalEntryIdSet);
        }
        return recordEntryIdOriginalMap;
    }

    private void updateSimEntryObj(Map<Long, DynamicObject> simEntryObjMap,
                                   Map<Long, DynamicObject> recordEntryIdOriginalMap, Set<Long> botpExistOriIdSet) {
        // With no write-off records the loaded issued amounts are compared as they stand.
        if (ObjectUtils.isEmpty(recordEntryIdOriginalMap) || botpExistOriIdSet == null) {
            return;
        }
        for (Map.Entry<Long, DynamicObject> entry : recordEntryIdOriginalMap.entrySet()) {
            // 有下推关系的原始单分录累加核销金额,否则以核销金额覆盖
            Long oriId = entry.getKey();
            DynamicObject recordOriginal = recordEntryIdOriginalMap.get(oriId);
            DynamicObject botpOriginal = simEntryObjMap.get(oriId);
            // A record-linked original entry that the query did not return is skipped.
            if (recordOriginal != null && botpOriginal != null) {
                BigDecimal recordAmount = recordOriginal.getBigDecimal("entry.assverifyamt");
                BigDecimal recordLocAmount = recordOriginal.getBigDecimal("entry.assverifylocamt");
                BigDecimal issuedAmount = botpOriginal.getBigDecimal("issuedamount");
                BigDecimal issuedLocAmount = botpOriginal.getBigDecimal("fromissuedamount");
                // 原始单分录是否存在下推关系
                if (botpExistOriIdSet.contains(oriId)) {
                    botpOriginal.set("issuedamount", issuedAmount.add(recordAmount));
                    botpOriginal.set("fromissuedamount", issuedLocAmount.add(recordLocAmount));
                    simEntryObjMap.put(oriId, botpOriginal);
                } else {
                    botpOriginal.set("issuedamount", recordAmount);
                    botpOriginal.set("fromissuedamount", recordLocAmount);
                    simEntryObjMap.put(oriId, botpOriginal);
                }
            }
        }
    }

}
