package kd.fi.ar.business.baddebt.impl;

import java.math.BigDecimal;

import kd.bos.orm.query.QFilter;
import kd.fi.ar.business.baddebt.info.InitAmtPair;

/**
 * Opening receivable amounts of an org: its opening bills of the given entity (ar_finarbill or
 * ar_busbill). ar_busbill amounts are business receivables, any other entity's are receivables.
 */
public class InitAsstactRecAmtDetail extends AbstractInitAsstactDetail {
	private final String entity;

	public InitAsstactRecAmtDetail(String entity, long orgId) {
		super(orgId);
		this.entity = entity;
	}

	@Override
	protected String getEntity() {
		return entity;
	}

	@Override
	protected String getAmountField() {
		return "recamount";
	}

	@Override
	protected QFilter getFilter() {
		return new QFilter("org", "=", orgId).and(new QFilter("isperiod", "=", Boolean.TRUE));
	}

	@Override
	protected void addAmount(InitAmtPair pair, BigDecimal amount) {
		if ("ar_busbill".equals(entity)) {
			pair.addAndGetBizAmt(amount);
		} else {
			pair.addAndGetRecAmt(amount);
		}
	}
}
