/*
 * Base of the bad-debt handlers for one source entity. It builds query selectors from the entity's
 * own fields, any field mappings and the scheme's offset fields, and copies mapped values into
 * calculation VOs. It also finds last period's prepare bills made from that entity and turns their
 * entries into entry VOs. Callers first take getLastBadDebtPrepareBillIds, then call
 * getLastBadDebtPrepareBill for each batch, which removes the bills it returns from that shared
 * map, and finally call it once with isGroupEnd to pick up what is left.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.ar.vo.baddebtnew.BadDebtPrepareBillEntryVO;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

/**
 * Base of the bill handlers: reads a source entity's bills for the accrual, and last period's prepare bills of
 * that entity.
 */
public abstract class AbstractBadDebtBillHandler {
    /**
     * Entity of the prepare bills, and also the target site that sends a mapped value to the bill
     * header map instead of the entry map.
     */
    protected static final String BADDEBT = "ar_baddebtpreparebill";
    protected final Log logger = LogFactory.getLog(getClass());
    protected BadDebtContext badDebtContext;
    /**
     * Entry ids settled or reversed after the period end, filled by getProcessBills.
     */
    protected Set<Object> inverseBillIdSet = new HashSet<>();
    /**
     * Source field to prepare-bill field mappings per source entity. This module configures none, so each
     * handler's entity maps to an empty list.
     */
    protected Map<String, List<BillFieldMappingVO>> billFieldMappingVOMap = new HashMap<>();

    /**
     * getEntityKey is called during construction, so a subclass must return its key without
     * relying on its own fields being set yet.
     */
    public AbstractBadDebtBillHandler(BadDebtContext badDebtContext) {
        this.badDebtContext = badDebtContext;
        // Seeding an empty list means every lookup by getEntityKey finds a list instead of null.
        billFieldMappingVOMap.put(getEntityKey(), new ArrayList<>());
    }

    public abstract String getEntityKey();

    public abstract Map<Object, BadDebtCalculateVO> getProcessBills();

    public abstract Map<Object, BadDebtCalculateVO> getBadDebtLossBill();

    public abstract Map<Object, BadDebtCalculateVO> getOffsetBill();

