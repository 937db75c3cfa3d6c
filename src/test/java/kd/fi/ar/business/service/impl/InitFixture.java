/*
 * Builds, in a freshly cleared EntityStore, one org's setup before initialisation ends. This
 * covers a monthly period type with all twelve 2026 periods, an audited ar_policy of the given
 * bad-debt kind, and an unfinished ar_init that starts in January. The init tests create one
 * fixture per test, add bills through bill, and pass the record from loadInit to the close or
 * reverse service.
 */
package kd.fi.ar.business.service.impl;

import static kd.fi.ar.TestRecords.date;
import static kd.fi.ar.TestRecords.save;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.EntityStore;

/** Records an org's users would have entered before initialisation ends, saved as the host does. */
class InitFixture {
    /**
     * InitCloseImplTest expects this id as the auditor of the bills it audits.
     */
    static final long USER = 7L;
    final DynamicObject org;
    final DynamicObject periodType;
    final DynamicObject jan;
    final DynamicObject feb;
    final DynamicObject policyType;
    final DynamicObject policy;
    final DynamicObject init;

    /**
     * The store is cleared here, so the fixture must be built before anything else a test saves.
     */
    InitFixture(String baddebtPolicy) {
        EntityStore.clear();
        RequestContext.get().setCurrUserId(USER);
        org = save("bos_org", "number", "O1", "name", "Org one");
        periodType = save("bd_period_type", "number", "M");
        jan = period(1);
        feb = period(2);
        // March to December have no fields here but must exist, because a seasonal result looks up
        // period 3.
        for (int month = 3; month <= 12; month++) {
            period(month);
        }
        policyType = save("ar_policytype", "number", "P1", "type", "master");
        policy = save("ar_policy", "org", org, "baddebtpolicy", baddebtPolicy, "status", "C");
        init = save("ar_init", "org", org, "policytype", policyType, "periodtype", periodType, "startperiod", jan,
                "startdate", date(2026, 1, 1), "policyid", policy.getPkValue(), "isfinishinit", false);
    }

    private DynamicObject period(int month) {
        // periodquarter is (month+2)/3 in integer division, for example 1→1, 3→1, 4→2 and 12→4.
        return save("bd_period", "periodtype", periodType, "periodyear", 2026, "periodnumber", month,
                "periodquarter", (month + 2) / 3, "isadjustperiod", false);
    }

    /** The init record as the host loads it for an operation: the fields the service selects. */
    DynamicObject loadInit(Iterable<String> selector) {
        // The selector fields are joined with commas into a single field list for the load.
        return BusinessDataServiceHelper.loadSingleFromCache(init.getPkValue(), "ar_init", String.join(",", selector));
    }

    /**
     * Saves the given fields first, then sets org and billstatus and saves again. Those two values
     * override any passed in fieldsAndValues, so every bill belongs to the fixture's org.
     */
    DynamicObject bill(String entity, String status, Object... fieldsAndValues) {
        DynamicObject bill = save(entity, fieldsAndValues);
        bill.set("org", org);
        bill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }



}
