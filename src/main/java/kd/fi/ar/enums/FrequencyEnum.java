package kd.fi.ar.enums;

/** Accrual frequencies of a bad-debt accrual scheme. */
public enum FrequencyEnum {
	MONTH("month"), SEASON("season"), YEAR("year");

	private final String value;

	FrequencyEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
