// AR/AP library replacement: one opening entry, its key and the amounts the caller keeps for it.
package kd.fi.arapcommon.init.info;

public class InitEntryInfo {
    private final MergeKey mergeKey;
    private final Object amtPair;

    public InitEntryInfo(MergeKey mergeKey, Object amtPair) {
        this.mergeKey = mergeKey;
        this.amtPair = amtPair;
    }

    public MergeKey getMergeKey() {
        return mergeKey;
    }

    public Object getAmtPair() {
        return amtPair;
    }
}
