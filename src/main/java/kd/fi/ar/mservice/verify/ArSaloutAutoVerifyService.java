package kd.fi.ar.mservice.verify;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.service.IAutoVerifyService;

/**
 * Automatic verification between revenue-confirmation bills and sales-out bills.
 */
public class ArSaloutAutoVerifyService implements IAutoVerifyService {

    /**
     * Undoes the verify records in which the given bills take part, as main bill or as entry bill.
     */
    @Override
    public void unAutoVerify(Object[] billIds, boolean flag) {
        QFilter filter = new QFilter("billid", QCP.in, billIds).or(new QFilter("entry.e_billid", QCP.in, billIds));
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_verifyrecord", "id,billid,verifyrelation", new QFilter[] {filter});
        Map<String, List<DynamicObject>> byRelation = VerifyServiceHelper.classfyByRelation(records);
        for (Map.Entry<String, List<DynamicObject>> entry : byRelation.entrySet()) {
            VerifyServiceFactory.getService(entry.getKey()).unVerify(entry.getValue().toArray(new DynamicObject[0]));
        }
    }
}
