package kd.fi.ar.business.baddebt.info;

import java.math.BigDecimal;

/**
 * Opening amounts of one counterparty and currency: receivables, advances, bad-debt reserve and
 * business receivables. Each addAndGet adds in place and returns the new amount.
 */
public class InitAmtPair {
	private BigDecimal recAmt = BigDecimal.ZERO;
	private BigDecimal advancesAmt = BigDecimal.ZERO;
	private BigDecimal baddebtAmt = BigDecimal.ZERO;
	private BigDecimal bizAmt = BigDecimal.ZERO;

	public BigDecimal getRecAmt() {
		return recAmt;
	}

	public BigDecimal getAdvancesAmt() {
		return advancesAmt;
	}

	public BigDecimal getBaddebtAmt() {
		return baddebtAmt;
	}

	public BigDecimal getBizAmt() {
		return bizAmt;
	}

	public BigDecimal addAndGetRecAmt(BigDecimal amt) {
		recAmt = recAmt.add(amt);
		return recAmt;
	}

	public BigDecimal addAndGetAdvancesAmt(BigDecimal amt) {
		advancesAmt = advancesAmt.add(amt);
		return advancesAmt;
	}

	public BigDecimal addAndGetBaddebtAmt(BigDecimal amt) {
		baddebtAmt = baddebtAmt.add(amt);
		return baddebtAmt;
	}

	public BigDecimal addAndGetBizAmt(BigDecimal amt) {
		bizAmt = bizAmt.add(amt);
		return bizAmt;
	}

	@Override
	public String toString() {
		return "rec=" + recAmt + ", advances=" + advancesAmt + ", baddebt=" + baddebtAmt + ", biz=" + bizAmt;
	}
}
