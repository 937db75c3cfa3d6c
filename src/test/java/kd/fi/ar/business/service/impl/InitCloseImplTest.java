/*
 * Tests InitCloseImpl, which ends an org's initialisation, using InitFixture records and the same
 * load, validate, process sequence as the reversal tests. The checks cover which opening bills
 * become audited C, with auditor and book date, how ar_init moves to its start period, and when a
 * first bad-debt result is created and for which period. The batch size is set through a static
 * helper method, so a test that shrinks it must restore it afterwards.
 */
package kd.fi.ar.business.service.impl;

import static kd.fi.ar.TestRecords.date;
import static kd.fi.ar.TestRecords.reload;
import static kd.fi.ar.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.init.InitServiceHelper;

public class InitCloseImplTest {

    /**
     * Loads ar_init with only the selector fields, then validates before processing.
     */
    static void finish(InitFixture f) {
        InitCloseImpl service = new InitCloseImpl();
        DynamicObject init = f.loadInit(service.getSelector());
        service.validate(init);
        service.process(init);
    }

    /**
     * setInitBatchHandleCount is static, so a shrunken batch size would outlast the test; after
     * every test it is put back to 1000.
     */
    @AfterEach
    void resetBatch() {
        InitServiceHelper.setInitBatchHandleCount(1000);
    }

    /**
     * The opening receivable has a bizdate but no bookdate, so its bookdate is filled from the
     * bizdate, 2025-12-03. Under allowance, one first result with status A is created for January
     * and the org's policy.
     */
    @Test
    void finishingAuditsOpeningBillsAndStartsThePeriod() {
        InitFixture f = new InitFixture("allowance");
        DynamicObject fin = f.bill("ar_finarbill", "B", "isperiod", true, "bizdate", date(2025, 12, 3));

        finish(f);

        DynamicObject audited = reload(fin);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(InitFixture.USER, audited.getLong("auditor"));
        assertEquals(date(2025, 12, 3), audited.getDate("bookdate"));
        DynamicObject init = reload(f.init);
        assertTrue(init.getBoolean("isfinishinit"));
        assertEquals(f.jan.getPkValue(), init.getLong("curperiod"));
        assertEquals(date(2026, 1, 1), init.getDate("currentdate"));
        DynamicObject[] results = BusinessDataServiceHelper.load("ar_baddebtresult", "isfirst, billstatus, period, policyid, org", null);
        assertEquals(1, results.length);
        assertEquals("A", results[0].getString("billstatus"));
        assertTrue(results[0].getBoolean("isfirst"));
        assertEquals(f.jan.getPkValue(), results[0].getLong("period"));
        assertEquals(f.policy.getPkValue(), results[0].getLong("policyid"));
    }

    /**
     * Audited: the three opening receivables, the submitted opening business bill, the receipt
     * despite isperiod false, the loss bill, and the reserve bill tied to this org's ar_init. Left
     * alone: the non-opening receivable, the draft, the reserve bill tied to another init id, and
     * O2's bill. An existing bookdate (11-30) is kept over the bizdate, the receipt gets no
     * bookdate, and directWriteoff creates no result.
     */
    @Test
    void onlyTheSubmittedOpeningBillsOfTheOrgAreAuditedInBatches() {
        InitFixture f = new InitFixture("directWriteoff");
        // A batch size of 2 is smaller than the three opening receivables, so they cannot be
        // handled in a single batch.
        InitServiceHelper.setInitBatchHandleCount(2);
        DynamicObject[] fins = {f.bill("ar_finarbill", "B", "isperiod", true, "bookdate", date(2025, 11, 30), "bizdate", date(2025, 11, 1)),
            f.bill("ar_finarbill", "B", "isperiod", true), f.bill("ar_finarbill", "B", "isperiod", true)};
        DynamicObject business = f.bill("ar_finarbill", "B", "isperiod", false);
        DynamicObject draft = f.bill("ar_busbill", "A", "isperiod", true);
        DynamicObject bus = f.bill("ar_busbill", "B", "isperiod", true);
        DynamicObject received = f.bill("ar_receivedbill", "B", "isperiod", false, "bizdate", date(2025, 12, 1));
        DynamicObject loss = f.bill("ar_baddebtlossbill", "B", "isperiod", true);
        DynamicObject reserve = f.bill("ar_baddebtreservebill", "B", "initbaddebtid", f.init.getPkValue());
        DynamicObject otherReserve = f.bill("ar_baddebtreservebill", "B", "initbaddebtid", 1L);
        DynamicObject otherOrg = save("ar_finarbill", "org", save("bos_org", "number", "O2"), "billstatus", "B", "isperiod", true);

        finish(f);

        for (DynamicObject bill : new DynamicObject[] {fins[0], fins[1], fins[2], bus, received, loss, reserve}) {
            assertEquals("C", reload(bill).getString("billstatus"), bill.getDataEntityType().getName());
        }
        assertEquals("B", reload(business).getString("billstatus"));
        assertEquals("A", reload(draft).getString("billstatus"));
        assertEquals("B", reload(otherReserve).getString("billstatus"));
        assertEquals("B", reload(otherOrg).getString("billstatus"));
        assertEquals(date(2025, 11, 30), reload(fins[0]).getDate("bookdate"));
        assertNull(reload(received).getDate("bookdate"));
        assertEquals(0, BusinessDataServiceHelper.load("ar_baddebtresult", "id", null).length);
    }

    /**
     * With a seasonal accrual frequency, the first result falls on period 3, the last month of
     * January's quarter (periodquarter 1), instead of January itself.
     */
    @Test
    void anAllowanceSchemeTakesTheResultPeriodFromItsFrequency() {
        InitFixture f = new InitFixture("allowance");
        DynamicObject scheme = save("ar_accrualscheme", "accrualfrequency", "season");
        f.policy.set("accrualscheme", scheme);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {f.policy});

        finish(f);

        DynamicObject result = BusinessDataServiceHelper.load("ar_baddebtresult", "period", null)[0];
        assertEquals(3, result.getDynamicObject("period").getInt("periodnumber"));
    }
}
