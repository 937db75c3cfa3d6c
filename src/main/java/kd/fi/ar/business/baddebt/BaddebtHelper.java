/*
 * Static helpers for the bad-debt part of receivables. One group reads accounting periods from
 * bd_period: the earliest start period of an organization's enabled policies, and the next,
 * current or previous closing period for a month, season or year frequency. Each of these lookups
 * is limited to the same period type and to non-adjustment periods. A second group splits a
 * disposal amount across detail or plan entries in order, setting bad-debt, local, unlock and
 * unsettled amounts on each entry, and merges four lists of init amounts by merge key. The
 * remaining methods copy header fields from a source bill onto a bad-debt bill, group source types
 * by entity, turn range keys into localized labels kept in a static map, and recompute reserve
 * bills from business bills before saving them.
 */
package kd.fi.ar.business.baddebt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.ar.enums.FrequencyEnum;
import kd.fi.arapcommon.consts.DBRouteConst;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;
import kd.fi.arapcommon.util.EmptyUtils;

public class BaddebtHelper {
	
	private static Log logger = LogFactory.getLog(BaddebtHelper.class);
	
	public static final String BD_PERIOD = "bd_period";
	
	/**
	 * Filled on the first getRangeValue call and reused by every later call, so the labels are
	 * loaded once for the life of the class.
	 */
	private static Map<String, String> rangeValueMap = null;
	
	/**获取当前组织适用的最小会计期间及之后的会计期间列表*/
	public static DynamicObject[] getPeriods(Object orgId) {
		// Stays null when the organization has no matching policy row, so callers get null rather
		// than an empty array.
		DynamicObject[] periods = null;
		Map<String, Object> rowMap = getMinPeriod(orgId);
		if (rowMap != null) {
			// The filters keep periods of the earliest policy's period type, exclude adjustment
			// periods, and keep only those that begin on or after that policy's start period, in
			// ascending begin-date order.
			QFilter qFilter = new QFilter("periodtype", "=", rowMap.get("periodtype"));
			qFilter.and("isadjustperiod", "=", Boolean.FALSE);
			QFilter bFilter = new QFilter("begindate", ">=", rowMap.get("begindate"));
			periods = BusinessDataServiceHelper.load(BD_PERIOD, "id, name", new QFilter[] {qFilter, bFilter}, "begindate");
		}
		return periods;
	}
	
