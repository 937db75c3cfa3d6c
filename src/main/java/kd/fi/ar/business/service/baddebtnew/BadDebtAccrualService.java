/*
 * Computes bad-debt provision bills for one organisation and period and saves them as
 * ar_baddebtpreparebill records. badDebtAccrual takes a per-organisation mutex and rejects periods
 * whose provision bills already carry vouchers. It then deletes the period's existing provision
 * bills, groups the accrual schemes by source entity and runs each scheme through an
 * entity-specific handler in accrualBill. For offset schemes, receipt bills are loaded once into
 * offsetBillVOs, netted into per-key pools in offsetBillSumVOs, and consumed against positive
 * balances in batchAccrual; each batch is merged by source bill, converted to DynamicObjects, then
 * saved and audited in its own transaction. Instance maps carry claims and prior-period data
 * across one entity's schemes and are cleared after its last scheme, once leftover prior-period
 * provisions are written off and repeat bills for one source bill are merged.
 */
package kd.fi.ar.business.service.baddebtnew;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualResult;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;
import kd.fi.ar.vo.baddebtnew.BadDebtPrepareBillEntryVO;
import kd.fi.ar.vo.baddebtnew.BadDebtPrepareBillVO;
import kd.fi.ar.vo.baddebtnew.OffsetBillSumVO;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BaseDataHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.vo.adjexch.BillFieldMappingVO;

import org.apache.commons.lang.StringUtils;

/**
 * 坏账准备分组计提
 */
public class BadDebtAccrualService {
    protected static final Log logger = LogFactory.getLog(BadDebtAccrualService.class);
    /**
     * Run state shared by every helper: organisation, periods, the scheme being run, batch size,
     * precision and the quotation and rate caches. It is built from the first scheme in
     * badDebtAccrual, only its scheme is swapped for later ones, and it is set back to null after
     * a successful run.
     */
    protected BadDebtContext context = null;
    /**
     * Entity key of the provision bill; every query, delete, new object and audit in this class
     * targets it.
     */
    protected final String BADDEBT = "ar_baddebtpreparebill";
    /**
     * 组织
     */
    protected long orgId;
    /**
     * 期间
     */
    protected long periodId;
    /**
     * 已按个别认定或预期计提的单据ID，以实体为Key
     */
    protected Map<String, Set<Long>> preparebillIds = new HashMap<>(32);
    /**
     * Source bill ids, keyed by source bill type, that already have a saved provision bill in the
     * current entity's run; collectRepeatSrcBillIds uses it to spot a second bill for the same
     * source.
     */
    protected Map<String, Set<Long>> schemePreparebillIds = new HashMap<>(32);
    /**
     * Source bill ids that got more than one provision bill in the current entity's run.
     * saveBadDebtPrepareBills leaves their bills unaudited, and handlerEntryMerge folds them into
     * one bill at the entity's last scheme.
     */
    private Set<Long> needMergeSrcBillIds = new HashSet<>(16);
    /**
     * 已按账龄方案计提的单据分录ID，以实体为Key
     */
    private Map<String, Set<Long>> schemePrepareBillSrcEntryIds = new HashMap<>(32);
    /**
     * 已按个别认定计提的单据分录ID，以实体为Key
     */
    private Map<String, Set<Long>> individualPrepareBillSrcEntryIds = new HashMap<>(32);
    /**
     * 满足条件的抵消单缓存
     */
    protected Map<Object, BadDebtCalculateVO> offsetBillVOs = new HashMap<>(32);
    /**
     * 抵消key相同的抵消单金额合计，以抵消key为key
     */
    protected Map<String, OffsetBillSumVO> offsetBillSumVOs = new HashMap<>(32);
    /**
     * 坏账损失单，以单据分录主键ID为key
     */
    protected Map<Object, BadDebtCalculateVO> lossBillCalculateVO = new HashMap<>(32);
    /**
     * 上期坏账准备单的来源与主键ID映射
     */
    protected Map<Long, Long> lastBillsSrcAndIdMap = new HashMap<>(16 * 2);
    /**
     * key:来源单据ID，value:上期坏账准备单对应的分录ID
     */
    protected Map<String, List<Long>> mappingMap = new HashMap<>(16);
    /**
     * 币别金额精度缓存，key:币别ID
     */
    private Map<Long, Integer> currencyAndPrecision = new HashMap<>(8);

