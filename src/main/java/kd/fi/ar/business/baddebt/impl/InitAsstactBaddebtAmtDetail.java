/*
 * Reads the org's ar_baddebtreservebill records that point at one of the org's ar_init records and
 * adds each reserve amount to the baddebt slot of its counterparty's pair.
 */
package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;

/** Opening bad-debt reserves of an org: its reserve bills whose initbaddebtid is the org's ar_init record. */
public class InitAsstactBaddebtAmtDetail extends AbstractInitAsstactDetail {

	public InitAsstactBaddebtAmtDetail(long orgId) {
		super(orgId);
	}

	@Override
	protected String getEntity() {
		return "ar_baddebtreservebill";
	}

	@Override
	protected String getAmountField() {
		return "baddebtreserveamt";
	}

	@Override
	protected QFilter getFilter() {
		QFilter initFilter = new QFilter("org", "=", orgId);
		// Reserve bills whose initbaddebtid is not among the ar_init keys of this org are left
		// out, even when they belong to the same org.
		return new QFilter("org", "=", orgId).and(new QFilter("initbaddebtid", "in",
				QueryServiceHelper.queryPrimaryKeys("ar_init", new QFilter[] {initFilter}, null, -1)));
	}

	@Override
	protected void addAmount(InitAmtPair pair, BigDecimal amount) {
		pair.addAndGetBaddebtAmt(amount);
	}
}