	/**
	 * Reads the row with the earliest begin date among the organization's enabled policies with
	 * status C (master and slave may each have one). Returns null when there is none. orgId must
	 * not be null, because it is logged through toString.
	 */
	private static Map<String, Object> getMinPeriod(Object orgId) {
		Map<String, Object> rowMap = null;
		StringBuilder sql = new StringBuilder();
		// The LEFT JOIN keeps a policy whose start period has no matching period row; its begin
		// date is then null.
		sql.append(" select policy.FPeriodTypeID, policy.FStartPeriodID, MIN(period.FBeginDate) AS FBeginDate ");
		sql.append(" from t_ar_policy policy ");
		sql.append(" LEFT JOIN t_bd_period period ON period.FTypeID = policy.FPeriodTypeID ");
		sql.append(" AND period.FID = policy.FStartPeriodID ");
		sql.append(" WHERE policy.FOrgID = ? ");
		sql.append(" AND policy.FStatus = 'C' AND policy.FEnable = '1' ");
		sql.append(" GROUP BY policy.FPeriodTypeID, policy.FStartPeriodID, period.FBeginDate; ");
		Object[] params = new Object[] { orgId };
		logger.info(MessageFormat.format("getMinPeriod.sql = {0}, params[] = {1}", sql.toString(), orgId.toString()));
		try (DataSet ds = DB.queryDataSet(BaddebtHelper.class.getName(), DBRouteConst.AR, sql.toString(), params)) {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator != null && rowIterator.hasNext()) {
				Row row = rowIterator.next();
				// A row replaces the kept one only when its begin date is strictly earlier, and
				// the first row is always taken. Under nullsLast a null date never beats a real
				// one, while a real date does replace a kept null. E.g. dates 2 Mar, 1 Jan, 1 Jan
				// keep the first 1 Jan row.
				if (rowMap != null && Comparator.nullsLast(Comparator.<Date>naturalOrder())
						.compare(row.getDate("FBeginDate"), (Date) rowMap.get("begindate")) >= 0) {
					continue;
				}
				rowMap = new HashMap<String, Object>();
				rowMap.put("periodtype", row.get("FPeriodTypeID"));
				rowMap.put("startperiod", row.get("FStartPeriodID"));
				rowMap.put("begindate", row.get("FBeginDate"));
			}
		}
		return rowMap;
	}
	
	/**
	 * Returns null, not an empty collection, when the organization has no init marked finished for
	 * a master policy type. Otherwise it returns the unfinished slave-type init rows, which may be
	 * empty.
	 */
	public static DynamicObjectCollection existsSlavePolicy(Object orgId) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		QFilter mFilter = new QFilter("isfinishinit", "=", Boolean.TRUE);
		mFilter.and(new QFilter("policytype.type", "=", "master"));
		
		boolean exists = QueryServiceHelper.exists("ar_init", new QFilter[] {qFilter, mFilter});
		DynamicObjectCollection coll = null;
		if (exists) {
			QFilter sFilter = new QFilter("isfinishinit", "=", Boolean.FALSE);
			sFilter.and(new QFilter("policytype.type", "=", "slave"));
			coll = QueryServiceHelper.query("ar_init", 
					"id, policytype, startperiod.id, startperiod.begindate, policyid", 
					new QFilter[] {qFilter, sFilter});
		}
		return coll;
	}
	
	/**
	 * Loads every ar_policy of the organization with only the policy type id and name populated.
	 */
	public static DynamicObject[] getPolicyType(Object orgId) {
		QFilter qFilter = new QFilter("org", "=", orgId);
		DynamicObject[] policyTypes = BusinessDataServiceHelper.load("ar_policy", 
				"policytype.id, policytype.name", new QFilter[] {qFilter});
		return policyTypes;
	}
	
	public static void buildBaseBaddebt(DynamicObject srcBill, DynamicObject destBill) {
		// Sets the new bill to saved status. srcBill must carry org, asstact and currency, because
		// their primary keys are read without null checks.
		destBill.set("org", srcBill.getDynamicObject("org").getPkValue());
		destBill.set("billstatus", BillStatusEnum.SAVE.getValue());
		destBill.set("sourcebillno", srcBill.getString("billno"));
		destBill.set("sourcebillid", srcBill.getPkValue());
		destBill.set("bizdate", srcBill.getDate("bizdate"));
		
		destBill.set("asstacttype", srcBill.getString("asstacttype"));
		destBill.set("asstact", srcBill.getDynamicObject("asstact").getPkValue());
		destBill.set("currency", srcBill.getDynamicObject("currency").getPkValue());
		destBill.set("receivableamt", srcBill.getBigDecimal("recamount"));
		
		// 单据类型
		String entityKey = srcBill.getDataEntityType().getName();
		destBill.set("sourcebilltype", entityKey);
		
		// 交易类型
		QFilter qFilter = new QFilter("entityobject", "=", entityKey);
		// When the source bill has a bill type, the lookup is narrowed to source types registered
		// for that bill type; otherwise any source type of the entity matches.
		if (!EmptyUtils.isEmpty(srcBill.getDynamicObject("billtype"))) { 
			Object billTypeId = srcBill.getDynamicObject("billtype").getPkValue();
			qFilter.and(new QFilter("billtype", "=", billTypeId.toString()));
		}
		
		Map<Object, DynamicObject> sourceTypeMap = BusinessDataServiceHelper.loadFromCache("ar_sourcetype", 
				"id, number", new QFilter[] {qFilter});
		// Only the first loaded source type is used; when none is found, sourcetype stays unset.
		if (sourceTypeMap != null && sourceTypeMap.size() > 0) {
			destBill.set("sourcetype", sourceTypeMap.values().toArray(new DynamicObject[0])[0]);
		}
		
		// 到期日
		Date recDate = null;
		// Finance receivables take the latest plan due date among their plan entries; other bills
		// use the header due date.
		if ("ar_finarbill".equals(entityKey)) { // 财务应收单
			DynamicObjectCollection planColl = srcBill.getDynamicObjectCollection("planentity");
			// Collections.max replaces its candidate only when this comparator returns 1, that is,
			// when a later entry's due date is strictly after the candidate's. An entry with a
			// null date never replaces the candidate, and a null-dated candidate is never
			// replaced. An empty planentity makes Collections.max throw NoSuchElementException.
			DynamicObject max = Collections.max(planColl, new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					int comparator = -1;
					if (!EmptyUtils.isEmpty(o1.getDate("planduedate")) 
							&& !EmptyUtils.isEmpty(o2.getDate("planduedate"))) {
						comparator = o1.getDate("planduedate").after(o2.getDate("planduedate")) ? 1 : 0;
					}
					return comparator;
				}
			});
			recDate = max.getDate("planduedate");
		}else { // 其他
			recDate = srcBill.getDate("duedate");
		}
		destBill.set("receivabledate", recDate);
		
	}
	
	public static List<InitEntryInfo> merge(
			List<InitEntryInfo> recAmtDetail,
			List<InitEntryInfo> advancesAmtDetail,
			List<InitEntryInfo> baddebtAmtDetail,
			List<InitEntryInfo> bizAmtDetail) {
		
		// The four lists are folded in a fixed order: receivable, advances, bad debt, business.
		// The pair of the first entry seen for a key is stored, and later entries with that key
		// add only the amount type of their own list into it. E.g. receivable 100 and 50 for key
		// K, then advances 30 for K, leaves one pair for K with receivable 150 and 30 added to its
		// advances.
		Map<MergeKey, InitAmtPair> mergeResult = new HashMap<>();
		for(InitEntryInfo info : recAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			// A key that first appears in a later list stores that entry's whole pair, with
			// whatever other amounts it already carries.
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetRecAmt(((InitAmtPair)info.getAmtPair()).getRecAmt());
			}
		}
		for(InitEntryInfo info : advancesAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetAdvancesAmt(((InitAmtPair)info.getAmtPair()).getAdvancesAmt());
			}
		}
		for(InitEntryInfo info : baddebtAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetBaddebtAmt(((InitAmtPair)info.getAmtPair()).getBaddebtAmt());
			}
		}
		for(InitEntryInfo info : bizAmtDetail) {
			MergeKey key = info.getMergeKey();
			InitAmtPair pair = mergeResult.get(key);
			if(pair == null) {
				mergeResult.put(key, (InitAmtPair)info.getAmtPair());
			}else {
				pair.addAndGetBizAmt(((InitAmtPair)info.getAmtPair()).getBizAmt());
			}
		}
		
		// A HashMap gives no iteration order, so the rebuilt entries are sorted below.
		List<InitEntryInfo> result = new ArrayList<>(mergeResult.size());
		Iterator<Map.Entry<MergeKey, InitAmtPair>> itr = mergeResult.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<MergeKey, InitAmtPair> entry = itr.next();
			MergeKey key = entry.getKey();
			InitAmtPair pair = entry.getValue();
			InitEntryInfo info = new InitEntryInfo(key, pair);
			result.add(info);
		}
		
		// Sorts ascending by the merge key's asst. The sort is stable, so entries with equal asst
		// keep the HashMap iteration order.
		Collections.sort(result, (o1, o2) -> {
			if(o1.getMergeKey().getAsst() > o2.getMergeKey().getAsst()) {
				return 1;
			}else if(o1.getMergeKey().getAsst() == o2.getMergeKey().getAsst()) {
				return 0;
			}else {
				return -1;
			}
		});
	
		return result;
	}

	/**
	 * 根据会计期间频率和所在期间获取下一个期间
	 */
	public static DynamicObject getNextPeriod(String frequency, Object periodPk) {
		DynamicObject nextPeriod = null;
		// periodPk must resolve to a period, because its year, number and type are read without
		// null checks; the type decides which calendar is searched.
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodPk, BD_PERIOD);
		int periodYear = currPeriod.getInt("periodyear");
		int periodNumber = currPeriod.getInt("periodnumber");
		
		// 过滤条件
		Object typePk = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter cFilter = new QFilter("periodtype", "=", typePk);
		cFilter.and("isadjustperiod", "=", Boolean.FALSE);
		
		if (FrequencyEnum.MONTH.getValue().equals(frequency)) {		// 自然月
			// Month steps the period number forward, rolling period 12 of year Y to period 1 of
			// year Y+1.
			if (periodNumber < 12) {
				periodNumber ++;
			}else { // 跨年
				periodYear ++;
				periodNumber = 1;
			}
			
			QFilter mFilter = new QFilter("periodyear", "=", periodYear);
			mFilter.and(new QFilter("periodnumber", "=", periodNumber));
			// 下个月
			nextPeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", 
					new QFilter[] {cFilter, mFilter});
		}else if (FrequencyEnum.SEASON.getValue().equals(frequency)) { // 季度
			int periodQuarter = currPeriod.getInt("periodquarter");
			// Season moves to the following quarter, rolling quarter 4 of year Y to quarter 1 of
			// year Y+1.
			if (periodQuarter < 4) {
				periodQuarter ++;
			}else { // 跨年
				periodYear ++;
				periodQuarter = 1;
			}
			QFilter qFilter = new QFilter("periodyear", "=", periodYear);
			qFilter.and(new QFilter("periodquarter", "=", periodQuarter));
			// 下一季度的最后一个月
			Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(BD_PERIOD, "id", 
					new QFilter[]{cFilter, qFilter}, "periodnumber desc");
			
			if (periodMap != null && periodMap.size() > 0) {
				nextPeriod = periodMap.values().toArray(new DynamicObject[0])[0];
			}
		}else if (FrequencyEnum.YEAR.getValue().equals(frequency)) { // 年度
			// Year targets period 12 of the current year, or of the next year when already at
			// period 12. E.g. period 5 of year Y gives period 12 of Y, and period 12 of Y gives
			// period 12 of Y+1.
			if (periodNumber < 12) {
				periodNumber = 12;
			}else { // 跨年
				periodYear ++;
				periodNumber = 12;
			}
			// 12月
			QFilter yFilter = new QFilter("periodyear", "=", periodYear);
			yFilter.and(new QFilter("periodnumber", "=", periodNumber));
			nextPeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, 
					"id", new QFilter[]{cFilter, yFilter});
		}
		
		// Stays null when frequency matches none of the three frequency values.
		return nextPeriod;
	}
	
	/**
	 * Finds the closing period of the range that contains periodPk: the period itself for month,
	 * the quarter's last period for season, and period 12 of the same year for year. An unknown
	 * frequency returns null.
	 */
	public static DynamicObject getCurrentPeriod(String frequency, Object periodPk) {
		DynamicObject thisPeriod = null;
		DynamicObject currPeriod = BusinessDataServiceHelper.loadSingleFromCache(periodPk, BD_PERIOD);
		int periodYear = currPeriod.getInt("periodyear");
		int periodNumber = currPeriod.getInt("periodnumber");
		
		// 过滤条件
		Object typePk = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter cFilter = new QFilter("periodtype", "=", typePk);
		cFilter.and("isadjustperiod", "=", Boolean.FALSE);
		
		if (FrequencyEnum.MONTH.getValue().equals(frequency)) {		// 自然月
			// Month returns the period loaded from periodPk as is, whereas the other branches load
			// with the id selector only.
			thisPeriod = currPeriod;
		}else if (FrequencyEnum.SEASON.getValue().equals(frequency)) { // 季度
			int periodQuarter = currPeriod.getInt("periodquarter");
			QFilter qFilter = new QFilter("periodyear", "=", periodYear);
			qFilter.and(new QFilter("periodquarter", "=", periodQuarter));
			// 本季度的最后一个月
			Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(BD_PERIOD, "id", 
					new QFilter[]{cFilter, qFilter}, "periodnumber desc");
			
			if (periodMap != null && periodMap.size() > 0) {
				thisPeriod = periodMap.values().toArray(new DynamicObject[0])[0];
			}
		}else if (FrequencyEnum.YEAR.getValue().equals(frequency)) { // 年度
			// Both branches set 12, so year frequency always targets period 12 of the current
			// year, including when the current period is already 12.
			if (periodNumber < 12) {
				periodNumber = 12;
			}else { // 已是12月
				periodNumber = 12;
			}
			// 12月
			QFilter yFilter = new QFilter("periodyear", "=", periodYear);
			yFilter.and(new QFilter("periodnumber", "=", periodNumber));
			thisPeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, 
					"id", new QFilter[]{cFilter, yFilter});
		}
		
		return thisPeriod;
	}
	
	/**
	 * 获取当前期间的上一个区间期间
	 */
	public static DynamicObject getPrePeriod(String frequency, DynamicObject currPeriod) {
		DynamicObject prePeriod = null;
		// Unlike the other two period lookups, currPeriod arrives already loaded and must carry
		// periodyear, periodnumber and periodtype, plus periodquarter for season.
		int periodYear = currPeriod.getInt("periodyear");
		int periodNumber = currPeriod.getInt("periodnumber");
		
		// 过滤条件
		Object typePk = currPeriod.getDynamicObject("periodtype").getPkValue();
		QFilter cFilter = new QFilter("periodtype", "=", typePk);
		cFilter.and("isadjustperiod", "=", Boolean.FALSE);
		
		if (FrequencyEnum.MONTH.getValue().equals(frequency)) {		// 自然月
			
			// Month steps back one period, rolling period 1 of year Y to period 12 of year Y-1.
			if (periodNumber > 1) {
				periodNumber --;
			}else { // 跨年
				periodNumber = 12;
				periodYear --;
			}
			
			QFilter mFilter = new QFilter("periodyear", "=", periodYear);
			mFilter.and(new QFilter("periodnumber", "=", periodNumber));
			// 上个月
			prePeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, "id", 
					new QFilter[] {cFilter, mFilter});
		}else if (FrequencyEnum.SEASON.getValue().equals(frequency)) { // 季度
			int periodQuarter = currPeriod.getInt("periodquarter");
			// Season takes the previous quarter, rolling quarter 1 of year Y to quarter 4 of year
			// Y-1, then picks its last period through the same descending sort as getNextPeriod.
			if (periodQuarter > 1) {
				periodQuarter --;
			}else { // 跨年
				periodYear --;
				periodQuarter = 4;
			}
			QFilter qFilter = new QFilter("periodyear", "=", periodYear);
			qFilter.and(new QFilter("periodquarter", "=", periodQuarter));
			// 上一季度的最后一个月
			Map<Object, DynamicObject> periodMap = BusinessDataServiceHelper.loadFromCache(BD_PERIOD, "id", 
					new QFilter[]{cFilter, qFilter}, "periodnumber desc");
			
			if (periodMap != null && periodMap.size() > 0) {
				prePeriod = periodMap.values().toArray(new DynamicObject[0])[0];
			}
		}else if (FrequencyEnum.YEAR.getValue().equals(frequency)) { // 年度
			// Year always goes to period 12 of the previous year, whatever the current number.
			// E.g. period 3 and period 12 of year Y both give period 12 of Y-1.
			periodNumber = 12;
			periodYear --;
			// 12月
			QFilter yFilter = new QFilter("periodyear", "=", periodYear);
			yFilter.and(new QFilter("periodnumber", "=", periodNumber));
			prePeriod = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, 
					"id", new QFilter[]{cFilter, yFilter});
		}
		
		return prePeriod;
	}

	public static Map<String, List<String>> getSourceTypeMap(List<Long> mulPks) {
		Map<Object, DynamicObject> objs = null;
		// With no pks given, every ar_sourcetype with status C and enable '1' is read; otherwise
		// exactly the given pks are loaded.
		if (mulPks == null || mulPks.isEmpty()) {
			QFilter qFilter = new QFilter("status", "=", "C");
			qFilter.and(new QFilter("enable", "=", '1'));
			objs = BusinessDataServiceHelper.loadFromCache("ar_sourcetype", 
					"entityobject, billtype", new QFilter[]{qFilter});
		}else {
			objs = BusinessDataServiceHelper.loadFromCache(mulPks.toArray(), 
					MetadataServiceHelper.getDataEntityType("ar_sourcetype"));
		}
		
		Map<String, List<String>> sourceMap = new HashMap<String, List<String>>(objs.size());
		for (Map.Entry<Object, DynamicObject> entrySet : objs.entrySet()) {
			DynamicObject obj = entrySet.getValue();
			// entityobject must be set on each loaded source type, because its number is read
			// without a null check.
			String entityKey = obj.getDynamicObject("entityobject").getString("number");
			// An entity whose source types carry no bill type still gets an entry, holding an
			// empty list. A bill type that appears on several source types is added once for each
			// of them.
			List<String> billTypes = sourceMap.get(entityKey);
			if (billTypes == null) {
				billTypes = new ArrayList<String>();
			}
			
			if (!ObjectUtils.isEmpty(obj.getString("billtype"))) { // 根据单据类型精确查询
				billTypes.add(obj.getString("billtype"));
			}
			sourceMap.put(entityKey, billTypes);
		}
		
		return sourceMap;
	}

	/**
	 * Walks entries in order and skips rows whose e_unlockamt is not positive. A row gets its full
	 * unlock amount while that is below the remainder; the first row whose unlock amount reaches
	 * the remainder takes all of it, and the loop stops. Rows are changed in place, none are
	 * removed, and the touched rows are returned. E.g. disposing 150 over unlock amounts 100, 0,
	 * 80 gives 100 to the first row, skips the second and gives 50 to the third.
	 */
	@Deprecated
	public static List<DynamicObject> decomposeAmt(BigDecimal disposeAmt, BigDecimal exRate,
			String quotation, DynamicObjectCollection entries, boolean isPeriod, int precision) {
		List<DynamicObject> detailList = new ArrayList<DynamicObject>();
		BigDecimal decompAmt = disposeAmt;
		BigDecimal applyAmt;
		for (DynamicObject detail : entries) {
			applyAmt = detail.getBigDecimal("e_unlockamt");
			// 跳过非本次核销
			if (applyAmt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			// 本次分摊部分核销
			if (applyAmt.compareTo(decompAmt) < 0) {
				// 本次核销金额 小于 单据分录待核销金额
				if (applyAmt.compareTo(decompAmt) < 0) { 
					detail.set("e_baddebtamt", applyAmt);
					// Quotation "0" multiplies the foreign amount by the rate; any other value
					// divides by it. Both round half up to precision, e.g. 100 at rate 7.1 gives
					// 710.00 or 14.08 at precision 2.
					if (quotation.equals("0")) {
						detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
								.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
					}else {
						detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
								.divide(exRate, precision, RoundingMode.HALF_UP));
					}
					// When isPeriod is false, the unlock amount is narrowed to the bad-debt amount
					// and the locked amount is cleared; the unsettled amount is set in either
					// case.
					if (!isPeriod) {
						//  重置全过程未结算金额
						detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));
						detail.set("e_lockedamt", BigDecimal.ZERO);
					}
					detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));
					decompAmt = decompAmt.subtract(applyAmt);
					
					detailList.add(detail);
				}
			}else { // 本次核销部分分录
				detail.set("e_baddebtamt", decompAmt);
				if (quotation.equals("0")) {
					detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
							.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
				}else {
					detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
							.divide(exRate, precision, RoundingMode.HALF_UP));
				}
				if (!isPeriod) {
					// 重置全过程未结算金额
					detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));
					detail.set("e_lockedamt", BigDecimal.ZERO);
				}
				detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));
				detailList.add(detail);
				break;
			}
		}
		return detailList;
	}

	/**
	 * Allocates like decomposeAmt but keeps walking after the amount is used up, removing each row
	 * that receives nothing, so entries ends up holding only the allocated rows. E.g. disposing
	 * 150 over unlock amounts 100, 0, 80, 40 gives row 1 100, removes row 2, gives row 3 50, and
	 * removes row 4 because nothing is left.
	 */
	public static void resolveDetailEntry(BigDecimal disposeAmt, BigDecimal exRate,
			String quotation, DynamicObjectCollection entries, boolean isPeriod, int precision) {
		Iterator<DynamicObject> detailItr = entries.iterator();
		DynamicObject detail;
		BigDecimal applyAmt;
		BigDecimal detailDisposeAmt = disposeAmt;
		
		while(detailItr.hasNext()) {
			detail = detailItr.next();
			applyAmt = detail.getBigDecimal("e_unlockamt");
			// 为0（满足额度）或未结算全部用于核销，(跳过)删除本次非核销分录
			if (applyAmt.compareTo(BigDecimal.ZERO) <=0 
					|| (detailDisposeAmt.compareTo(BigDecimal.ZERO) == 0)) {
				// The iterator's remove is used so that rows can be dropped from the collection
				// while it is being walked.
				detailItr.remove();
				continue;
			}
			
			// 核销金额 全额核销本次核销部分
			if (applyAmt.compareTo(detailDisposeAmt) >= 0) {
				detail.set("e_baddebtamt", detailDisposeAmt);
				if (quotation.equals("0")) {
					detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
							.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
				}else {
					detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
							.divide(exRate, precision, RoundingMode.HALF_UP));
				}
				if (!isPeriod) {
					// 重置全过程未结算金额
					detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));
					detail.set("e_lockedamt", BigDecimal.ZERO);
				}
				detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));
				// 拆分完成
				detailDisposeAmt = BigDecimal.ZERO;
			}else if (applyAmt.compareTo(detailDisposeAmt) < 0) { // 本次核销未结算分录
				// A row smaller than the remainder is taken whole, and the remainder shrinks by
				// its unlock amount.
				detail.set("e_baddebtamt", applyAmt);
				if (quotation.equals("0")) {
					detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
							.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
				}else {
					detail.set("e_baddebtlocamt", detail.getBigDecimal("e_baddebtamt")
							.divide(exRate, precision, RoundingMode.HALF_UP));
				}
				if (!isPeriod) {
					// 重置全过程未结算金额
					detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));
					detail.set("e_lockedamt", BigDecimal.ZERO);
				}
				detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));
				detailDisposeAmt = detailDisposeAmt.subtract(applyAmt);
			}
		}
	}
	
	/**
	 * Allocates over plan entries with the same order and removal rules as resolveDetailEntry,
	 * using the p_ fields. Unlike resolveDetailEntry, p_unlockamt and p_lockedamt are reset on
	 * every allocated row, whatever isPeriod is.
	 */
	public static void resolvePlanEntry(BigDecimal disposeAmt, BigDecimal exRate,
			String quotation, DynamicObjectCollection entries, boolean isPeriod, int precision) {
		Iterator<DynamicObject> iterator = entries.iterator();
		DynamicObject entry;
		BigDecimal applyAmt;
		BigDecimal decompAmt = disposeAmt;
		
		while(iterator.hasNext()) {
			entry = iterator.next();
			applyAmt = entry.getBigDecimal("p_unlockamt");
			
			// 计划解锁金额大于0且仍有待分配金额
			if (applyAmt.compareTo(BigDecimal.ZERO) > 0 && decompAmt.compareTo(BigDecimal.ZERO) != 0) { 
				// 本次核销金额 全额核销本次分录
				if (applyAmt.compareTo(decompAmt) >= 0) {
					entry.set("p_baddebtamt", decompAmt);
					if (quotation.equals("0")) {
						entry.set("p_baddebtlocamt", entry.getBigDecimal("p_baddebtamt")
								.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
					}else {
						entry.set("p_baddebtlocamt", entry.getBigDecimal("p_baddebtamt")
								.divide(exRate, precision, RoundingMode.HALF_UP));
					}
					entry.set("p_unlockamt", entry.getBigDecimal("p_baddebtamt"));
					entry.set("p_lockedamt", BigDecimal.ZERO);
					entry.set("p_unsettleamt", entry.getBigDecimal("p_baddebtamt"));
					decompAmt = BigDecimal.ZERO;
				}else if (applyAmt.compareTo(decompAmt) < 0) { // 本次核销部分分录
					entry.set("p_baddebtamt", applyAmt);
					if (quotation.equals("0")) {
						entry.set("p_baddebtlocamt", entry.getBigDecimal("p_baddebtamt")
								.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
					}else {
						entry.set("p_baddebtlocamt", entry.getBigDecimal("p_baddebtamt")
								.divide(exRate, precision, RoundingMode.HALF_UP));
					}
					entry.set("p_unlockamt", entry.getBigDecimal("p_baddebtamt"));
					entry.set("p_lockedamt", BigDecimal.ZERO);
					entry.set("p_unsettleamt", entry.getBigDecimal("p_baddebtamt"));
					decompAmt = decompAmt.subtract(applyAmt);
				}
			}else { // 删除本次不处理的计划分录
				iterator.remove();
			}
		}
	}

	@Deprecated
	public static List<DynamicObject> decomposeAmt2Plan(BigDecimal disposeAmt,
			BigDecimal exRate, String quotation, DynamicObjectCollection planEntries,
			boolean isPeriod, int precision) {
		List<DynamicObject> planList = new ArrayList<DynamicObject>();
		BigDecimal decompAmt = disposeAmt;
		BigDecimal applyAmt;
		for (DynamicObject detail : planEntries) {
			applyAmt = detail.getBigDecimal("p_unlockamt");
			// 跳过非本次核销
			if (applyAmt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}
			
			// 本次分摊部分核销
			if (applyAmt.compareTo(decompAmt) < 0) {
				// 本次核销金额 小于 单据分录待核销金额
				if (applyAmt.compareTo(decompAmt) < 0) { 
					detail.set("p_baddebtamt", applyAmt);
					if (quotation.equals("0")) {
						detail.set("p_baddebtlocamt", detail.getBigDecimal("p_baddebtamt")
								.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
					}else {
						detail.set("p_baddebtlocamt", detail.getBigDecimal("p_baddebtamt")
								.divide(exRate, precision, RoundingMode.HALF_UP));
					}
					if (!isPeriod) {
						//  重置全过程未结算金额
						detail.set("p_unlockamt", detail.getBigDecimal("p_baddebtamt"));
						detail.set("p_lockedamt", BigDecimal.ZERO);
					}
					detail.set("p_unsettleamt", detail.getBigDecimal("p_baddebtamt"));
					decompAmt = decompAmt.subtract(applyAmt);
					
					planList.add(detail);
				}
			}else { // 本次核销部分分录
				detail.set("p_baddebtamt", decompAmt);
				if (quotation.equals("0")) {
					detail.set("p_baddebtlocamt", detail.getBigDecimal("p_baddebtamt")
							.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
				}else {
					detail.set("p_baddebtlocamt", detail.getBigDecimal("p_baddebtamt")
							.divide(exRate, precision, RoundingMode.HALF_UP));
				}
				if (!isPeriod) {
					// 重置全过程未结算金额
					detail.set("p_unlockamt", detail.getBigDecimal("p_baddebtamt"));
					detail.set("p_lockedamt", BigDecimal.ZERO);
				}
				detail.set("p_unsettleamt", detail.getBigDecimal("p_baddebtamt"));
				planList.add(detail);
				break;
			}
		}
		return planList;
	}

	public static String getRangeValue(String rangeKey) {
		// Turns a range key such as m3 or q2 into its localized label. A key that is not in the
		// map, such as m13, is returned unchanged.
		String value = null;
		if (rangeValueMap == null) {
			rangeValueMap = getRangeMap();
		}
		
		if (!rangeValueMap.containsKey(rangeKey)) { // 不存在的期间范围
			value = rangeKey;
		}else {
			value = rangeValueMap.get(rangeKey);
		}
		return value;
	}
	
	//期间范围: 所有区间、1-12月、第n季度
	private static Map<String, String> getRangeMap() {
		// The LinkedHashMap keeps insertion order of its 17 entries: whole first, then m1 to m12,
		// then q1 to q4.
		Map<String, String> rangeValueMap = new LinkedHashMap<String, String>(20);
		rangeValueMap.put("whole", ResManager.loadKDString("所有区间", "BaddebtHelper_0", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m1", ResManager.loadKDString("1 月", "BaddebtHelper_1", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m2", ResManager.loadKDString("2 月", "BaddebtHelper_2", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m3", ResManager.loadKDString("3 月", "BaddebtHelper_3", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m4", ResManager.loadKDString("4 月", "BaddebtHelper_4", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m5", ResManager.loadKDString("5 月", "BaddebtHelper_5", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m6", ResManager.loadKDString("6 月", "BaddebtHelper_6", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m7", ResManager.loadKDString("7 月", "BaddebtHelper_7", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m8", ResManager.loadKDString("8 月", "BaddebtHelper_8", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m9", ResManager.loadKDString("9 月", "BaddebtHelper_9", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m10", ResManager.loadKDString("10 月", "BaddebtHelper_10", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m11", ResManager.loadKDString("11 月", "BaddebtHelper_11", "fi-ar-business", new Object[0]));
		rangeValueMap.put("m12", ResManager.loadKDString("12 月", "BaddebtHelper_12", "fi-ar-business", new Object[0]));
		rangeValueMap.put("q1", ResManager.loadKDString("1 季度", "BaddebtHelper_13", "fi-ar-business", new Object[0]));
		rangeValueMap.put("q2", ResManager.loadKDString("2 季度", "BaddebtHelper_14", "fi-ar-business", new Object[0]));
		rangeValueMap.put("q3", ResManager.loadKDString("3 季度", "BaddebtHelper_15", "fi-ar-business", new Object[0]));
		rangeValueMap.put("q4", ResManager.loadKDString("4 季度", "BaddebtHelper_16", "fi-ar-business", new Object[0]));
		return rangeValueMap;
	}

	public static void disposeReserveBill(List<Long> busPks) {
		/**步骤1：更新未开票金额  = SUM(业务单[e_recamount && e_invoicedamt].e_uninvoicedamt) ==> 未结算金额*/
		QFilter qf = new QFilter("id", "in", busPks.toArray());
		qf.and(new QFilter("isperiod", "=", Boolean.TRUE));
		DynamicObject[] busBills = BusinessDataServiceHelper.load("ar_busbill", "id, entry.e_recamount, "
				+ "entry.e_invoicedamt, entry.e_uninvoicedamt", new QFilter[] {qf});
		
		/**步骤2：更新坏账准备*/
		// 拿到初始化金额
		QFilter qFilter = new QFilter("sourcebillid", "in", busPks.toArray());
		DynamicObject[] initReserves = BusinessDataServiceHelper.load("ar_baddebtreservebill", 
				"id, exchangerate, sourcebillid, unsettleamt, unsettlelocalamt, baddebtreserveamt, referencerate", 
				new QFilter[] {qFilter});
		BigDecimal unSettleLocAmt, unSettleAmt, exchangeRate, recamount, invoicedamt, actUnInvoicedAmt;
		long sourcebillid;
		int precision;
		
		for(DynamicObject initReserve : initReserves) {
			exchangeRate = initReserve.getBigDecimal("exchangerate");
			// The exchange rate's scale also serves as the rounding precision of the reference
			// rate, e.g. a rate of 7.1000 gives 4 decimals.
			precision = exchangeRate.scale();
			sourcebillid = initReserve.getLong("sourcebillid");
			// Every loaded business bill is scanned for each reserve bill, matching the bill's pk
			// against sourcebillid.
			for(DynamicObject busBill : busBills) {
				if (busBill.getPkValue().equals(sourcebillid)) {
					// 开票 >= 单据金额的分录不计算坏账，未结算金额应该为0
					actUnInvoicedAmt = BigDecimal.ZERO; // 业务单未结算金额
					for (DynamicObject entry : busBill.getDynamicObjectCollection("entry")) {
						recamount = entry.getBigDecimal("e_recamount");
						invoicedamt = entry.getBigDecimal("e_invoicedamt");
						
						// Only entries whose receivable amount exceeds the invoiced amount in
						// absolute value add their e_uninvoicedamt. E.g. receivable 100 with 40
						// invoiced counts, while receivable 100 with 100 or -120 invoiced adds
						// nothing.
						if (recamount.abs().compareTo(invoicedamt.abs()) > 0) {
							actUnInvoicedAmt = actUnInvoicedAmt
									.add(entry.getBigDecimal("e_uninvoicedamt"));
						}
					}
					
					unSettleAmt = actUnInvoicedAmt;
					initReserve.set("unsettleamt", unSettleAmt);
					
					// The local amount is not rounded here, so it keeps the scale of the amount
					// times the rate.
					unSettleLocAmt = unSettleAmt.multiply(exchangeRate);
					initReserve.set("unsettlelocalamt", unSettleLocAmt);
					
					// reference rate = reserve / local unsettled × 100, divided at precision + 2
					// decimals and then rounded to precision. E.g. reserve 50, local 400 and
					// precision 2 give 0.1250 × 100 = 12.50. A zero local amount sets 0, so no
					// division by zero occurs.
					if (unSettleLocAmt.compareTo(BigDecimal.ZERO) != 0) {
						initReserve.set("referencerate", initReserve.getBigDecimal("baddebtreserveamt")
								.divide(initReserve.getBigDecimal("unsettlelocalamt"), 2 + precision, RoundingMode.HALF_UP)
								.multiply(new BigDecimal("100")).setScale(precision, RoundingMode.HALF_UP));
					}else {
						initReserve.set("referencerate", BigDecimal.ZERO);
					}
				}
			}
		}
		
		// The save is skipped when no reserve bill has one of the given pks as its source.
		if (!ObjectUtils.isEmpty(initReserves)) {
			SaveServiceHelper.save(initReserves);
		}
	}
	


}