    public abstract List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds);

    public abstract List<BadDebtCommonVO> getBillIds(Set<Long> prepareBillIds, Set<Long> prepareBillEntryIds);

    public abstract LinkedHashMap<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> billIds);

    public abstract Set<String> getOriginSelector();

    /**
     * Header fields each handler's query needs, returned as a fresh set each call.
     */
    public Set<String> getBaseBillSelector() {
        Set<String> selector = new HashSet<>(16);
        selector.add("id");
        selector.add("billno");
        selector.add("asstacttype");
        selector.add("asstact");
        selector.add("remark");
        selector.add("currency");
        selector.add("exratetable");
        selector.add("exchangerate");
        selector.add("quotation");
        selector.add("exratedate");
        return selector;
    }

    /**
     * The origin fields plus the mapped source fields and, when this entity is the scheme's offset entity, the
     * offset fields.
     */
    public Set<String> getSelector() {
        // A copy, so adding mapped and offset fields does not change the subclass's origin set.
        Set<String> selector = new HashSet<>(getOriginSelector());
        for (BillFieldMappingVO mapping : billFieldMappingVOMap.get(getEntityKey())) {
            selector.add(mapping.getSourceField());
        }
        AccrualScheme scheme = badDebtContext.getAccrualScheme();
        // Offset fields are added only when offsetting is on, the scheme lists offset fields, and
        // this handler's entity is the scheme's offset entity.
        if (scheme.isOffset() && scheme.getOffsetedField() != null && getEntityKey().equals(scheme.getOffsetBillEntity())) {
            selector.addAll(scheme.getOffsetedField());
        }
        return selector;
    }

    public void extendFieldVoluation(BadDebtCalculateVO vo, Row row) {
        for (BillFieldMappingVO mapping : billFieldMappingVOMap.get(getEntityKey())) {
            Object value = row.get(mapping.getSourceField());
            // The target site decides whether the value lands in the VO's bill map or its entry
            // map.
            if (BADDEBT.equals(mapping.getTargetFieldSite())) {
                vo.getBillMap().put(mapping.getTargetField(), value);
            } else {
                vo.getEntryMap().put(mapping.getTargetField(), value);
            }
        }
    }

    /**
     * Last period's prepare bills of this entity (not those of EAS origin): source bill id to prepare bill id.
     */
    public Map<Long, Long> getLastBadDebtPrepareBillIds() {
        Map<Long, Long> srcAndIds = new HashMap<>(16);
        // With no last period there are no prepare bills to carry over, so an empty map is
        // returned without querying.
        if (badDebtContext.getLastPeriodId() == null) {
            return srcAndIds;
        }
        QFilter filter = new QFilter("org", "=", badDebtContext.getOrgId());
        filter.and("period", "=", badDebtContext.getLastPeriodId());
        filter.and("sourcebilltype", "=", getEntityKey());
        // Prepare bills of EAS origin are excluded and never carried over by this handler.
        filter.and("billsrctype", "<>", "fromeas");
        for (DynamicObject row : QueryServiceHelper.query(BADDEBT, "id,sourcebillid", filter.toArray())) {
            // If two prepare bills share a source bill id, the later row read replaces the earlier
            // one.
            srcAndIds.put(row.getLong("sourcebillid"), row.getLong("id"));
        }
        return srcAndIds;
    }

    /**
     * Entries of last period's prepare bills keyed by source entry id: those of the given source bills (taken out
     * of srcAndIds so no later batch returns them again), or at group end those of every bill left in srcAndIds.
     * mappingMap gets each source bill's last-period source entry ids.
     */
    public Map<Object, BadDebtPrepareBillEntryVO> getLastBadDebtPrepareBill(Map<Long, Long> srcAndIds, List<BadDebtCommonVO> billIds,
                                                                          boolean isGroupEnd, Map<String, List<Long>> mappingMap) {
        List<Long> ids = new ArrayList<>(8);
        // At group end every bill still in the map is taken without removing it. In a normal
        // batch, only bills matching the batch are taken, and each is removed.
        if (isGroupEnd) {
            ids.addAll(srcAndIds.values());
        } else {
            for (BadDebtCommonVO billId : billIds) {
                // Removing the bill makes a later batch or the group-end call skip bills already
                // returned.
                Long id = srcAndIds.remove(billId.getId());
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        Map<Object, BadDebtPrepareBillEntryVO> entries = new HashMap<>(16);
        for (BadDebtPrepareBillEntryVO vo : getLastBadDebtPrepareBillForEas(ids)) {
            // Entries are keyed by source entry id, so a later entry with the same id replaces an
            // earlier one.
            entries.put(vo.getSrcEntryId(), vo);
            // Keyed by the source bill id as a string, the form setSourceBillId stores.
            mappingMap.computeIfAbsent(vo.getSourceBillId(), k -> new ArrayList<>(8)).add(vo.getSrcEntryId());
        }
        return entries;
    }

    /**
     * The entries of the given prepare bills, each carrying its bill's header.
     */
    public List<BadDebtPrepareBillEntryVO> getLastBadDebtPrepareBillForEas(List<Long> ids) {
        List<BadDebtPrepareBillEntryVO> entries = new ArrayList<>(16);
        // An empty id list returns at once, without loading anything.
        if (ids.isEmpty()) {
            return entries;
        }
        List<BillFieldMappingVO> mappings = billFieldMappingVOMap.get(getEntityKey());
        // Loads the full prepare bills with their entry collections, so header and entry fields
        // are both at hand.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(BADDEBT));
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
                BadDebtPrepareBillEntryVO vo = new BadDebtPrepareBillEntryVO();
                vo.setAsstactType(bill.getString("asstacttype"));
                vo.setAsstactId(bill.getLong("asstact"));
                vo.setBillNo(bill.getString("billno"));
                vo.setRemark(bill.getString("remark"));
                vo.setCurrencyId(bill.getLong("currency"));
                vo.setExrateTableId(bill.getLong("exratetable"));
                vo.setExrateDate(bill.getDate("exratedate"));
                vo.setQuotation(bill.getString("quotation"));
                vo.setExchangeRate(bill.getBigDecimal("exchangerate"));
                vo.setAccrualScheme(bill.getLong("accrualscheme"));
                vo.setAccrualObj(bill.getLong("accrualobj"));
                vo.setAccrualMethod(bill.getString("accrualmethod"));
                vo.setAccrualFrequency(bill.getString("accrualfrequency"));
                vo.setSourceBillType(bill.getString("sourcebilltype"));
                vo.setSourceBillDate(bill.getDate("sourcebilldate"));
                vo.setSourceBillId(String.valueOf(bill.getLong("sourcebillid")));
                vo.setIndividualReason(bill.getString("individualreason"));
                vo.setBillSrcType(bill.getString("billsrctype"));
                vo.setAgingRange(entry.getString("e_agingrange"));
                vo.setAccrualPercent(entry.getBigDecimal("e_accrualpercent"));
                vo.setMaterialId(entry.getLong("e_material"));
                vo.setExpenseItemId(entry.getLong("e_expenseitem"));
                vo.setSrcBillId(entry.getLong("e_srcbillid"));
                vo.setSrcEntryId(entry.getLong("e_srcentryid"));
                vo.setRecAmount(entry.getBigDecimal("e_recamount"));
                vo.setRecLocalAmt(entry.getBigDecimal("e_reclocalamt"));
                vo.setCurAccruedAmt(entry.getBigDecimal("e_curaccruedamt"));
                vo.setCurAccruedAmtLocal(entry.getBigDecimal("e_curaccruedlocalamt"));
                for (BillFieldMappingVO mapping : mappings) {
                    if (BADDEBT.equals(mapping.getTargetFieldSite())) {
                        // Mapped values are read back from the prepare bill's target fields, not
                        // from the source bill.
                        vo.getBillMap().put(mapping.getTargetField(), bill.get(mapping.getTargetField()));
                    } else {
                        vo.getEntryMap().put(mapping.getTargetField(), entry.get(mapping.getTargetField()));
                    }
                }
                entries.add(vo);
            }
        }
        return entries;
    }
}
