// AR/AP library replacement: writes bill-level links between two entities into the store's link rows.
package kd.fi.arapcommon.helper;

import java.util.List;

import kd.bos.stub.Links;

public class BillRelationBuilder {
    private final String srcEntity;
    private final String tgtEntity;

    public BillRelationBuilder(String srcEntity, String tgtEntity) {
        this.srcEntity = srcEntity;
        this.tgtEntity = tgtEntity;
    }

    public void saveRelation(Long srcBillId, List<Long> tgtBillIds) {
        for (Long tgt : tgtBillIds) {
            Links.add(srcEntity, srcBillId, null, tgtEntity, tgt, null);
        }
    }

    public void saveRelation(List<Long> srcBillIds, Long tgtBillId) {
        for (Long src : srcBillIds) {
            Links.add(srcEntity, src, null, tgtEntity, tgtBillId, null);
        }
    }
}
