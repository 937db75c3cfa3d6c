// Platform stand-in: one end of a link row: entity, bill id and entry id.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final String entity;
    private final Long billId;
    private final Long entryId;

    public BFRowId(String entity, Long billId, Long entryId) {
        this.entity = entity;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getMainTableName() {
        return entity;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
