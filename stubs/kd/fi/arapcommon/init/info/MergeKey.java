// AR/AP library replacement: the counterparty type, counterparty and currency an opening amount is kept under.
package kd.fi.arapcommon.init.info;

import java.util.Objects;

public class MergeKey {
    private final String asstactType;
    private final long asst;
    private final long currency;

    public MergeKey(String asstactType, long asst, long currency) {
        this.asstactType = asstactType;
        this.asst = asst;
        this.currency = currency;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public long getAsst() {
        return asst;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MergeKey)) {
            return false;
        }
        MergeKey other = (MergeKey) o;
        return asst == other.asst && currency == other.currency && Objects.equals(asstactType, other.asstactType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(asstactType, asst, currency);
    }
}
