/*
 * Bill statuses mapped to the one-letter codes stored in billstatus fields.
 */
package kd.fi.ar.enums;

/** Bill statuses: saved, submitted, audited. */
public enum BillStatusEnum {
	/**
	 * For example, SUBMIT.getValue() gives "B", the status InitExample saves on its opening bills.
	 */
	SAVE("A"), SUBMIT("B"), AUDIT("C");

	private final String value;

	BillStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
