package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.fi.ar.business.baddebt.info.InitAmtPair;

/** Opening bad-debt reserves of an org, from its reserve bills. */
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
		return new QFilter("org", "=", orgId);
	}

	@Override
	protected void addAmount(InitAmtPair pair, BigDecimal amount) {
		pair.addAndGetBaddebtAmt(amount);
	}
}
