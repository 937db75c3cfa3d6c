/*
 * Reads the org's ar_receivedbill entries and adds each unsettled amount to the advances slot of
 * its counterparty's pair.
 */
package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.fi.ar.business.baddebt.info.InitAmtPair;

/** Opening advances of an org: the unsettled amounts of its receipts. */
public class InitAsstactAdvancesAmtDetail extends AbstractInitAsstactDetail {

	public InitAsstactAdvancesAmtDetail(long orgId) {
		super(orgId);
	}

	@Override
	protected String getEntity() {
		return "ar_receivedbill";
	}

	@Override
	protected String getAmountField() {
		// An entry-level field, so the query returns one row per receipt entry and each entry's
		// amount is summed separately.
		return "entry.e_unsettledamt";
	}

	@Override
	protected QFilter getFilter() {
		return new QFilter("org", "=", orgId);
	}

	@Override
	protected void addAmount(InitAmtPair pair, BigDecimal amount) {
		pair.addAndGetAdvancesAmt(amount);
	}
}