    /**
     * Only stores the identifiers; the context and every cache are filled during badDebtAccrual.
     */
    public BadDebtAccrualService(Long orgId, Long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    /**
     * 计提坏账准备
     *
     * @param prePeriodId       上一期间
     * @param accrualSchemeList 坏帐计提方案
     * @param isPeriod          期间标识
     * @param exrateTableId     汇率表
     * @param exrateDate        汇率日期
     * @return AccrualResult
     */
    public AccrualResult badDebtAccrual(Long prePeriodId, List<AccrualScheme> accrualSchemeList, boolean isPeriod, Long exrateTableId, Date exrateDate) {
        // Organisation and period are set up front so even the early failure results identify the
        // run.
        AccrualResult accrualResult = new AccrualResult();
        accrualResult.setOrgId(orgId);
        accrualResult.setPeriodId(periodId);
        // An empty scheme list fails before the lock is taken, so nothing is locked or deleted.
        if (accrualSchemeList.isEmpty()) {
            accrualResult.setSuccess(false);
            accrualResult.setErrorMsg(ResManager.loadKDString("组织的计提方式为空，计提失败。", "BadDebtAccrualService_9", "fi-ar-business", new Object[0]));
            return accrualResult;
        }

        // Declared outside the try so the finally block can release whatever it holds.
        Set<Long> keySet = new HashSet<>(8);
        try {
            // The key adds orgId to the hash of a fixed string, so runs for the same organisation
            // share one lock while different organisations get different keys.
            long mutexKey = "baddebtaccrual".hashCode();
            mutexKey = mutexKey + orgId;
            // If requireMutex throws, the catch below turns it into a failed result and keySet
            // stays empty, so the finally block releases nothing.
            MutexLockHelper.requireMutex("ar_baddebtaccrue",
                    // 互斥对象
                    Collections.singleton(mutexKey),
                    // 操作标识
                    "baddebtaccrual",
                    // 未加锁弹出提示
                    ResManager.loadKDString("当前组织正在执行该操作，请稍后重试。", "BadDebtAccrualService_0", "fi-ar-business", new Object[0]));
            // 加锁成功后才记入，finally 只释放本次取得的锁
            keySet.add(mutexKey);
            // Runs before deleteDatas so a period whose provision bills already carry vouchers is
            // refused with its data untouched.
            String errorMsg = validate();
            if (errorMsg != null) {
                accrualResult.setSuccess(false);
                accrualResult.setErrorMsg(errorMsg);
                return accrualResult;
            }
            // Removing every provision bill of this organisation and period first means a rerun
            // replaces the previous result instead of adding to it.
            deleteDatas(orgId, periodId);
            // 按实体分组计提方案
            LinkedHashMap<String, List<AccrualScheme>> schemeMap = new LinkedHashMap<>(8);
            for (AccrualScheme accrualScheme : accrualSchemeList) {
                String entityKey = accrualScheme.getEntityKey();
                List<AccrualScheme> accrualSchemes = schemeMap.get(entityKey);
                if (accrualSchemes != null) {
                    accrualSchemes.add(accrualScheme);
                    continue;
                }
                accrualSchemes = new ArrayList<>(1);
                accrualSchemes.add(accrualScheme);
                schemeMap.put(entityKey, accrualSchemes);
            }
            // Entities without a configured scheme get a default one so their prior-period
            // provisions are still written off.
            addSchemeForAllEntity(schemeMap);

            // isSelectOffsetBill stays true until the first offset scheme loads the offset bills;
            // includePeriod is only worked out while the context is built.
            boolean isSelectOffsetBill = true;
            boolean includePeriod = false;
            for (Map.Entry<String, List<AccrualScheme>> e : schemeMap.entrySet()) {
                List<AccrualScheme> value = e.getValue();
                for (int i = 0; i < value.size(); i++) {
                    AccrualScheme accrualScheme = value.get(i);
                    // For aging (type 2) offset schemes, currency is added to each offset field
                    // list, so keys built from those lists differ by currency and only
                    // same-currency bills net against each other.
                    if ("2".equals(accrualScheme.getAccrualType()) && accrualScheme.isOffset()) {
                        if (accrualScheme.isIncludePeriod()) {
                            // 将币别字段也作为抵消字段
                            accrualScheme.getOffsetFieldForReceivedBill().add("currency");
                        }
                        accrualScheme.getOffsetFieldForRecBill().add("currency");
                        accrualScheme.getOffsetedField().add("currency");
                    }
                    // The first scheme creates the context and scans the whole input list, not
                    // just this entity, so the rec and received selectors hold the union of the
                    // offset fields of every offset aging scheme.
                    if (context == null) {
                        context = new BadDebtContext(orgId, periodId, prePeriodId, accrualScheme, isPeriod);
                        context.setExrateTableId(exrateTableId);
                        context.setExrateDate(exrateDate);
                        // 用于查询抵消单的字段
                        for (int j = 0; j < accrualSchemeList.size(); j++) {
                            AccrualScheme scheme = accrualSchemeList.get(j);
                            if ("2".equals(scheme.getAccrualType()) && scheme.isOffset()) {
                                context.getOffsetFieldSelectorForRec().addAll(scheme.getOffsetFieldForRecBill());
                                if (scheme.isIncludePeriod()) {
                                    // 含期间抵消，用 含期间的方案抵消字段
                                    includePeriod = true;
                                    context.getOffsetFieldSelectorForReceived().addAll(scheme.getOffsetFieldForReceivedBill());
                                }
                            }
                        }

                        // Currency is always selected for rec bills, and for received bills only
                        // when some offset scheme includes the period.
                        context.getOffsetFieldSelectorForRec().add("currency");
                        // 当至少一个抵消方案包含期间时
                        if (includePeriod) {
                            context.getOffsetFieldSelectorForReceived().add("currency");
                        }
                    } else {
                        // Later schemes reuse the context and its quotation and rate caches,
                        // swapping only the scheme.
                        context.setAccrualScheme(value.get(i));
                    }
                    // Returns false once offset bills are loaded, so later offset schemes
                    // recompute keys instead of querying again.
                    isSelectOffsetBill = handleOffsetBill(accrualScheme, isSelectOffsetBill, includePeriod);
                    // firstTime tells accrualBill to load loss bills and prior-period provisions;
                    // groupLastTime tells it to write off leftovers, merge repeats and clear
                    // per-entity state.
                    boolean firstTime = i == 0;
                    boolean groupLastTime = i == value.size() - 1;
                    // Scheme entity keys outside these five cases are skipped.
                    switch (accrualScheme.getEntityKey()) {
                        case "ar_busbill":
                            accrualBill(new BusArBadDebtBillHandler(context), firstTime, groupLastTime);
                            break;
                        case "ar_finarbill":
                            accrualBill(new FinArBadDebtBillHandler(context), firstTime, groupLastTime);
                            break;
                        case "ap_paidbill":
                            accrualBill(new PaidBadDebtBillHandler(context), firstTime, groupLastTime);
                            break;
                        case "cas_paybill":
                            accrualBill(new PaymentBadDebtBillHandler(context), firstTime, groupLastTime);
                            break;
                        case "ar_revcfmbill":
                            accrualBill(new RevcfmBadDebtBillHandler(context), firstTime, groupLastTime);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Only the success path drops the offset cache and the context.
            offsetBillVOs.clear();
            context = null;
            accrualResult.setSuccess(true);
            return accrualResult;
        } catch (Exception e) {
            // Stack frames are logged one per line, and only the exception message goes back to
            // the caller.
            if (e.getStackTrace() != null) {
                logger.error("--------BadDebtAccrualService.error:" + StringUtils.join(e.getStackTrace(), "\n"));
            }
            accrualResult.setSuccess(false);
            accrualResult.setErrorMsg(e.getMessage());
            return accrualResult;
        } finally {
            // Runs on every return, including the validation failure, releasing only the keys
            // recorded in keySet.
            logger.info("--------实体名：ar_baddebtaccrue，释放互斥锁--------");
            MutexLockHelper.batchRelease("ar_baddebtaccrue",
                    // 互斥对象
                    keySet,
                    // 操作标识
                    "baddebtaccrual");
        }
    }

    /**
     * 为未配置计提方案的实体补充默认方案（不抵消，仅按上期坏账准备单计提）
     *
     * @param schemeMap
     */
    private void addSchemeForAllEntity(LinkedHashMap<String, List<AccrualScheme>> schemeMap) {
        // These five keys match the cases of the switch in badDebtAccrual.
        List<String> entities = new ArrayList<>(8);
        entities.add("ar_busbill");
        entities.add("ar_finarbill");
        entities.add("ap_paidbill");
        entities.add("cas_paybill");
        entities.add("ar_revcfmbill");
        // Keeps only entities that have no list in the map.
        Set<String> noSchemeSet = entities.stream().filter(entity -> schemeMap.get(entity) == null).collect(Collectors.toSet());
        if (!noSchemeSet.isEmpty()) {
            for (String entity : noSchemeSet) {
                List<AccrualScheme> schemeList = new ArrayList<>(1);
                AccrualScheme scheme = new AccrualScheme();
                scheme.setOffset(false);
                scheme.setEntityKey(entity);
                // With onlyByLastPrepareBill set, accrualBill fetches no process bills and no
                // source bills, so this scheme only drives the write-off of last period's
                // provisions at the end of the entity group.
                scheme.setOnlyByLastPrepareBill(true);
                schemeList.add(scheme);
                schemeMap.put(entity, schemeList);
            }
        }
    }

    /**
     * 获取抵消单，并按抵消key汇总金额，正负金额相互抵消
     *
     * @param accrualScheme      坏账计提方案
     * @param isSelectOffsetBill 是否需要查询抵消单（仅首次查询，后续方案重新计算抵消key）
     * @param includePeriod      是否含期间
     * @return 是否仍需查询抵消单
     */
    private boolean handleOffsetBill(AccrualScheme accrualScheme, boolean isSelectOffsetBill, boolean includePeriod) {
        // Works in two steps. It first gets the offset bills, querying once and recomputing keys
        // for later schemes. It then folds every cached offset bill into a per-key pool in
        // offsetBillSumVOs, netting positive and negative balances so that a pool's sum is what
        // remains available to offset bills.
        boolean isOffset = accrualScheme.isOffset();
        if (isOffset && accrualScheme.getOffsetFieldForRecBill() != null && accrualScheme.getOffsetedField() != null) {
            if (isSelectOffsetBill) {
                // Received bills are loaded only when some scheme includes the period and this one
                // has received offset fields; rec bills are loaded for every offset scheme, and
                // both go into the same cache.
                if (includePeriod && accrualScheme.getOffsetFieldForReceivedBill() != null) {
                    offsetBillVOs.putAll(getOffsetBill(new ReceivedBillOffsetHandler(context)));
                }
                offsetBillVOs.putAll(getOffsetBill(new RecBillOffsetHandler(context)));
                isSelectOffsetBill = false;
            } else {
                // 如果不是第一次查询，则需要按当前方案重新计算抵消key
                updateOffsetField(accrualScheme.isIncludePeriod());
            }
        }
        // Schemes without offset return the flag unchanged and never touch the pools.
        if (isOffset && !offsetBillVOs.isEmpty()) {
            // Entry ids of offset bills used up while netting; they are dropped from offsetBillVOs
            // at the end so later schemes do not pool them again.
            Set<Object> removeOffsetBillEntryIds = new HashSet<>(offsetBillVOs.size());
            for (Map.Entry<Object, BadDebtCalculateVO> next : offsetBillVOs.entrySet()) {
                BadDebtCalculateVO billVO = next.getValue();
                String key = billVO.getOffsetKey();
                // A bill without an offset key is left out of every pool.
                if (key == null) {
                    continue;
                }
                // offsetBillSumVOs is cleared after each scheme in accrualBill, so the pools are
                // rebuilt here from whatever offset bills and balances remain.
                OffsetBillSumVO sumVO = offsetBillSumVOs.get(key);
                BigDecimal balance = billVO.getBalance();
                // A bill with the same sign as the running sum only accumulates; netting runs only
                // when its balance has the opposite sign. A zero balance lands in the negative
                // list here.
                if (sumVO != null) {
                    sumVO.setEntityKey(billVO.getBillType());
                    BigDecimal lastSumAmt = sumVO.getSumAmt();
                    // 累计金额
                    sumVO.setSumAmt(lastSumAmt.add(balance));
                    if (balance.compareTo(BigDecimal.ZERO) > 0) {
                        sumVO.getPositiveVO().add(billVO);
                    } else {
                        sumVO.getNegativeVO().add(billVO);
                    }
                    // 累加后金额
                    BigDecimal sumAmt = sumVO.getSumAmt();
                    // A negative pool meets a positive bill; the outcome depends on the sign of
                    // the new sum.
                    if (lastSumAmt.compareTo(BigDecimal.ZERO) < 0 && balance.compareTo(BigDecimal.ZERO) > 0) {
                        if (sumAmt.compareTo(BigDecimal.ZERO) < 0) { //累计金额仍然小于0，正数不可获取
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getPositiveVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            // 清空正数集合，方案抵消需要全部被抵消
                            sumVO.getPositiveVO().clear();
                            // The positive amount is spread over the negatives in list order.
                            // Example: negatives -50 and -30 with a positive 60 give a sum of -20.
                            // -50+60=10 removes the first and carries 10, then -30+10=-20 stays as
                            // the only negative, matching the sum.
                            Iterator<BadDebtCalculateVO> iterator = sumVO.getNegativeVO().iterator();
                            do {
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                BadDebtCalculateVO nextVO = iterator.next();
                                BigDecimal tempBalance = nextVO.getBalance().add(balance);
                                if (tempBalance.compareTo(BigDecimal.ZERO) < 0) {
                                    // 分摊到单据
                                    nextVO.setBalance(tempBalance);
                                    logger.info("BadDebtAccrualService -- balance(offsetBillVOs):%s, balance(sumVOList):%s", billVO.getBalance(), nextVO.getBalance());
                                    // 抵消后余额置0
                                    balance = BigDecimal.ZERO;
                                }
                                if (tempBalance.compareTo(BigDecimal.ZERO) == 0) {
                                    iterator.remove();
                                    removeOffsetBillEntryIds.add(nextVO.getBillEntryId());
                                    balance = BigDecimal.ZERO;
                                }

                                if (tempBalance.compareTo(BigDecimal.ZERO) > 0) {
                                    iterator.remove();
                                    removeOffsetBillEntryIds.add(nextVO.getBillEntryId());
                                    balance = tempBalance;
                                }
                            } while (balance.compareTo(BigDecimal.ZERO) != 0);
                        }
                        if (sumAmt.compareTo(BigDecimal.ZERO) > 0) { //累计金额仍然大于0，负数不可获取
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getNegativeVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            sumVO.getNegativeVO().clear();
                            // The current positive keeps the whole remainder. Example: pool -30
                            // and positive 50 give 20; the negative is removed and this bill's
                            // balance becomes 20.
                            billVO.setBalance(sumAmt);
                        }
                        // An exact zero removes every bill of the pool; the empty pool is
                        // discarded below.
                        if (sumAmt.compareTo(BigDecimal.ZERO) == 0) {
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getPositiveVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            sumVO.getPositiveVO().clear();
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getNegativeVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            sumVO.getNegativeVO().clear();
                        }
                    }
                    // The mirror case: a positive pool meets a negative bill.
                    if (lastSumAmt.compareTo(BigDecimal.ZERO) > 0 && balance.compareTo(BigDecimal.ZERO) < 0) {
                        if (sumAmt.compareTo(BigDecimal.ZERO) < 0) { // 累加后金额小0，无需考虑当前正数
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getPositiveVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            sumVO.getPositiveVO().clear();
                            // The negative bill keeps the whole remainder. Example: pool 40 and
                            // negative -70 give -30; the positives are removed and this bill's
                            // balance becomes -30.
                            billVO.setBalance(sumAmt);
                        }
                        if (sumAmt.compareTo(BigDecimal.ZERO) > 0) { // 累加后金额大于0，负数足够抵消正数
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getNegativeVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            // 清空负数集合，方案抵消需要全部被抵消
                            sumVO.getNegativeVO().clear();
                            // The negative amount is deducted from the positives in list order.
                            // Example: positives 30 and 50 with a negative -60. 30-60=-30 removes
                            // the first and carries -30, then 50-30=20 stays, matching the sum of
                            // 20.
                            Iterator<BadDebtCalculateVO> iterator = sumVO.getPositiveVO().iterator();
                            do {
                                if (!iterator.hasNext()) {
                                    break;
                                }
                                BadDebtCalculateVO nextVO = iterator.next();
                                BigDecimal tempBalance = nextVO.getBalance().add(balance); // 负数
                                if (tempBalance.compareTo(BigDecimal.ZERO) > 0) {
                                    nextVO.setBalance(tempBalance);
                                    logger.info("BadDebtAccrualService -- balance(offsetBillVOs):%s, balance(sumVOList):%s", billVO.getBalance(), nextVO.getBalance());
                                    balance = BigDecimal.ZERO;
                                }
                                if (tempBalance.compareTo(BigDecimal.ZERO) == 0) {
                                    iterator.remove();
                                    removeOffsetBillEntryIds.add(nextVO.getBillEntryId());
                                    balance = BigDecimal.ZERO;
                                }

                                if (tempBalance.compareTo(BigDecimal.ZERO) < 0) {
                                    iterator.remove();
                                    removeOffsetBillEntryIds.add(nextVO.getBillEntryId());
                                    balance = tempBalance;
                                }
                            } while (balance.compareTo(BigDecimal.ZERO) != 0);
                        }
                        if (sumAmt.compareTo(BigDecimal.ZERO) == 0) {
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getPositiveVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            sumVO.getPositiveVO().clear();
                            for (BadDebtCalculateVO badDebtCalculateVO : sumVO.getNegativeVO()) {
                                removeOffsetBillEntryIds.add(badDebtCalculateVO.getBillEntryId());
                            }
                            sumVO.getNegativeVO().clear();
                        }
                    }
                } else {
                    // 合计集合OffsetBillSumVOs未含key
                    OffsetBillSumVO tempSumVO = new OffsetBillSumVO();
                    tempSumVO.setKey(key);
                    tempSumVO.setEntityKey(billVO.getBillType());
                    tempSumVO.setSumAmt(tempSumVO.getSumAmt().add(balance));
                    if (balance.compareTo(BigDecimal.ZERO) > 0) {
                        tempSumVO.getPositiveVO().add(billVO);
                    }
                    if (balance.compareTo(BigDecimal.ZERO) < 0) {
                        tempSumVO.getNegativeVO().add(billVO);
                    }
                    // A first bill with a zero balance opens no pool and is dropped from the
                    // cache.
                    if (balance.compareTo(BigDecimal.ZERO) == 0) {
                        removeOffsetBillEntryIds.add(billVO.getBillEntryId());
                        continue;
                    }
                    offsetBillSumVOs.put(key, tempSumVO);
                }
            }
            // A pool whose sum is zero or below cannot offset any positive bill and is removed; if
            // such a pool still lists positive bills the run aborts with a business error.
            if (offsetBillSumVOs != null && !offsetBillSumVOs.isEmpty()) {
                Iterator<Map.Entry<String, OffsetBillSumVO>> iterator = offsetBillSumVOs.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, OffsetBillSumVO> next = iterator.next();
                    OffsetBillSumVO value = next.getValue();
                    if (value.getSumAmt().compareTo(BigDecimal.ZERO) <= 0) {
                        List<BadDebtCalculateVO> positiveVO = value.getPositiveVO();
                        if (!positiveVO.isEmpty()) {
                            throw new KDBizException(ResManager.loadKDString("抵消单据构建存在问题。", "BadDebtAccrualService_1", "fi-ar-business", new Object[0]));

                        }
                        iterator.remove();
                    }
                }
            }
            // Each cached bill is matched by its entry id, and a matched id is taken out of the
            // set as it is used.
            if (EmptyUtils.isNotEmpty(removeOffsetBillEntryIds)) {
                // 正负抵消后已经置0的数据，不需要再处理
                Iterator<Map.Entry<Object, BadDebtCalculateVO>> iterator = offsetBillVOs.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Object, BadDebtCalculateVO> voMap = iterator.next();
                    BadDebtCalculateVO vo = voMap.getValue();
                    Long entryId = vo.getBillEntryId();
                    if (removeOffsetBillEntryIds.remove(entryId)) {
                        iterator.remove();
                    }
                }
            }
        }
        // False once offset bills have been loaded by this scheme or an earlier one.
        return isSelectOffsetBill;
    }

    /**
     * 按当前方案的抵消字段重新计算抵消单的抵消key
     *
     * @param includePeriod 是否含期间
     */
    private void updateOffsetField(boolean includePeriod) {
        // Rebuilds each cached offset bill's key by concatenating, without separators, the values
        // of the current scheme's offset fields taken from the bill's getAllOffsetFieldMap.
        // Example: fields customer and currency with values 1001 and 7 give 10017.
        for (BadDebtCalculateVO badDebtCalculateVO : offsetBillVOs.values()) {
            HashMap<String, Object> allOffsetFieldMap = badDebtCalculateVO.getAllOffsetFieldMap();
            // A bill with no field map ends the whole update, so it and every bill after it keep
            // their old keys.
            if (allOffsetFieldMap == null) {
                // 没有维度抵消字段，则不重新设置抵消key
                return;
            }
            AccrualScheme accrualScheme = context.getAccrualScheme();
            List<AccrualOffsetVo> offsetVoList = accrualScheme.getOffsetVoList();
            Map<String, Boolean> nullMatch = new HashMap<>(8);
            String entityType = badDebtCalculateVO.getBillType();
            // Dates in keys are written to whole seconds in the system time zone.
            DateTimeFormatter dateToStringFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            StringBuilder offsetKey = new StringBuilder();
            ArrayList<String> offsetFields = new ArrayList<>(8);
            // Rec bills use the rec field list and nullmatch flags. Received bills use theirs only
            // when the period is included; otherwise the list stays empty and the key comes out
            // empty.
            if ("cas_recbill".equals(entityType)) {
                offsetFields = accrualScheme.getOffsetFieldForRecBill();
                for (AccrualOffsetVo offsetVo : offsetVoList) {
                    nullMatch.put(offsetVo.getRecbillfield(), offsetVo.isNullmatch());
                }
            }
            if (includePeriod && "ar_receivedbill".equals(entityType)) {
                offsetFields = accrualScheme.getOffsetFieldForReceivedBill();
                for (AccrualOffsetVo offsetVo : offsetVoList) {
                    nullMatch.put(offsetVo.getReceivedfield(), offsetVo.isNullmatch());
                }
            }
            for (String field : offsetFields) {
                Object dimensionValue = allOffsetFieldMap.get(field);
                if (dimensionValue != null) {
                    // Trailing zeros are stripped so 1.50 and 1.5 give the same key text.
                    if (dimensionValue instanceof BigDecimal) {
                        offsetKey.append(((BigDecimal) dimensionValue).stripTrailingZeros().toPlainString());
                    } else if (dimensionValue instanceof Date) {
                        LocalDateTime localDateTime = LocalDateTime.ofInstant(((Date) dimensionValue).toInstant(), ZoneId.systemDefault());
                        offsetKey.append(localDateTime.format(dateToStringFormatter));
                    } else {
                        offsetKey.append(dimensionValue);
                    }
                } else {
                    // An absent value becomes the literal NULL when the scheme allows null
                    // matching; otherwise the key is emptied and building stops.
                    if (nullMatch.get(field)) {
                        offsetKey.append("NULL");
                    } else {
                        offsetKey = new StringBuilder();
                        break;
                    }
                }
            }
            String key = offsetKey.toString();
            // An empty key leaves the bill's previous key in place rather than clearing it.
            if (!"".equals(key)) {
                badDebtCalculateVO.setOffsetKey(offsetKey.toString());
            }
        }
    }

    /**
     * 删除本组织本期间的坏账准备单，重新计提覆盖
     *
     * @param orgId
     * @param periodId
     */
    private void deleteDatas(Long orgId, Long periodId) {
        // Deletes through the delete operation with the ishasright option set; -1 asks for every
        // matching primary key.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", periodId);
        List<Object> badDebtBillProvisionIds = QueryServiceHelper.queryPrimaryKeys(BADDEBT, new QFilter[]{orgFilter, periodFilter}, "", -1);
        if (badDebtBillProvisionIds.size() < 1) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", BADDEBT, badDebtBillProvisionIds.toArray(), option);
        logger.info("----- 删除坏账准备单：组织：%s，期间：%s ------ ", orgId, periodId);
        // A failed delete is logged and handed to OperationHelper.assertResult.
        if (!deleteResult.isSuccess()) {
            logger.info("------badDebtProvisionBill:operationResult.Message------" + deleteResult.getMessage());
            OperationHelper.assertResult(deleteResult);
        }
    }

    /**
     * 分批获取抵消单，并用过程单据修正余额，去掉余额为0的抵消单
     *
     * @param billHandler 抵消单处理器
     */
    private Map<Object, BadDebtCalculateVO> getOffsetBill(AbstractBadDebtOffsetHandler billHandler) {
        // Loads candidate offset bills in batches of context.getBillCount(). Example: 250 ids and
        // a batch of 100 give ranges 0-100, 100-200 and 200-250, the last flagged when i plus the
        // batch size passes the list size.
        Map<Object, BadDebtCalculateVO> billVOs = new HashMap<>(32);
        // Process bills are fetched once and applied to every batch.
        Map<Object, BadDebtCalculateVO> processBills = billHandler.getProcessBills();
        List<BadDebtCommonVO> billIds = billHandler.getBillIds();
        if (billIds.isEmpty()) {
            return new HashMap<>(8);
        }
        for (int i = 0; i < billIds.size(); i += context.getBillCount()) {
            boolean lastTime = i + context.getBillCount() > billIds.size() ? true : false;
            List<BadDebtCommonVO> subBillIds = billIds.subList(i, lastTime ? billIds.size() : i + context.getBillCount());
            Map<Object, BadDebtCalculateVO> subBillVOs = billHandler.getBills(subBillIds);
            correctAllBillVO(subBillVOs, processBills);
            // 刷新金额：抵消金额 = 抵消行余额
            for (Map.Entry<Object, BadDebtCalculateVO> badDebtVOEntry : subBillVOs.entrySet()) {
                BadDebtCalculateVO badDebtVO = badDebtVOEntry.getValue();
                badDebtVO.setRecamount(badDebtVO.getBalance());
            }
            billVOs.putAll(subBillVOs);
        }
        // Bills whose corrected balance is zero have nothing to offset and are removed.
        Iterator<Map.Entry<Object, BadDebtCalculateVO>> iterator = billVOs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, BadDebtCalculateVO> next = iterator.next();
            BadDebtCalculateVO value = next.getValue();
            if (value.getBalance().compareTo(BigDecimal.ZERO) == 0) {
                iterator.remove();
            }
        }
        return billVOs;
    }

    /**
     * 按当前方案计提实体单据，生成并保存坏账准备单
     *
     * @param billHandler   单据处理器
     * @param firstTime     是否当前实体的第一个方案
     * @param groupLastTime 是否当前实体的最后一个方案
     */
    private void accrualBill(AbstractBadDebtBillHandler billHandler, boolean firstTime, boolean groupLastTime) {
        // Runs one scheme for one entity. It works out which bills and entries earlier schemes
        // already claimed, loads source bills in batches, and builds and saves their provision
        // bills. It then records this scheme's claims, and at the entity's last scheme writes off
        // prior-period leftovers and resets shared state.
        String entityKey = billHandler.getEntityKey();
        AccrualScheme accrualScheme = context.getAccrualScheme();
        Set<Long> preparebillIdSet = preparebillIds.get(entityKey);
        Set<Long> schemePreparebillEntryIdSet = schemePrepareBillSrcEntryIds.get(entityKey);
        Set<Long> individualPrepareBillSrcEntryIdSet = individualPrepareBillSrcEntryIds.get(entityKey);
        // 获取过程单据，用于修正单据余额
        Map<Object, BadDebtCalculateVO> processBills = new HashMap<>(8);
        // Schemes limited to last period's provisions skip process bills, leaving an empty map.
        if (!accrualScheme.isOnlyByLastPrepareBill()) {
            processBills = billHandler.getProcessBills();
        }
        // 只有当前实体的第一个方案才查询损失单和上期坏账准备单，后续方案直接获取即可
        if (firstTime) {
            if ("ar_finarbill".equals(entityKey)) {
                lossBillCalculateVO = billHandler.getBadDebtLossBill();
            }
            // lossBillCalculateVO is replaced only for ar_finarbill; both maps then serve every
            // later scheme of this entity until its last scheme clears them.
            lastBillsSrcAndIdMap = billHandler.getLastBadDebtPrepareBillIds();
        }

        // Exclusions depend on the scheme type. Aging (2) skips bills already taken by non-aging
        // schemes of this entity. Individual (1) skips entries already taken by individual
        // schemes. Any other type skips bills from non-aging schemes and entries from aging
        // schemes.
        boolean isIndividualAccrual = "1".equals(accrualScheme.getAccrualType());
        boolean isPlanAccrual = "2".equals(accrualScheme.getAccrualType());
        Set<Long> existIdSet = new HashSet<>(8);
        Set<Long> existEntryIdSet = new HashSet<>(8);
        if (isPlanAccrual) {
            existIdSet = preparebillIdSet;
        } else {
            if (isIndividualAccrual) {
                if (individualPrepareBillSrcEntryIdSet != null) {
                    existEntryIdSet.addAll(individualPrepareBillSrcEntryIdSet);
                }
            } else {
                if (preparebillIdSet != null) {
                    existIdSet.addAll(preparebillIdSet);
                }
                if (schemePreparebillEntryIdSet != null) {
                    existEntryIdSet.addAll(schemePreparebillEntryIdSet);
                }
            }
        }
        List<BadDebtCommonVO> billIds = new ArrayList<>(8);
        if (!accrualScheme.isOnlyByLastPrepareBill()) {// 当方案不是仅按上期坏账准备单计提时 才去查询 否则直接使用上期坏账准备单数据
            billIds = billHandler.getBillIds(existIdSet, existEntryIdSet);
        }

        // 校验对应的重复单据
        Set<Long> entryIdCollect = new HashSet<>(8);
        Set<Long> billIdCollect = new HashSet<>(8);
        for (BadDebtCommonVO billId : billIds) {
            billIdCollect.add(billId.getId());
            entryIdCollect.addAll(billId.getEntryIds());
        }
        // Aging schemes do not exclude entries claimed by earlier aging schemes, so an overlap
        // between them is caught here and aborts the whole run.
        for (Long entryId : entryIdCollect) {
            if (schemePreparebillEntryIdSet != null && schemePreparebillEntryIdSet.contains(entryId)) {
                logger.info(String.format("----- 重复单据entryid：%s;单据标识：%s;方案id：%s。", entryId, entityKey, accrualScheme.getAccrualSchemeId()));
                throw new KDBizException(ResManager.loadKDString("分组计提中存在一笔业务被多个方案多次计提的情况，请检查计提方案并修改所选方案后重新进行计提。", "BadDebtAccrualService_8", "fi-arapcommon", new Object[0]));
            }
        }
        // Each batch reads last period's data through lastBillsSrcAndIdMap and mappingMap, which
        // later batches and handleExtendEntry also use.
        int billCount = context.getBillCount();
        for (int i = 0; i < billIds.size(); i += billCount) {
            boolean lastTime = i + billCount > billIds.size() ? true : false;
            List<BadDebtCommonVO> subBillIds = billIds.subList(i, lastTime ? billIds.size() : i + billCount);
            // 查询要计提的单据
            LinkedHashMap<Object, BadDebtCalculateVO> bills = billHandler.getBills(subBillIds);
            // 获取对应的上期坏账准备单数据
            Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareBill = billHandler.getLastBadDebtPrepareBill(lastBillsSrcAndIdMap, subBillIds, false, mappingMap);

            batchAccrual(bills, processBills, lastBadDebtPrepareBill, mappingMap, lossBillCalculateVO);
        }
        // Claims are recorded only after all batches, so the duplicate check above compares
        // against earlier schemes only. When no set exists yet, this scheme's collected set is
        // stored as is.
        if (isPlanAccrual) {
            if (schemePreparebillEntryIdSet != null) {
                schemePreparebillEntryIdSet.addAll(entryIdCollect);
            } else {
                schemePrepareBillSrcEntryIds.put(entityKey, entryIdCollect);
            }
        } else {
            if (preparebillIdSet != null) {
                preparebillIdSet.addAll(billIdCollect);
            } else {
                preparebillIds.put(entityKey, billIdCollect);
            }
            if (isIndividualAccrual) {
                if (individualPrepareBillSrcEntryIdSet != null) {
                    individualPrepareBillSrcEntryIdSet.addAll(entryIdCollect);
                } else {
                    individualPrepareBillSrcEntryIds.put(entityKey, entryIdCollect);
                }
            }
        }
        if (groupLastTime) {
            // 上期存在但本期未计提的单据，按批清零计提
            Iterator<Map.Entry<Long, Long>> iterator = lastBillsSrcAndIdMap.entrySet().iterator();
            // i counts entries in the current batch up to billCount, while maxSize counts down to
            // flush the final partial batch. Example: 5 entries with billCount 2 flush after the
            // 2nd, 4th and 5th.
            int i = 0;
            int maxSize = lastBillsSrcAndIdMap.size();
            Map<Long, Long> subBillIdMap = new HashMap<>(8);
            while (iterator.hasNext()) {
                Map.Entry<Long, Long> nextEntry = iterator.next();
                i++;
                maxSize--;
                subBillIdMap.put(nextEntry.getKey(), nextEntry.getValue());
                if (i == billCount || maxSize == 0) {
                    // Called with true, unlike the per-batch call above, and with an empty list of
                    // current bills.
                    Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareBill =
                            billHandler.getLastBadDebtPrepareBill(subBillIdMap, new ArrayList<>(8), true, mappingMap);
                    // 组-坏账准备单VO
                    Map<Object, BadDebtPrepareBillVO> badDebtPrepareBillVOMap = new HashMap<>(8);
                    // 本期不计提的清零
                    writeOffLastBadDebtBill(badDebtPrepareBillVOMap, lastBadDebtPrepareBill, lossBillCalculateVO);
                    List<BadDebtPrepareBillVO> badDebtVOs = new ArrayList<>(badDebtPrepareBillVOMap.values());
                    List<DynamicObject> badDebtBills = convertVOList(badDebtVOs);
                    if (!badDebtBills.isEmpty()) {
                        saveBadDebtPrepareBills(badDebtBills);
                    }
                    subBillIdMap.clear();
                    i = 0;
                }
            }
            // mappingMap lives across all batches of the entity and is dropped only after its last
            // scheme.
            mappingMap.clear();
        }
        // Pools are rebuilt per scheme in handleOffsetBill, so they are discarded after each
        // scheme.
        offsetBillSumVOs.clear();
        if (groupLastTime) {
            lossBillCalculateVO.clear();
            lastBillsSrcAndIdMap.clear();
            preparebillIds.clear();
            schemePrepareBillSrcEntryIds.clear();
            individualPrepareBillSrcEntryIds.clear();
            // handlerEntryMerge reads needMergeSrcBillIds, so it must run before that set is
            // cleared.
            handlerEntryMerge(needMergeSrcBillIds, entityKey, billHandler);
            schemePreparebillIds.clear();
            needMergeSrcBillIds.clear();
            if ("ar_finarbill".equals(entityKey)) {
                // Last period's provisions whose billsrctype is fromeas are written off only once,
                // at the end of the ar_finarbill group.
                handleEasBill(billHandler);
            }
        }
    }

    /**
     * 批量计提
     *
     * @param bills
     * @param processBills
     * @param lastBadDebtPrepareBill
     * @param mappingMap
     * @param lossBillCalculateVO
     */
    private void batchAccrual(LinkedHashMap<Object, BadDebtCalculateVO> bills,
                              Map<Object, BadDebtCalculateVO> processBills,
                              Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareBill,
                              Map<String, List<Long>> mappingMap,
                              Map<Object, BadDebtCalculateVO> lossBillCalculateVO) {
        // Balances are corrected by process bills first, so offsetting and the standard amount use
        // the corrected balance.
        correctAllBillVO(bills, processBills);
        Map<Object, BadDebtPrepareBillVO> badDebtPrepareBillVOMap = new HashMap<>(bills.size());
        AccrualScheme accrualScheme = context.getAccrualScheme();
        for (Map.Entry<Object, BadDebtCalculateVO> bill : bills.entrySet()) {
            Object entryId = bill.getKey();
            BadDebtCalculateVO calculateVO = bill.getValue();
            String offsetKey = calculateVO.getOffsetKey();
            // Pools are looked up by the bill's offset key; bills without a matching pool are not
            // offset.
            OffsetBillSumVO offsetBillSumVO = offsetBillSumVOs.get(offsetKey);
            BigDecimal balance = calculateVO.getBalance();
            BigDecimal offsetAmt = null;  /* 抵消金额 */
            if (offsetBillSumVO != null && accrualScheme.isOffset() && balance.compareTo(BigDecimal.ZERO) > 0) { /* 当抵消标识为是并且单据余额为大于0的情况下去优先匹配对应的抵消单 */
                offsetAmt = offsetBillSumVO.getSumAmt();
                BigDecimal balanceTemp = offsetAmt.subtract(balance);
                // The pool equals the balance: the whole pool is used, its positive rows are
                // zeroed and the pool is removed.
                if (balanceTemp.compareTo(BigDecimal.ZERO) == 0) {
                    // These rows are the same objects held in offsetBillVOs, so balances changed
                    // here carry into the pools rebuilt for the next scheme.
                    for (BadDebtCalculateVO badDebtCalculateVO : offsetBillSumVO.getPositiveVO()) {
                        badDebtCalculateVO.setBalance(BigDecimal.ZERO);
                    }
                    offsetBillSumVOs.remove(offsetKey);
                } else if (balanceTemp.compareTo(BigDecimal.ZERO) < 0) {
                    for (BadDebtCalculateVO badDebtCalculateVO : offsetBillSumVO.getPositiveVO()) {
                        badDebtCalculateVO.setBalance(BigDecimal.ZERO);
                    }
                    offsetBillSumVOs.remove(offsetKey);
                } else {
                    // The pool is larger than the balance. The bill offsets its full balance and
                    // the pool keeps the remainder. The remainder is then pushed back onto the
                    // positive rows in order: rows it covers keep their balance, the first row it
                    // cannot cover takes what is left, and later rows go to zero. Example: pool
                    // rows 30 and 70 with balance 60 leave a remainder of 40, and the rows become
                    // 30 and 10.
                    offsetAmt = balance;
                    offsetBillSumVO.setSumAmt(balanceTemp);
                    for (BadDebtCalculateVO badDebtCalculateVO : offsetBillSumVO.getPositiveVO()) {
                        BigDecimal offsetVOBalance = badDebtCalculateVO.getBalance();
                        if (balanceTemp.compareTo(BigDecimal.ZERO) == 0) {
                            badDebtCalculateVO.setBalance(BigDecimal.ZERO);
                        }
                        if (balanceTemp.compareTo(offsetVOBalance) >= 0) {
                            balanceTemp = balanceTemp.subtract(offsetVOBalance);
                        } else if (balanceTemp.compareTo(offsetVOBalance) < 0) {
                            badDebtCalculateVO.setBalance(balanceTemp);
                            balanceTemp = BigDecimal.ZERO;
                        }
                    }
                }
            }
            BadDebtPrepareBillVO badDebtPrepareBillVO = buildBadDebtPrepareBillVO(calculateVO);
            BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO = buildBadDebtPrepareBillEntryVO(badDebtPrepareBillVO, calculateVO);

            // The local offset converts by the source bill's exchange rate. Quotation 0 multiplies
            // and any other value divides, rounding half up (mode 4) to the context precision.
            // Example: 100 at rate 6.5 with quotation 0 and precision 2 gives 650.00.
            if (offsetAmt != null) {
                badDebtPrepareBillVO.setOffset(true);
                badDebtPrepareBillEntryVO.setOffsetAmt(offsetAmt);
                if ("0".equals(badDebtPrepareBillVO.getQuotation())) {
                    badDebtPrepareBillEntryVO.setOffsetAmtLocal(offsetAmt.multiply(calculateVO.getExchangeRate()).setScale(context.getPrecision(), 4));
                } else {
                    badDebtPrepareBillEntryVO.setOffsetAmtLocal(offsetAmt.divide(calculateVO.getExchangeRate(), context.getPrecision(), 4));
                }
            } else {
                badDebtPrepareBillVO.setOffset(false);
            }
            // 上期坏帐准备信息处理
            BadDebtPrepareBillEntryVO lastBadDebtVO = lastBadDebtPrepareBill.get(entryId);
            if (lastBadDebtVO != null) {
                badDebtPrepareBillEntryVO.setLastAccruedAmt(lastBadDebtVO.getCurAccruedAmt());
                badDebtPrepareBillEntryVO.setLastAccruedAmtLocal(lastBadDebtVO.getCurAccruedAmtLocal());
                lastBadDebtPrepareBill.remove(entryId);
            }

            // 坏账损失单额度处理
            if (lossBillCalculateVO != null && "ar_finarbill".equals(calculateVO.getBillType())) {
                BadDebtCalculateVO lossBillVO = lossBillCalculateVO.get(entryId);
                if (lossBillVO != null) {
                    badDebtPrepareBillEntryVO.setLossAmt(lossBillVO.getBalance());
                    badDebtPrepareBillEntryVO.setLossAmtLocal(lossBillVO.getLocalBalance());
                }
            }
            // Order matters: the accrual uses the accrued amount, and the head totals need both.
            calculateAccruedAmt(badDebtPrepareBillEntryVO);
            calculateAccrualAmt(badDebtPrepareBillEntryVO);
            sumBadDebtPrepareBillEntry(badDebtPrepareBillVO, badDebtPrepareBillEntryVO);
            badDebtPrepareBillVO.getEntries().add(badDebtPrepareBillEntryVO);
            // Rows of one source bill end up on one provision bill keyed by source bill id.
            mergeSameBadDebtPrepareBill(badDebtPrepareBillVOMap, badDebtPrepareBillVO, false);
        }
        // 处理映射到同一来源单据的上期分录
        handleExtendEntry(badDebtPrepareBillVOMap, mappingMap, lastBadDebtPrepareBill);

        List<BadDebtPrepareBillVO> badDebtVOs = new ArrayList<>(badDebtPrepareBillVOMap.values());
        // Repeat source ids are collected before saving so saveBadDebtPrepareBills already knows
        // which bills to leave unaudited.
        List<DynamicObject> badDebtBills = convertVOList(badDebtVOs);
        if (!badDebtBills.isEmpty()) {
            collectRepeatSrcBillIds(badDebtBills);
            saveBadDebtPrepareBills(badDebtBills);
        }
    }

    /**
     * 用过程单据修正单据余额
     *
     * @param bills
     * @param processBills
     */
    private void correctAllBillVO(Map<Object, BadDebtCalculateVO> bills, Map<Object, BadDebtCalculateVO> processBills) {
        // Process bills are keyed by entry id, and only bills of this batch are touched. Types
        // containing settle or verify are added to the balance and all others are subtracted.
        // Example: a balance of 1000 with a non-settle process row of 200 becomes 800.
        for (Map.Entry<Object, BadDebtCalculateVO> processBill : processBills.entrySet()) {
            Object entryId = processBill.getKey();
            BadDebtCalculateVO processVO = processBill.getValue();
            BadDebtCalculateVO billVO = bills.get(entryId);
            if (billVO != null) {
                String billType = processVO.getBillType();
                if (billType.contains("settle") || billType.contains("verify")) {
                    billVO.setBalance(billVO.getBalance().add(processVO.getBalance()));
                    billVO.setLocalBalance(billVO.getLocalBalance().add(processVO.getLocalBalance()));
                } else {
                    billVO.setBalance(billVO.getBalance().subtract(processVO.getBalance()));
                    billVO.setLocalBalance(billVO.getLocalBalance().subtract(processVO.getLocalBalance()));
                }
                // For ap_paidbill and ar_receivedbill, the local balance is then recomputed from
                // the corrected balance and the bill's rate instead of kept from the subtraction:
                // quotation 0 multiplies, other values divide.
                if ("ap_paidbill".equals(billVO.getBillType()) || "ar_receivedbill".equals(billVO.getBillType())) {
                    if ("0".equals(billVO.getQuotation())) {
                        billVO.setLocalBalance(billVO.getBalance().multiply(billVO.getExchangeRate()).setScale(context.getPrecision(), 4));
                    } else {
                        billVO.setLocalBalance(billVO.getBalance().divide(billVO.getExchangeRate(), context.getPrecision(), 4));
                    }
                }
            }
        }
    }

    /**
     * 构建坏账准备单VO
     *
     * @param calculateVO
     */
    private BadDebtPrepareBillVO buildBadDebtPrepareBillVO(BadDebtCalculateVO calculateVO) {
        // The head takes its quotation and rate for the bill's currency from the run's rate table
        // and date, cached per currency in the context. Accrual type 1 maps to individual with the
        // scheme's fixed percent and reason. Type 2 maps to aging with scheme id and frequency,
        // and anything else to expect; these last two look up range and percent by age in days.
        AccrualScheme accrualScheme = context.getAccrualScheme();
        BadDebtPrepareBillVO badDebtPrepareBillVO = new BadDebtPrepareBillVO();
        badDebtPrepareBillVO.setOrgId(context.getOrgId());
        badDebtPrepareBillVO.setAsstactType(calculateVO.getAsstactType());
        badDebtPrepareBillVO.setAsstactId(calculateVO.getAsstactId());
        badDebtPrepareBillVO.setBillNo(calculateVO.getBillNo());
        // The accrual date is the moment of the run, not the period end.
        badDebtPrepareBillVO.setAccrualDate(DateUtils.getDataFormat(new Date(), true));
        badDebtPrepareBillVO.setPeriodId(context.getPeriodId());
        badDebtPrepareBillVO.setAccrualObj(context.getAccrualScheme().getAccrualObjId());
        badDebtPrepareBillVO.setRemark(calculateVO.getRemark());
        badDebtPrepareBillVO.setCurrencyId(calculateVO.getCurrencyId());
        badDebtPrepareBillVO.setExrateTableId(context.getExrateTableId());
        badDebtPrepareBillVO.setExrateDate(context.getExrateDate());
        badDebtPrepareBillVO.setQuotation(getQuotation(badDebtPrepareBillVO.getBillNo(), badDebtPrepareBillVO.getExrateTableId(), badDebtPrepareBillVO.getCurrencyId()));
        badDebtPrepareBillVO.setExchangeRate(getCurExchangeRate(badDebtPrepareBillVO.getBillNo(), badDebtPrepareBillVO.getExrateTableId(), badDebtPrepareBillVO.getCurrencyId(), badDebtPrepareBillVO.getQuotation()));
        badDebtPrepareBillVO.setSourceBillDate(calculateVO.getBizDate());
        badDebtPrepareBillVO.setSourceBillType(calculateVO.getBillType());
        badDebtPrepareBillVO.setSourceBillId(String.valueOf(calculateVO.getBillId()));
        String accrualType = accrualScheme.getAccrualType();
        if ("1".equals(accrualType)) {
            badDebtPrepareBillVO.setAccrualMethod("individual");
            badDebtPrepareBillVO.setAccrualPercent(accrualScheme.getAccrualPercentForIndividual());
            badDebtPrepareBillVO.setIndividualReason(accrualScheme.getIndividualReason());
            logger.info("-- 个别认定计提比例：" + accrualScheme.getAccrualPercentForIndividual());
        } else if ("2".equals(accrualType)) {
            badDebtPrepareBillVO.setAccrualScheme(accrualScheme.getAccrualSchemeId());
            badDebtPrepareBillVO.setAccrualMethod("aging");
            badDebtPrepareBillVO.setAccrualFrequency(accrualScheme.getAccrualFrequency());
            // Age is counted from the business date to the context end date, ignoring the time of
            // day.
            int days = DateUtils.getDiffDaysIgnoreTime(calculateVO.getBizDate(), context.getEndDate());
            badDebtPrepareBillVO.setAgingRange(getAgingRange(accrualScheme.getAgingRange(), days));
            badDebtPrepareBillVO.setAccrualPercent(getAccrualPercent(accrualScheme.getAccrualPercentForScheme(), days));
        } else {
            badDebtPrepareBillVO.setAccrualMethod("expect");
            int days = DateUtils.getDiffDaysIgnoreTime(calculateVO.getBizDate(), context.getEndDate());
            badDebtPrepareBillVO.setAgingRange(getAgingRange(accrualScheme.getAgingRange(), days));
            badDebtPrepareBillVO.setAccrualPercent(getAccrualPercent(accrualScheme.getAccrualPercentForScheme(), days));
        }
        badDebtPrepareBillVO.setBillMap(calculateVO.getBillMap());
        return badDebtPrepareBillVO;
    }

    /**
     * 获取业务日期对应的账龄区间
     *
     * @param agingRange 账龄区间
     * @param days       业务日期差(天)
     */
    private String getAgingRange(Map<Integer, String> agingRange, int days) {
        // Keys are upper bounds in days, and the smallest key not below days wins. Example: keys
        // 30, 90 and 180 with 45 days pick 90. If days exceed every key, target stays
        // Integer.MAX_VALUE and the lookup uses that value as the key.
        Set<Integer> rangeSet = agingRange.keySet();
        int target = Integer.MAX_VALUE;
        for (Integer integer : rangeSet) {
            int range = integer;
            // 取大于等于天数的最小区间上限
            if (range >= days && range < target) {
                target = range;
            }
        }
        logger.info("-- 计提区间：" + agingRange.get(target));
        return agingRange.get(target);
    }

    /**
     * 获取业务日期对应的计提比例
     *
     * @param accrualPercentForScheme 计提比例
     * @param days                    业务日期差(天)
     */
    private BigDecimal getAccrualPercent(Map<Integer, BigDecimal> accrualPercentForScheme, int days) {
        // Uses the same choice of key as getAgingRange, and a missing percent becomes zero.
        // Example: keys 30 and 90 with 100 days find no key, so the percent is 0 and the accrued
        // amount is zero.
        Set<Integer> rangeSet = accrualPercentForScheme.keySet();
        int target = Integer.MAX_VALUE;
        for (Integer integer : rangeSet) {
            int range = integer;
            if (range >= days && range < target) {
                target = range;
            }
        }
        logger.info("-- 计提方案计提比例：" + accrualPercentForScheme.get(target));
        return accrualPercentForScheme.get(target) == null ? BigDecimal.ZERO :
                accrualPercentForScheme.get(target);
    }

    /**
     * 构建坏账准备分录单VO
     *
     * @param badDebtPrepareBillVO
     * @param calculateVO
     */
    private BadDebtPrepareBillEntryVO buildBadDebtPrepareBillEntryVO(BadDebtPrepareBillVO badDebtPrepareBillVO, BadDebtCalculateVO calculateVO) {
        // The standard amount is the corrected balance before offsetting, and the receivable
        // amount comes from the bill's recamount. Percent, rate, quotation, aging range and
        // currency are copied from the head so the entries agree with it.
        BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO = new BadDebtPrepareBillEntryVO();
        badDebtPrepareBillEntryVO.setMaterialId(calculateVO.getMaterialId());
        badDebtPrepareBillEntryVO.setExpenseItemId(calculateVO.getExpenseItemId());
        badDebtPrepareBillEntryVO.setSrcBillId(calculateVO.getBillId());
        badDebtPrepareBillEntryVO.setSrcEntryId(calculateVO.getBillEntryId());
        badDebtPrepareBillEntryVO.setRecAmount(calculateVO.getRecamount());
        badDebtPrepareBillEntryVO.setRecLocalAmt(calculateVO.getRecamountlocal());
        badDebtPrepareBillEntryVO.setStandardAmt(calculateVO.getBalance());
        badDebtPrepareBillEntryVO.setStandardAmtLocal(calculateVO.getLocalBalance());
        badDebtPrepareBillEntryVO.setAccrualPercent(badDebtPrepareBillVO.getAccrualPercent());
        badDebtPrepareBillEntryVO.setExchangeRate(badDebtPrepareBillVO.getExchangeRate());
        badDebtPrepareBillEntryVO.setQuotation(badDebtPrepareBillVO.getQuotation());
        badDebtPrepareBillEntryVO.setAgingRange(badDebtPrepareBillVO.getAgingRange());
        badDebtPrepareBillEntryVO.setCurrencyId(badDebtPrepareBillVO.getCurrencyId());
        badDebtPrepareBillEntryVO.setEntryMap(calculateVO.getEntryMap());
        return badDebtPrepareBillEntryVO;
    }

    /**
     * 计算本期应计提金额
     *
     * @param badDebtPrepareBillEntryVO
     */
    private void calculateAccruedAmt(BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO) {
        // The percent is a percentage, so it is divided by 100; division by 100 always terminates,
        // so no rounding mode is needed there. Example: standard 1000, offset 200 and percent 5
        // give 800 x 0.05 = 40.00 with currency precision 2.
        BigDecimal standardAmt = badDebtPrepareBillEntryVO.getStandardAmt();
        BigDecimal offsetAmt = badDebtPrepareBillEntryVO.getOffsetAmt();
        BigDecimal accrualPercent = badDebtPrepareBillEntryVO.getAccrualPercent();
        // The foreign amount rounds to the source currency's own precision, and the local amount
        // to the context precision.
        int precision = getCurrencyPrecision(badDebtPrepareBillEntryVO);
        // 1. 应计提总额（原币）＝（标准金额－抵消金额）＊计提比例。
        badDebtPrepareBillEntryVO.setCurAccruedAmt((standardAmt.subtract(offsetAmt)).multiply(accrualPercent.
                divide(new BigDecimal(100)))
                .setScale(precision, BigDecimal.ROUND_HALF_UP));
        // 2. 应计提总额（本位币）＝ 应计提总额（原币）按汇率折算。
        if ("0".equals(badDebtPrepareBillEntryVO.getQuotation())) {
            badDebtPrepareBillEntryVO.setCurAccruedAmtLocal(badDebtPrepareBillEntryVO.getCurAccruedAmt().multiply(badDebtPrepareBillEntryVO.getExchangeRate()).setScale(context.getPrecision(), BigDecimal.ROUND_HALF_UP));
        } else {
            badDebtPrepareBillEntryVO.setCurAccruedAmtLocal(badDebtPrepareBillEntryVO.getCurAccruedAmt().divide(badDebtPrepareBillEntryVO.getExchangeRate(), context.getPrecision(), BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * 计算本期计提金额
     *
     * @param badDebtPrepareBillEntryVO
     */
    private void calculateAccrualAmt(BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO) {
        // Example: accrued 40, last period 30 and loss 5 give 15; accrued 20 and last 30 with no
        // loss give -10. The local amount is converted from the foreign result, not built from the
        // local components.
        BigDecimal curAccruedAmt = badDebtPrepareBillEntryVO.getCurAccruedAmt();
        BigDecimal lastAccruedAmt = badDebtPrepareBillEntryVO.getLastAccruedAmt();
        BigDecimal lossAmt = badDebtPrepareBillEntryVO.getLossAmt();
        // 1.应计提总额(原币)－上期计提金额(原币)＋坏账损失额(原币)
        badDebtPrepareBillEntryVO.setCurAccrualAmt(curAccruedAmt.subtract(lastAccruedAmt).add(lossAmt));
        // 2.本位币金额按汇率折算
        if ("0".equals(badDebtPrepareBillEntryVO.getQuotation())) {
            badDebtPrepareBillEntryVO.setCurAccrualAmtLocal(badDebtPrepareBillEntryVO.getCurAccrualAmt().multiply(badDebtPrepareBillEntryVO.getExchangeRate()).setScale(context.getPrecision(), BigDecimal.ROUND_HALF_UP));
        } else {
            badDebtPrepareBillEntryVO.setCurAccrualAmtLocal(badDebtPrepareBillEntryVO.getCurAccrualAmt().divide(badDebtPrepareBillEntryVO.getExchangeRate(), context.getPrecision(), BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * 累加相同计提单据分录数据
     *
     * @param badDebtPrepareBillVO
     * @param badDebtPrepareBillEntryVO
     */
    private void sumBadDebtPrepareBillEntry(BadDebtPrepareBillVO badDebtPrepareBillVO, BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO) {
        // Called once for each entry attached to the head; an entry added without this call leaves
        // the head totals short.
        badDebtPrepareBillVO.setRecAmount(badDebtPrepareBillVO.getRecAmount().add(badDebtPrepareBillEntryVO.getRecAmount()));
        badDebtPrepareBillVO.setRecLocalAmt(badDebtPrepareBillVO.getRecLocalAmt().add(badDebtPrepareBillEntryVO.getRecLocalAmt()));
        badDebtPrepareBillVO.setStandardAmt(badDebtPrepareBillVO.getStandardAmt().add(badDebtPrepareBillEntryVO.getStandardAmt()));
        badDebtPrepareBillVO.setStandardAmtLocal(badDebtPrepareBillVO.getStandardAmtLocal().add(badDebtPrepareBillEntryVO.getStandardAmtLocal()));
        badDebtPrepareBillVO.setOffsetAmt(badDebtPrepareBillVO.getOffsetAmt().add(badDebtPrepareBillEntryVO.getOffsetAmt()));
        badDebtPrepareBillVO.setOffsetAmtLocal(badDebtPrepareBillVO.getOffsetAmtLocal().add(badDebtPrepareBillEntryVO.getOffsetAmtLocal()));
        badDebtPrepareBillVO.setCurAccruedAmt(badDebtPrepareBillVO.getCurAccruedAmt().add(badDebtPrepareBillEntryVO.getCurAccruedAmt()));
        badDebtPrepareBillVO.setCurAccruedAmtLocal(badDebtPrepareBillVO.getCurAccruedAmtLocal().add(badDebtPrepareBillEntryVO.getCurAccruedAmtLocal()));
        badDebtPrepareBillVO.setLastAccruedAmt(badDebtPrepareBillVO.getLastAccruedAmt().add(badDebtPrepareBillEntryVO.getLastAccruedAmt()));
        badDebtPrepareBillVO.setLastAccruedAmtLocal(badDebtPrepareBillVO.getLastAccruedAmtLocal().add(badDebtPrepareBillEntryVO.getLastAccruedAmtLocal()));
        badDebtPrepareBillVO.setLossAmt(badDebtPrepareBillVO.getLossAmt().add(badDebtPrepareBillEntryVO.getLossAmt()));
        badDebtPrepareBillVO.setLossAmtLocal(badDebtPrepareBillVO.getLossAmtLocal().add(badDebtPrepareBillEntryVO.getLossAmtLocal()));
        badDebtPrepareBillVO.setCurAccrualAmt(badDebtPrepareBillVO.getCurAccrualAmt().add(badDebtPrepareBillEntryVO.getCurAccrualAmt()));
        badDebtPrepareBillVO.setCurAccrualAmtLocal(badDebtPrepareBillVO.getCurAccrualAmtLocal().add(badDebtPrepareBillEntryVO.getCurAccrualAmtLocal()));
    }

    /**
     * 合并相同来源单据的计提数据
     *
     * @param badDebtPrepareBillVOMap 坏账准备单集合
     * @param newBillVO               新的坏账准备单数据
     * @param isLastBill              是否为上期坏账准备单的清零数据
     */
    private void mergeSameBadDebtPrepareBill(Map<Object, BadDebtPrepareBillVO> badDebtPrepareBillVOMap, BadDebtPrepareBillVO newBillVO, boolean isLastBill) {
        // Provision bills are keyed by source bill id text. Only the first entry of newBillVO is
        // moved, which fits both builders since each makes a one-entry bill. The head fields of
        // the bill already in the map are kept.
        BadDebtPrepareBillVO vo = badDebtPrepareBillVOMap.get(newBillVO.getSourceBillId());
        if (vo != null) {
            BadDebtPrepareBillEntryVO newBillEntryVO = newBillVO.getEntries().get(0);
            // 处理历史数据时，财务应收单方案的清零分录应收金额置零
            if (isLastBill && context.isHandleHistoryDataForPlans() && "ar_finarbill".equals(context.getAccrualScheme().getEntityKey())) {
                newBillEntryVO.setRecAmount(BigDecimal.ZERO);
                newBillEntryVO.setRecLocalAmt(BigDecimal.ZERO);
            }
            vo.getEntries().add(newBillEntryVO);
            sumBadDebtPrepareBillEntry(vo, newBillEntryVO);
        } else {
            badDebtPrepareBillVOMap.put(newBillVO.getSourceBillId(), newBillVO);
        }
    }

    /**
     * 将映射到同一来源单据的上期分录清零，合并到本期坏账准备单
     *
     * @param badDebtPrepareBillVOMap
     * @param mappingMap
     * @param lastBadDebtPrepareBillMap
     */
    private void handleExtendEntry(Map<Object, BadDebtPrepareBillVO> badDebtPrepareBillVOMap,
                                   Map<String, List<Long>> mappingMap,
                                   Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareBillMap) {
        // For each bill built in this batch, the prior entries that mappingMap lists for its
        // source bill and that were not matched to a current row are written off and merged into
        // that bill.
        for (Map.Entry<Object, BadDebtPrepareBillVO> BadDebtPrepareBillVOEntry : badDebtPrepareBillVOMap.entrySet()) {
            BadDebtPrepareBillVO badDebtPrepareBillVO = BadDebtPrepareBillVOEntry.getValue();
            String sourceBillId = badDebtPrepareBillVO.getSourceBillId();
            List<Long> entryIds = mappingMap.get(sourceBillId);
            if (!EmptyUtils.isNotEmpty(entryIds)) {
                // 当前来源单据无对应的上期分录，跳过
                continue;
            }
            for (Long entryId : entryIds) {
                BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO = lastBadDebtPrepareBillMap.get(entryId);
                if (EmptyUtils.isNotEmpty(badDebtPrepareBillEntryVO)) {
                    BadDebtPrepareBillVO billVO = writeOffBadDebtBill(badDebtPrepareBillEntryVO);
                    // 将清零数据合入同一来源单据的坏账准备单
                    mergeSameBadDebtPrepareBill(badDebtPrepareBillVOMap, billVO, true);
                    // 已处理的上期分录移除
                    lastBadDebtPrepareBillMap.remove(entryId);
                }
            }
        }
    }

    /**
     * 获取需计提清零的记录(上期存在本期不存在)
     *
     * @param lastBadDebtPrepareBillEntryVO
     */

    private BadDebtPrepareBillVO writeOffBadDebtBill(BadDebtPrepareBillEntryVO lastBadDebtPrepareBillEntryVO) {
        // Recalculates the aging range and percent from the current scheme.
        return writeOffBadDebtBill(lastBadDebtPrepareBillEntryVO, true);
    }

    /**
     * 获取需计提清零的记录(上期存在本期不存在)
     *
     * @param lastBadDebtPrepareBillEntryVO
     * @param isCalculateAgingAndPercent    是否重新计算账龄区间和计提比例
     * @return
     */
    private BadDebtPrepareBillVO writeOffBadDebtBill(BadDebtPrepareBillEntryVO lastBadDebtPrepareBillEntryVO, boolean isCalculateAgingAndPercent) {
        // Builds a one-entry provision bill from a prior entry. Head fields are copied from it,
        // and its current accrued amount becomes last period's accrued amount. The entry's current
        // accrued amount is not set here, so calculateAccrualAmt works from its initial value
        // minus last accrued plus loss.
        BadDebtPrepareBillVO vo = new BadDebtPrepareBillVO();
        vo.setOrgId(context.getOrgId());
        vo.setAsstactType(lastBadDebtPrepareBillEntryVO.getAsstactType());
        vo.setAsstactId(lastBadDebtPrepareBillEntryVO.getAsstactId());
        vo.setBillNo(lastBadDebtPrepareBillEntryVO.getBillNo());
        vo.setAccrualDate(DateUtils.getDataFormat(new Date(), true));
        vo.setPeriodId(context.getPeriodId());
        vo.setOffset(false);
        vo.setRemark(lastBadDebtPrepareBillEntryVO.getRemark());
        vo.setCurrencyId(lastBadDebtPrepareBillEntryVO.getCurrencyId());
        vo.setExrateTableId(lastBadDebtPrepareBillEntryVO.getExrateTableId());
        vo.setExrateDate(lastBadDebtPrepareBillEntryVO.getExrateDate());
        vo.setQuotation(lastBadDebtPrepareBillEntryVO.getQuotation());
        vo.setExchangeRate(lastBadDebtPrepareBillEntryVO.getExchangeRate());
        vo.setAccrualScheme(lastBadDebtPrepareBillEntryVO.getAccrualScheme());
        vo.setAccrualObj(lastBadDebtPrepareBillEntryVO.getAccrualObj());
        vo.setAccrualMethod(lastBadDebtPrepareBillEntryVO.getAccrualMethod());
        vo.setAccrualFrequency(lastBadDebtPrepareBillEntryVO.getAccrualFrequency());
        vo.setAgingRange(lastBadDebtPrepareBillEntryVO.getAgingRange());
        vo.setAccrualPercent(lastBadDebtPrepareBillEntryVO.getAccrualPercent());
        vo.setSourceBillType(lastBadDebtPrepareBillEntryVO.getSourceBillType());
        vo.setSourceBillDate(lastBadDebtPrepareBillEntryVO.getSourceBillDate());
        vo.setSourceBillId(lastBadDebtPrepareBillEntryVO.getSourceBillId());
        vo.setIndividualReason(lastBadDebtPrepareBillEntryVO.getIndividualReason());
        vo.setBillSrcType(lastBadDebtPrepareBillEntryVO.getBillSrcType());
        vo.setBillMap(lastBadDebtPrepareBillEntryVO.getBillMap());
        BadDebtPrepareBillEntryVO entryVO = new BadDebtPrepareBillEntryVO();
        entryVO.setMaterialId(lastBadDebtPrepareBillEntryVO.getMaterialId());
        entryVO.setExpenseItemId(lastBadDebtPrepareBillEntryVO.getExpenseItemId());
        entryVO.setAgingRange(lastBadDebtPrepareBillEntryVO.getAgingRange());
        entryVO.setAccrualPercent(lastBadDebtPrepareBillEntryVO.getAccrualPercent());
        // Recalculation uses the current scheme only when it has both an aging range and a percent
        // map; otherwise the prior values stay. The head keeps the prior range and percent either
        // way.
        if (isCalculateAgingAndPercent) {
            int days = DateUtils.getDiffDaysIgnoreTime(lastBadDebtPrepareBillEntryVO.getSourceBillDate(), context.getEndDate());
            AccrualScheme accrualScheme = context.getAccrualScheme();
            Map<Integer, String> agingRange = accrualScheme.getAgingRange();
            Map<Integer, BigDecimal> accrualPercentForScheme = accrualScheme.getAccrualPercentForScheme();
            if (agingRange == null || accrualPercentForScheme == null) {
                entryVO.setAgingRange(lastBadDebtPrepareBillEntryVO.getAgingRange());
                entryVO.setAccrualPercent(lastBadDebtPrepareBillEntryVO.getAccrualPercent());
            } else {
                entryVO.setAgingRange(getAgingRange(agingRange, days));
                entryVO.setAccrualPercent(getAccrualPercent(accrualPercentForScheme, days));
            }
        }

        entryVO.setLastAccruedAmt(lastBadDebtPrepareBillEntryVO.getCurAccruedAmt());
        entryVO.setLastAccruedAmtLocal(lastBadDebtPrepareBillEntryVO.getCurAccruedAmtLocal());
        // Rate and quotation come from the prior entry, not from this run's rate table.
        entryVO.setExchangeRate(lastBadDebtPrepareBillEntryVO.getExchangeRate());
        entryVO.setSrcEntryId(lastBadDebtPrepareBillEntryVO.getSrcEntryId());
        entryVO.setSrcBillId(lastBadDebtPrepareBillEntryVO.getSrcBillId());
        entryVO.setQuotation(lastBadDebtPrepareBillEntryVO.getQuotation());
        entryVO.setRecAmount(lastBadDebtPrepareBillEntryVO.getRecAmount());
        entryVO.setRecLocalAmt(lastBadDebtPrepareBillEntryVO.getRecLocalAmt());
        entryVO.setLossAmt(lastBadDebtPrepareBillEntryVO.getLossAmt());
        entryVO.setLossAmtLocal(lastBadDebtPrepareBillEntryVO.getLossAmtLocal());
        entryVO.setEntryMap(lastBadDebtPrepareBillEntryVO.getEntryMap());
        calculateAccrualAmt(entryVO);
        sumBadDebtPrepareBillEntry(vo, entryVO);
        vo.getEntries().add(entryVO);
        return vo;
    }

    /**
     * 处理上期存在本期不存在的坏账准备单，清零计提
     *
     * @param badDebtPrepareBillVOMap
     * @param lastBadDebtPrepareBill
     * @param lossBillCalculateVO
     */
    private void writeOffLastBadDebtBill(Map<Object, BadDebtPrepareBillVO> badDebtPrepareBillVOMap, Map<Object, BadDebtPrepareBillEntryVO> lastBadDebtPrepareBill, Map<Object, BadDebtCalculateVO> lossBillCalculateVO) {
        // Loss amounts are attached to the prior entry before the write-off so calculateAccrualAmt
        // adds them.
        for (Map.Entry<Object, BadDebtPrepareBillEntryVO> entry : lastBadDebtPrepareBill.entrySet()) {
            Object entryId = entry.getKey();
            BadDebtPrepareBillEntryVO lastBadDebtEntryVO = entry.getValue();
            // 坏账损失单额度处理
            if (lossBillCalculateVO != null && "ar_finarbill".equals(lastBadDebtEntryVO.getSourceBillType())) {
                BadDebtCalculateVO lossBillVO = lossBillCalculateVO.get(entryId);
                if (lossBillVO != null) {
                    lastBadDebtEntryVO.setLossAmt(lossBillVO.getBalance());
                    lastBadDebtEntryVO.setLossAmtLocal(lossBillVO.getLocalBalance());
                }
            }
            // 本期不计提的清零
            mergeSameBadDebtPrepareBill(badDebtPrepareBillVOMap, writeOffBadDebtBill(lastBadDebtEntryVO), true);
        }
    }

    /**
     * 转换成实体数据
     *
     * @param badDebtVOs
     * @return
     */
    private List<DynamicObject> convertVOList(List<BadDebtPrepareBillVO> badDebtVOs) {
        // A bill is skipped at head level only if it has no entries and zero accrual, accrued and
        // offset amounts; bills with entries are filtered below by their entries instead.
        List<DynamicObject> billList = new ArrayList<>(badDebtVOs.size());
        DynamicObjectType dt = null;
        for (BadDebtPrepareBillVO vo : badDebtVOs) {
            if (BigDecimal.ZERO.compareTo(vo.getCurAccrualAmt()) == 0 &&
                    BigDecimal.ZERO.compareTo(vo.getCurAccruedAmt()) == 0 &&
                    vo.getEntries().size() < 1 &&
                    BigDecimal.ZERO.compareTo(vo.getOffsetAmt()) == 0) {
                // 本期金额为0 且entry分录为空时不计提
                continue;
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(BADDEBT);
            result.set("org", vo.getOrgId());
            result.set("asstacttype", vo.getAsstactType());
            result.set("asstact", vo.getAsstactId());
            result.set("billno", vo.getBillNo());
            // Bills are saved as submitted; auditing happens in saveBadDebtPrepareBills or after a
            // merge.
            result.set("billstatus", BillStatusEnum.SUBMIT.getValue());
            result.set("accrualdate", vo.getAccrualDate());
            result.set("accrualscheme", vo.getAccrualScheme());
            result.set("accrualobj", vo.getAccrualObj());
            result.set("accrualmethod", vo.getAccrualMethod());
            result.set("period", vo.getPeriodId());
            result.set("accrualfrequency", vo.getAccrualFrequency());
            result.set("agingrange", vo.getAgingRange());
            result.set("accrualpercent", vo.getAccrualPercent());
            // isoffset becomes true whenever the head offset total is nonzero, whatever the flag
            // said before.
            if (BigDecimal.ZERO.compareTo(vo.getOffsetAmt()) != 0) {
                vo.setOffset(true);
            }
            result.set("isoffset", vo.isOffset());
            result.set("remark", vo.getRemark());
            result.set("currency", vo.getCurrencyId());
            // The base currency comes from the context, not from the VO.
            result.set("basecurrency", context.getStandardCurrencyId());
            result.set("exratetable", vo.getExrateTableId());
            result.set("exratedate", vo.getExrateDate());
            result.set("quotation", vo.getQuotation());
            result.set("exchangerate", vo.getExchangeRate());
            result.set("recamount", vo.getRecAmount());
            result.set("reclocalamt", vo.getRecLocalAmt());
            result.set("standardamt", vo.getStandardAmt());
            result.set("standardlocalamt", vo.getStandardAmtLocal());
            result.set("offsetamt", vo.getOffsetAmt());
            result.set("offsetlocalamt", vo.getOffsetAmtLocal());
            result.set("curaccruedamt", vo.getCurAccruedAmt());
            result.set("curaccruedlocalamt", vo.getCurAccruedAmtLocal());
            result.set("lastaccruedamt", vo.getLastAccruedAmt());
            result.set("lastaccruedlocalamt", vo.getLastAccruedAmtLocal());
            result.set("lossamt", vo.getLossAmt());
            result.set("losslocalamt", vo.getLossAmtLocal());
            result.set("curaccrualamt", vo.getCurAccrualAmt());
            result.set("curaccruallocalamt", vo.getCurAccrualAmtLocal());
            result.set("sourcebilltype", vo.getSourceBillType());
            result.set("sourcebillid", vo.getSourceBillId());
            result.set("sourcebilldate", vo.getSourceBillDate());
            result.set("individualreason", vo.getIndividualReason());
            result.set("billsrctype", vo.getBillSrcType());
            // 处理扩展字段
            Map<String, Object> headExtendFieldMap = vo.getBillMap();
            // Head extension fields are set under their own names.
            if (EmptyUtils.isNotEmpty(headExtendFieldMap)) {
                for (Map.Entry<String, Object> headMap : headExtendFieldMap.entrySet()) {
                    String key = headMap.getKey();
                    Object value = headMap.getValue();
                    result.set(key, value);
                }
            }
            // The entry row type is looked up once from the metadata and reused for every bill.
            if (dt == null) {
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(result.getDataEntityType().getName()).findProperty("entry");
                dt = prop.getDynamicCollectionItemPropertyType();
            }
            List<BadDebtPrepareBillEntryVO> entryVOS = vo.getEntries();
            int invalidEntryCount = 0;
            int i = 0;
            BigDecimal recAmount = BigDecimal.ZERO;
            BigDecimal recAmountLoc = BigDecimal.ZERO;
            for (BadDebtPrepareBillEntryVO entryVO : entryVOS) {
                // Entries with zero accrual, accrued and offset amounts are dropped; seq numbers
                // count only kept entries, starting at 1.
                if (BigDecimal.ZERO.compareTo(entryVO.getCurAccrualAmt()) == 0 &&
                        BigDecimal.ZERO.compareTo(entryVO.getCurAccruedAmt()) == 0 &&
                        BigDecimal.ZERO.compareTo(entryVO.getOffsetAmt()) == 0) {
                    invalidEntryCount++;
                    continue;
                }
                i++;
                DynamicObject entriesResult = new DynamicObject(dt);
                entriesResult.set("seq", i);
                entriesResult.set("e_material", entryVO.getMaterialId());
                entriesResult.set("e_expenseitem", entryVO.getExpenseItemId());
                entriesResult.set("e_agingrange", entryVO.getAgingRange());
                entriesResult.set("e_accrualpercent", entryVO.getAccrualPercent());
                entriesResult.set("e_recamount", entryVO.getRecAmount());
                entriesResult.set("e_reclocalamt", entryVO.getRecLocalAmt());
                recAmount = recAmount.add(entryVO.getRecAmount());
                recAmountLoc = recAmountLoc.add(entryVO.getRecLocalAmt());
                entriesResult.set("e_standardamt", entryVO.getStandardAmt());
                entriesResult.set("e_standardlocalamt", entryVO.getStandardAmtLocal());
                entriesResult.set("e_offsetamt", entryVO.getOffsetAmt());
                entriesResult.set("e_offsetlocalamt", entryVO.getOffsetAmtLocal());
                entriesResult.set("e_curaccruedamt", entryVO.getCurAccruedAmt());
                entriesResult.set("e_curaccruedlocalamt", entryVO.getCurAccruedAmtLocal());
                entriesResult.set("e_lastaccruedamt", entryVO.getLastAccruedAmt());
                entriesResult.set("e_lastaccruedlocalamt", entryVO.getLastAccruedAmtLocal());
                entriesResult.set("e_lossamt", entryVO.getLossAmt());
                entriesResult.set("e_losslocalamt", entryVO.getLossAmtLocal());
                entriesResult.set("e_curaccrualamt", entryVO.getCurAccrualAmt());
                entriesResult.set("e_curaccruallocalamt", entryVO.getCurAccrualAmtLocal());
                entriesResult.set("e_srcbillid", entryVO.getSrcBillId());
                entriesResult.set("e_srcentryid", entryVO.getSrcEntryId());
                // 处理扩展字段
                Map<String, Object> entryMap = entryVO.getEntryMap();
                if (!entryMap.isEmpty()) {
                    for (Map.Entry<String, Object> mapEntry : entryMap.entrySet()) {
                        String key = mapEntry.getKey();
                        // A dotted key keeps only its second dot-separated segment, so site.field
                        // becomes field.
                        if (key.contains(".")) {
                            key = key.split("\\.")[1];
                        }
                        Object value = mapEntry.getValue();
                        entriesResult.set(key, value);
                    }
                }
                result.getDynamicObjectCollection("entry").add(entriesResult);
            }
            // The head receivable totals are replaced by the sums over kept entries only.
            result.set("recamount", recAmount);
            result.set("reclocalamt", recAmountLoc);
            // A bill whose every entry was dropped is not returned, so nothing is saved for it.
            if (invalidEntryCount == entryVOS.size()) {
                continue;
            }
            billList.add(result);
        }
        return billList;
    }

    /**
     * 保存坏账准备单
     *
     * @param badDebtBills
     */

    private void saveBadDebtPrepareBills(List<DynamicObject> badDebtBills) {
        // Saving and auditing run in a new transaction, so they commit or roll back together; any
        // failure marks rollback and is rethrown with the original message.
        try (TXHandle tx = TX.requiresNew("BadDebtAccrual")) {
            try {
                DynamicObject[] gainLossBillArr = badDebtBills.toArray(new DynamicObject[0]);
                // 批量保存
                SaveServiceHelper.save(gainLossBillArr);
                Set<Object> pkSet = new HashSet<>(8);
                // 需要合并的单据不在此处审核
                for (DynamicObject bill : gainLossBillArr) {
                    Object id = bill.getPkValue();
                    Long sourceBillId = bill.getLong("sourcebillid");
                    // A source bill's first provision bill is saved before any repeat is seen and
                    // may be audited here; handleMergeBillSave audits only merged bills that are
                    // not already audited.
                    if (!needMergeSrcBillIds.contains(sourceBillId)) {
                        pkSet.add(id);
                    }
                }
                // An empty key set returns null, which is treated as success.
                OperationResult auditResult = invokePrepareBillAudit(pkSet);
                if (auditResult != null && !auditResult.isSuccess()) {
                    logger.info("------badDebt.operationResult.Message------" + auditResult.getMessage());
                    OperationHelper.assertResult(auditResult);
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw new KDException(e, new ErrorCode("BadDebtAccrualService", ResManager.loadKDString("坏账准备单保存失败，%s。", "BadDebtAccrualService_4", "fi-arapcommon", new Object[]{e.getMessage()})), new Object[0]);
            }
        }
    }

    /**
     * 校验出错信息
     *
     * @return
     */
    private String validate() {
        // Returns a message if any provision bill of this organisation and period is marked
        // isvoucher, otherwise null.
        QFilter exitFilter = new QFilter("period.id", "=", periodId);
        exitFilter.and(new QFilter("org.id", "=", orgId));
        QFilter isVoucherFilter = new QFilter("isvoucher", "=", Boolean.TRUE);
        boolean isVoucher = QueryServiceHelper.exists(BADDEBT, new QFilter[]{exitFilter, isVoucherFilter});
        if (isVoucher) {
            return ResManager.loadKDString("本期存在已生成凭证的坏账准备单，请删除凭证后重试。", "BadDebtAccrualService_7", "fi-ar-business", new Object[0]);
        }
        return null;
    }

    /**
     * 获取币种换算方式
     *
     * @param billNo
     * @param exratetableId
     * @param currencyId
     * @return
     */
    public String getQuotation(String billNo, Long exratetableId, Long currencyId) {
        // The cache key is the currency id alone; the table and date passed in come from the
        // context and stay fixed for the run. A quoteType of true maps to 1 and false to 0, and a
        // missing quotation aborts with the bill number.
        StringBuilder exchangeRateMapKey = new StringBuilder();
        exchangeRateMapKey.append(currencyId);
        String quotation = (String) context.getQuotationMap().get(exchangeRateMapKey.toString());
        if (quotation != null) {
            return quotation;
        }
        Map<String, Object> exchangeRateMap = BaseDataHelper.getExchangeRateMap(exratetableId, currencyId, context.getStandardCurrencyId(), context.getExrateDate());
        if (EmptyUtils.isNotEmpty(exchangeRateMap) && EmptyUtils.isNotEmpty(exchangeRateMap.get("quoteType"))) {
            quotation = (boolean) exchangeRateMap.get("quoteType") ? "1" : "0";
        }
        if (EmptyUtils.isEmpty(quotation)) {
            logger.info(String.format("BadDebtAccrualService -- getQuotation(exratetableId -- %s),(billNo -- %s),(currencyId -- %s)", exratetableId, billNo, currencyId));
            throw new KDBizException(ResManager.loadKDString("存在没有维护换算方式的结算币：%s，计提失败。", "BadDebtAccrualService_10", "fi-ar-business", new Object[]{billNo}));

        }
        context.getQuotationMap().put(exchangeRateMapKey.toString(), quotation);
        return quotation;
    }

    /**
     * 获取汇率
     *
     * @param billNo
     * @param exratetableId
     * @param currencyId
     * @param quotation
     * @return
     */
    protected BigDecimal getCurExchangeRate(String billNo, Long exratetableId, Long currencyId, String quotation) {
        // Cached the same way as getQuotation, keyed by currency id only, so every bill in a
        // currency uses the first rate found for it. A missing rate aborts with the bill number.
        StringBuilder exchangeRateMapKey = new StringBuilder();
        exchangeRateMapKey.append(currencyId);
        BigDecimal exchangeRate = (BigDecimal) context.getExchangeRateMap().get(exchangeRateMapKey.toString());
        if (exchangeRate != null) {
            return exchangeRate;
        }
        exchangeRate = BaseDataHelper.getExchangeRate(exratetableId, currencyId, context.getStandardCurrencyId(), quotation, context.getExrateDate());
        if (exchangeRate == null) {
            logger.info(String.format("BadDebtAccrualService -- getCurExchangeRate(exratetableId -- %s): %s (currencyId -- %s)", exratetableId, billNo, currencyId));
            throw new KDBizException(ResManager.loadKDString("存在没有维护汇率的币种：%s，计提失败。", "BadDebtAccrualService_11", "fi-ar-business", new Object[]{billNo}));

        }
        context.getExchangeRateMap().put(exchangeRateMapKey.toString(), exchangeRate);
        return exchangeRate;
    }

    /**
     * 获取币种精度
     *
     * @param badDebtPrepareBillEntryVO
     * @return
     */
    private int getCurrencyPrecision(BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO) {
        // Precision is cached per currency for the life of this instance; an unknown currency
        // falls back to the context precision.
        Long currencyId = badDebtPrepareBillEntryVO.getCurrencyId();
        Integer precision = currencyAndPrecision.get(currencyId);
        if (precision == null) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "amtprecision", new QFilter[]{new QFilter("id", "=", currencyId)});
            if (currency != null) {
                precision = currency.getInt("amtprecision");
            } else {
                precision = context.getPrecision();
            }
            currencyAndPrecision.put(currencyId, precision);
        }
        return precision;
    }

    /**
     * 按实体收集已生成坏账准备单的来源单据ID，记录重复计提需要合并的来源单据
     *
     * @param badDebtBills
     */
    private void collectRepeatSrcBillIds(List<DynamicObject> badDebtBills) {
        // getOrDefault hands out a fresh set on first use, so the set is put back every time to
        // keep it registered. A second bill for the same source id marks that id for merging.
        for (DynamicObject bill : badDebtBills) {
            String sourceBillType = bill.getString("sourcebilltype");
            Long sourceBillId = bill.getLong("sourcebillid");
            Set<Long> srcBillIds = schemePreparebillIds.getOrDefault(sourceBillType, new HashSet<>(32));
            if (srcBillIds.contains(sourceBillId)) {
                needMergeSrcBillIds.add(sourceBillId);
            } else {
                srcBillIds.add(sourceBillId);
            }
            schemePreparebillIds.put(sourceBillType, srcBillIds);
        }
    }

    /**
     * 分录数据合并
     */
    private void handlerEntryMerge(Set<Long> needMergeSrcBillIds, String entityKey, AbstractBadDebtBillHandler billHandler) {
        // Merges in batches of billCount. For each batch it loads this period's provision bills of
        // the entity for those source ids, groups them by source id and hands the groups to
        // excuteMerge.
        if (needMergeSrcBillIds.isEmpty()) {
            return;
        }
        int billCount = context.getBillCount();
        int i = 0;
        int maxSize = needMergeSrcBillIds.size();
        Set<Long> batchMergeSrcBillIds = new HashSet<>(16);
        for (Long needMergeSrcBillId : needMergeSrcBillIds) {
            i++;
            maxSize--;
            batchMergeSrcBillIds.add(needMergeSrcBillId);
            // Uses the same batching as the write-off in accrualBill: it flushes at billCount or
            // at the final element.
            if (i == billCount || maxSize == 0) {
                i = 0;
                QFilter filter = new QFilter("org.id", "=", context.getOrgId());
                filter.and(new QFilter("period.id", "=", context.getPeriodId()));
                filter.and(new QFilter("sourcebilltype", "=", entityKey));
                filter.and(new QFilter("sourcebillid", "in", batchMergeSrcBillIds));
                DynamicObject[] prepareBills = BusinessDataServiceHelper.load(BADDEBT,
                        StringUtils.join(getBadDebtPMergeBillSelector(entityKey, billHandler), ","),
                        filter.toArray());
                if (prepareBills == null || prepareBills.length < 2) {
                    batchMergeSrcBillIds.clear();
                    break;
                }
                Map<Long, List<DynamicObject>> sourceBillIdAndBillsMap = new HashMap<>(8);
                for (DynamicObject bill : prepareBills) {
                    Long sourceBillId = bill.getLong("sourcebillid");
                    List<DynamicObject> mergeBills = sourceBillIdAndBillsMap.getOrDefault(sourceBillId, new ArrayList<>(8));
                    mergeBills.add(bill);
                    sourceBillIdAndBillsMap.put(sourceBillId, mergeBills);
                }
                excuteMerge(sourceBillIdAndBillsMap);
                batchMergeSrcBillIds.clear();
            }
        }
    }

    /**
     * 合并计提单据需要的数据
     *
     * @param entityKey
     * @param billHandler
     * @return
     */
    private List<String> getBadDebtPMergeBillSelector(String entityKey, AbstractBadDebtBillHandler billHandler) {
        // Covers the head and entry amounts plus mapped extension fields; it must list every field
        // that excuteMerge, calculateEntryAmt and sumBillHeadField read.
        List<String> selector = new ArrayList<>(32);
        selector.add("id");
        selector.add("billstatus");
        selector.add("isoffset");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("recamount");
        selector.add("reclocalamt");
        selector.add("standardamt");
        selector.add("standardlocalamt");
        selector.add("offsetamt");
        selector.add("offsetlocalamt");
        selector.add("curaccruedamt");
        selector.add("curaccruedlocalamt");
        selector.add("lastaccruedamt");
        selector.add("lastaccruedlocalamt");
        selector.add("lossamt");
        selector.add("losslocalamt");
        selector.add("curaccrualamt");
        selector.add("curaccruallocalamt");

        selector.add("entry.seq");
        selector.add("e_material");
        selector.add("e_expenseitem");
        selector.add("e_agingrange");
        selector.add("e_accrualpercent");
        selector.add("e_recamount");
        selector.add("e_reclocalamt");
        selector.add("e_standardamt");
        selector.add("e_standardlocalamt");
        selector.add("e_offsetamt");
        selector.add("e_offsetlocalamt");
        selector.add("e_curaccruedamt");
        selector.add("e_curaccruedlocalamt");
        selector.add("e_lastaccruedamt");
        selector.add("e_lastaccruedlocalamt");
        selector.add("e_lossamt");
        selector.add("e_losslocalamt");
        selector.add("e_curaccrualamt");
        selector.add("e_curaccruallocalamt");
        selector.add("e_srcbillid");
        selector.add("e_srcentryid");

        for (BillFieldMappingVO billFieldMappingVO : billHandler.billFieldMappingVOMap.get(entityKey)) {
            // Mapped fields on the provision bill head are selected by name, others as site.field.
            if (BADDEBT.equals(billFieldMappingVO.getTargetFieldSite())) {
                selector.add(billFieldMappingVO.getTargetField());
            } else {
                selector.add(billFieldMappingVO.getTargetFieldSite() + "." + billFieldMappingVO.getTargetField());
            }
        }
        return selector;
    }

    /**
     * 根据收集的单据，执行合并
     *
     * @param sourceBillIdAndBillsMap
     */
    private void excuteMerge(Map<Long, List<DynamicObject>> sourceBillIdAndBillsMap) {
        // The first bill of each group is kept as the base and every other bill is deleted.
        // Entries with a matching source entry id are summed into the base entry, and the others
        // are cloned and appended. Head totals are then rebuilt from the base entries.
        Set<Long> deleteId = new HashSet<>(8);
        List<DynamicObject> saveBillDO = new ArrayList<>(8);
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : sourceBillIdAndBillsMap.entrySet()) {
            List<DynamicObject> value = mapEntry.getValue();
            CloneUtils utils = new CloneUtils(false, true);
            DynamicObject baseBill = value.get(0);
            DynamicObjectCollection baseEntries = baseBill.getDynamicObjectCollection("entry");
            // Base entries are indexed by source entry id for matching.
            Map<Long, DynamicObject> srcEntryIdAndBillEntry = baseEntries.stream().collect(Collectors.toMap(e -> e.getLong("e_srcentryid"), e -> e));
            for (int i = 1; i < value.size(); i++) {
                DynamicObject bill = value.get(i);
                deleteId.add(bill.getLong("id"));
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entries) {
                    Long srcEntryId = entry.getLong("e_srcentryid");
                    DynamicObject baseEntry = srcEntryIdAndBillEntry.get(srcEntryId);
                    if (baseEntry != null) {
                        calculateEntryAmt(baseEntry, entry);
                    } else {
                        // seq is set on the original before cloning so the copy carries the next
                        // number.
                        entry.set("seq", baseEntries.size() + 1);
                        DynamicObject clone = (DynamicObject) utils.clone(entry);
                        baseEntries.add(clone);
                    }
                }
            }
            sumBillHeadField(baseBill, baseEntries);
            saveBillDO.add(baseBill);
        }
        handleMergeBillSave(saveBillDO, deleteId);
    }

    /**
     * 将被合并分录的金额累加到基准分录，应收金额直接取被合并分录的值
     *
     * @param baseEntry 基准的保留分录
     * @param entry     其他的即将被删除的分录
     */
    private void calculateEntryAmt(DynamicObject baseEntry, DynamicObject entry) {
        // Receivable amounts are taken over rather than summed, while the other amounts add up.
        // Example: standard 500 on the base and 300 on the other give 800.
        baseEntry.set("e_recamount", entry.getBigDecimal("e_recamount"));
        baseEntry.set("e_reclocalamt", entry.getBigDecimal("e_reclocalamt"));
        baseEntry.set("e_standardamt", baseEntry.getBigDecimal("e_standardamt").add(entry.getBigDecimal("e_standardamt")));
        baseEntry.set("e_standardlocalamt", baseEntry.getBigDecimal("e_standardlocalamt").add(entry.getBigDecimal("e_standardlocalamt")));
        baseEntry.set("e_offsetamt", baseEntry.getBigDecimal("e_offsetamt").add(entry.getBigDecimal("e_offsetamt")));
        baseEntry.set("e_offsetlocalamt", baseEntry.getBigDecimal("e_offsetlocalamt").add(entry.getBigDecimal("e_offsetlocalamt")));
        baseEntry.set("e_curaccruedamt", baseEntry.getBigDecimal("e_curaccruedamt").add(entry.getBigDecimal("e_curaccruedamt")));
        baseEntry.set("e_curaccruedlocalamt", baseEntry.getBigDecimal("e_curaccruedlocalamt").add(entry.getBigDecimal("e_curaccruedlocalamt")));
        baseEntry.set("e_lastaccruedamt", baseEntry.getBigDecimal("e_lastaccruedamt").add(entry.getBigDecimal("e_lastaccruedamt")));
        baseEntry.set("e_lastaccruedlocalamt", baseEntry.getBigDecimal("e_lastaccruedlocalamt").add(entry.getBigDecimal("e_lastaccruedlocalamt")));
        baseEntry.set("e_lossamt", baseEntry.getBigDecimal("e_lossamt").add(entry.getBigDecimal("e_lossamt")));
        baseEntry.set("e_losslocalamt", baseEntry.getBigDecimal("e_losslocalamt").add(entry.getBigDecimal("e_losslocalamt")));
        baseEntry.set("e_curaccrualamt", baseEntry.getBigDecimal("e_curaccrualamt").add(entry.getBigDecimal("e_curaccrualamt")));
        baseEntry.set("e_curaccruallocalamt", baseEntry.getBigDecimal("e_curaccruallocalamt").add(entry.getBigDecimal("e_curaccruallocalamt")));
    }

    /**
     * 按分录重新汇总合并后单据的表头金额
     *
     * @param baseBill    基准的保留单据
     * @param baseEntries 基准单据的分录
     */
    private void sumBillHeadField(DynamicObject baseBill, DynamicObjectCollection baseEntries) {
        // Every head total is rebuilt from the merged entries.
        BigDecimal recAmount = BigDecimal.ZERO;
        BigDecimal recAmountLoc = BigDecimal.ZERO;
        BigDecimal standardAmt = BigDecimal.ZERO;
        BigDecimal standardAmtLoc = BigDecimal.ZERO;
        BigDecimal offsetAmt = BigDecimal.ZERO;
        BigDecimal offsetAmtLoc = BigDecimal.ZERO;
        BigDecimal accruedAmt = BigDecimal.ZERO;
        BigDecimal accruedAmtLoc = BigDecimal.ZERO;
        BigDecimal lastAccruedAmt = BigDecimal.ZERO;
        BigDecimal lastAccruedAmtLoc = BigDecimal.ZERO;
        BigDecimal lossAmt = BigDecimal.ZERO;
        BigDecimal lossAmtLoc = BigDecimal.ZERO;
        BigDecimal accrualAmt = BigDecimal.ZERO;
        BigDecimal accrualAmtLoc = BigDecimal.ZERO;
        for (DynamicObject baseEntry : baseEntries) {
            recAmount = recAmount.add(baseEntry.getBigDecimal("e_recamount"));
            recAmountLoc = recAmountLoc.add(baseEntry.getBigDecimal("e_reclocalamt"));
            standardAmt = standardAmt.add(baseEntry.getBigDecimal("e_standardamt"));
            standardAmtLoc = standardAmtLoc.add(baseEntry.getBigDecimal("e_standardlocalamt"));
            offsetAmt = offsetAmt.add(baseEntry.getBigDecimal("e_offsetamt"));
            offsetAmtLoc = offsetAmtLoc.add(baseEntry.getBigDecimal("e_offsetlocalamt"));
            accruedAmt = accruedAmt.add(baseEntry.getBigDecimal("e_curaccruedamt"));
            accruedAmtLoc = accruedAmtLoc.add(baseEntry.getBigDecimal("e_curaccruedlocalamt"));
            lastAccruedAmt = lastAccruedAmt.add(baseEntry.getBigDecimal("e_lastaccruedamt"));
            lastAccruedAmtLoc = lastAccruedAmtLoc.add(baseEntry.getBigDecimal("e_lastaccruedlocalamt"));
            lossAmt = lossAmt.add(baseEntry.getBigDecimal("e_lossamt"));
            lossAmtLoc = lossAmtLoc.add(baseEntry.getBigDecimal("e_losslocalamt"));
            accrualAmt = accrualAmt.add(baseEntry.getBigDecimal("e_curaccrualamt"));
            accrualAmtLoc = accrualAmtLoc.add(baseEntry.getBigDecimal("e_curaccruallocalamt"));
        }
        baseBill.set("recamount", recAmount);
        baseBill.set("reclocalamt", recAmountLoc);
        baseBill.set("standardamt", standardAmt);
        baseBill.set("standardlocalamt", standardAmtLoc);
        baseBill.set("offsetamt", offsetAmt);
        baseBill.set("offsetlocalamt", offsetAmtLoc);
        baseBill.set("curaccruedamt", accruedAmt);
        baseBill.set("curaccruedlocalamt", accruedAmtLoc);
        baseBill.set("lastaccruedamt", lastAccruedAmt);
        baseBill.set("lastaccruedlocalamt", lastAccruedAmtLoc);
        baseBill.set("lossamt", lossAmt);
        baseBill.set("losslocalamt", lossAmtLoc);
        baseBill.set("curaccrualamt", accrualAmt);
        baseBill.set("curaccruallocalamt", accrualAmtLoc);
        // isoffset is only ever raised to true here, never lowered.
        if (BigDecimal.ZERO.compareTo(offsetAmt) != 0) {
            baseBill.set("isoffset", Boolean.TRUE);
        }
    }

    /**
     * 保存合并后的单据并删除被合并的单据
     *
     * @param saveBillDO
     * @param deleteId
     */
    private void handleMergeBillSave(List<DynamicObject> saveBillDO, Set<Long> deleteId) {
        // Nothing happens unless there is both a bill to keep and a bill to delete.
        if (deleteId.isEmpty() || saveBillDO.isEmpty()) {
            return;
        }
        // Save, delete and audit share one new transaction, so a failed audit also undoes the
        // merge.
        try (TXHandle tx = TX.requiresNew("BadDebtAccrualMerge")) {
            try {
                SaveServiceHelper.save(saveBillDO.toArray(new DynamicObject[0]));
                // Deletion uses the entity type of the first saved bill, which is the provision
                // bill type for every bill here.
                DeleteServiceHelper.delete(saveBillDO.get(0).getDataEntityType(), deleteId.toArray());
                // 保存时跳过审核的待合并单据，合并后在此审核
                Set<Object> pkSet = new HashSet<>(8);
                for (DynamicObject bill : saveBillDO) {
                    // Only bills not yet audited are sent to audit.
                    if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                        pkSet.add(bill.getPkValue());
                    }
                }
                OperationResult auditResult = invokePrepareBillAudit(pkSet);
                if (auditResult != null && !auditResult.isSuccess()) {
                    OperationHelper.assertResult(auditResult);
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
                throw new KDException(e, new ErrorCode("BadDebtAccrualService",
                        ResManager.loadKDString("坏账准备单合并时保存失败，%s。",
                                "BadDebtAccrualService_12", "fi-arapcommon",
                                new Object[]{e.getMessage()})), new Object[0]);
            }
        }
    }

    /**
     * Returns null for an empty set, so callers treat it as nothing to check. Audits run with
     * ishasright set and workflow turned off.
     */
    private OperationResult invokePrepareBillAudit(Set<Object> pkSet) {
        OperationResult auditResult = null;
        if (pkSet.isEmpty()) {
            return null;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        // 审核时不获取写回互斥锁
        option.setVariableValue("mutex_writeback", "false");
        auditResult = OperationServiceHelper.executeOperate("audit", BADDEBT, pkSet.toArray(), option);
        return auditResult;
    }

    /**
     * 处理上期来源为EAS的坏账准备单，本期清零计提
     *
     * @param billHandler
     */
    private void handleEasBill(AbstractBadDebtBillHandler billHandler) {
        // Writes off last period's provision bills whose billsrctype is fromeas, using ids read in
        // accrual-date order.
        QFilter filter = new QFilter("org.id", "=", context.getOrgId());
        filter.and(new QFilter("period.id", "=", context.getLastPeriodId()));
        filter.and(new QFilter("billsrctype", "=", "fromeas"));
        List<Long> billIds = new ArrayList<>(8);
        // The DataSet is closed by try-with-resources once the ids are read.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("baddebtaccrual", BADDEBT, "id", filter.toArray(), "accrualdate")) {
            for (Row row : dataSet) {
                billIds.add(row.getLong("id"));
            }
        }
        List<BadDebtPrepareBillEntryVO> badDebtVOList = billHandler.getLastBadDebtPrepareBillForEas(billIds);
        if (badDebtVOList.isEmpty()) {
            return;
        }
        Map<Object, BadDebtPrepareBillVO> badDebtPrepareBillVOMap = new HashMap<>(8);
        for (BadDebtPrepareBillEntryVO badDebtPrepareBillEntryVO : badDebtVOList) {
            // Range and percent are not recalculated, and the merge uses isLastBill false so the
            // receivable amounts are kept.
            mergeSameBadDebtPrepareBill(badDebtPrepareBillVOMap, writeOffBadDebtBill(badDebtPrepareBillEntryVO, false), false);
        }
        List<BadDebtPrepareBillVO> badDebtVOs = new ArrayList<>(badDebtPrepareBillVOMap.values());
        List<DynamicObject> badDebtBills = convertVOList(badDebtVOs);
        if (!badDebtBills.isEmpty()) {
            saveBadDebtPrepareBills(badDebtBills);
        }
    }
}
