/*
 * Sums one amount per counterparty type, counterparty and currency for an org, using a query a
 * subclass defines through its entity, amount field, filter and the slot each amount is added to.
 * Rows are grouped in a map keyed by MergeKey, and each group becomes one InitEntryInfo in the
 * order the key first appeared.
 */
package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.arapcommon.init.IInitAsstactDetail;
import kd.fi.arapcommon.init.info.InitEntryInfo;
import kd.fi.arapcommon.init.info.MergeKey;

/**
 * Sums one amount of an org's bills per counterparty type, counterparty and currency, and puts each
 * sum into the slot of its kind of InitAmtPair.
 */
public abstract class AbstractInitAsstactDetail implements IInitAsstactDetail {
	/**
	 * The org whose bills every subclass filter restricts to.
	 */
	protected final long orgId;

	protected AbstractInitAsstactDetail(long orgId) {
		this.orgId = orgId;
	}

	protected abstract String getEntity();

	protected abstract String getAmountField();

	protected abstract QFilter getFilter();

	protected abstract void addAmount(InitAmtPair pair, BigDecimal amount);

	@Override
	public List<InitEntryInfo> getAsstDetail() {
		Map<MergeKey, InitAmtPair> pairs = new LinkedHashMap<>();
		// The alias lets the loop read the amount as "amount" whatever field path the subclass
		// names.
		String selector = "asstacttype, asstact, currency, " + getAmountField() + " amount";
		// try-with-resources closes the DataSet even when a row throws.
		try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), getEntity(), selector,
				new QFilter[] {getFilter()}, null)) {
			for (Row row : rows) {
				MergeKey key = new MergeKey(row.getString("asstacttype"), row.getLong("asstact"), row.getLong("currency"));
				// Rows with an equal key all add into the same pair, so two bills of one customer
				// and currency give a single entry.
				addAmount(pairs.computeIfAbsent(key, k -> new InitAmtPair()), row.getBigDecimal("amount"));
			}
		}
		List<InitEntryInfo> result = new ArrayList<>(pairs.size());
		for (Map.Entry<MergeKey, InitAmtPair> entry : pairs.entrySet()) {
			result.add(new InitEntryInfo(entry.getKey(), entry.getValue()));
		}
		return result;
	}
}
