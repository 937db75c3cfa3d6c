/*
 * Tests InitAntiCloseImpl, which reverses an org's finished initialisation, on records built by
 * InitFixture. The reverse helper runs the same load, validate, process sequence for every test.
 * The tests check which opening bills go back from audited C to submitted B, which of the org's
 * records are deleted or reset, and the states in which validate refuses the reversal.
 */
package kd.fi.ar.business.service.impl;

import static kd.fi.ar.TestRecords.date;
import static kd.fi.ar.TestRecords.reload;
import static kd.fi.ar.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;

public class InitAntiCloseImplTest {

    /**
     * Loads ar_init with only the service's selector fields, then runs validate before process. A
     * KDBizException from validate therefore stops before process changes anything, which the last
     * assertion of reversalIsRefusedOnceTheOrgHasMovedOn relies on.
     */
    static void reverse(InitFixture f) {
        InitAntiCloseImpl service = new InitAntiCloseImpl();
        DynamicObject init = f.loadInit(service.getSelector());
        service.validate(init);
        service.process(init);
    }

    /**
     * Puts ar_init into the finished state: the current period is January, the current date equals
     * the start date, and there is one entry row so the test can check that reversal empties the
     * entry collection.
     */
    static InitFixture finished() {
        InitFixture f = new InitFixture("allowance");
        f.init.set("curperiod", f.jan);
        f.init.set("currentdate", date(2026, 1, 1));
        f.init.set("isfinishinit", true);
        f.init.getDynamicObjectCollection("entryentity").addNew().set("e_asstacttype", "bd_customer");
        SaveServiceHelper.save(new DynamicObject[] {f.init});
        return f;
    }

    /**
     * The journal, close record and balance of the org must all be removed. The balance of org O2
     * must survive, which shows that deletion is limited to the org being reversed.
     */
    @Test
    void reversingReturnsOpeningBillsAndClearsTheOrgsInitData() {
        InitFixture f = finished();
        // The auditor is set so the test can check that reversal clears it.
        DynamicObject fin = f.bill("ar_finarbill", "C", "isperiod", true, "auditor", InitFixture.USER);
        DynamicObject reserve = f.bill("ar_baddebtreservebill", "C", "initbaddebtid", f.init.getPkValue());
        save("ar_journal", "sourcebillid", fin.getPkValue());
        save("ar_closerecord", "org", f.org);
        save("ar_balance", "org", f.org);
        DynamicObject otherBalance = save("ar_balance", "org", save("bos_org", "number", "O2"));

        reverse(f);

        DynamicObject reversed = reload(fin);
        assertEquals("B", reversed.getString("billstatus"));
        assertNull(reversed.get("auditor"));
        assertEquals("B", reload(reserve).getString("billstatus"));
        DynamicObject init = reload(f.init);
        assertFalse(init.getBoolean("isfinishinit"));
        assertNull(init.get("curperiod"));
        assertNull(init.get("currentdate"));
        assertTrue(init.getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals(0, BusinessDataServiceHelper.load("ar_journal", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("ar_closerecord", "id", null).length);
        assertEquals(1, BusinessDataServiceHelper.load("ar_balance", "id", null).length);
        assertEquals(otherBalance.getPkValue(), BusinessDataServiceHelper.load("ar_balance", "id", null)[0].getPkValue());
    }

    @Test
    void reversalIsRefusedOnceTheOrgHasMovedOn() {
        InitFixture f = finished();
        // A current date past the start date means the org has moved on. The message names the org
        // and its start date, 2026-01-01.
        f.init.set("currentdate", date(2026, 2, 3));
        SaveServiceHelper.save(new DynamicObject[] {f.init});
        KDBizException moved = assertThrows(KDBizException.class, () -> reverse(f));
        assertTrue(moved.getMessage().contains("Org one") && moved.getMessage().contains("2026-01-01"), moved.getMessage());

        f.init.set("currentdate", date(2026, 1, 1));
        // The current date is valid again, but the current period has advanced to February, which
        // is also refused.
        f.init.set("curperiod", f.feb);
        SaveServiceHelper.save(new DynamicObject[] {f.init});
        assertThrows(KDBizException.class, () -> reverse(f));

        f.init.set("curperiod", f.jan);
        SaveServiceHelper.save(new DynamicObject[] {f.init});
        // A submitted (B) bad-debt result under the org's policy blocks reversal, and ar_init
        // stays finished.
        save("ar_baddebtresult", "policyid", f.policy.getPkValue(), "billstatus", "B");
        KDBizException result = assertThrows(KDBizException.class, () -> reverse(f));
        assertEquals("存在已提交的坏账计提结果单，不能反结束初始化。", result.getMessage());
        assertTrue(reload(f.init).getBoolean("isfinishinit"));
    }

    /**
     * Every bill referenced elsewhere stays C: by a settle record's main bill, by a settle
     * record's entry row, by a verify record's entry row, by a pushed link, by links to both a
     * loss bill and another bill, or by a voucher flag. lossOnly, linked only to a bad-debt loss
     * bill sourced from it, goes back to B, and so does the unreferenced receipt.
     */
    @Test
    void billsOthersReferToStayAudited() {
        InitFixture f = finished();
        DynamicObject settled = f.bill("ar_finarbill", "C", "isperiod", true);
        DynamicObject settledAsst = f.bill("ar_busbill", "C", "isperiod", true);
        DynamicObject verified = f.bill("ar_finarbill", "C", "isperiod", true);
        DynamicObject pushed = f.bill("ar_finarbill", "C", "isperiod", true);
        DynamicObject lossOnly = f.bill("ar_finarbill", "C", "isperiod", true);
        DynamicObject lossAndOther = f.bill("ar_finarbill", "C", "isperiod", true);
        DynamicObject vouchered = f.bill("ar_receivedbill", "C", "isvoucher", true);
        DynamicObject free = f.bill("ar_receivedbill", "C");
        save("ar_settlerecord", "billentity", "ar_finarbill", "mainbillid", settled.getPkValue());
        // The asst-side reference sits on an entry row (e_billentity, billid), so the settle
        // record is built by hand.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_settlerecord");
        DynamicObject side = record.getDynamicObjectCollection("entry").addNew();
        side.set("e_billentity", "ar_busbill");
        side.set("billid", settledAsst.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {record});
        DynamicObject verify = BusinessDataServiceHelper.newDynamicObject("ar_revcrm_verifyrecord");
        verify.getDynamicObjectCollection("entry").addNew().set("assbillid", verified.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {verify});
        Links.add("ar_finarbill", pushed.getPkValue(), null, "ar_invoice", 1L, null);
        // The loss bill points back by sourcebillid and is also linked, yet this alone does not
        // keep lossOnly audited.
        DynamicObject loss = save("ar_baddebtlossbill", "isperiod", true, "sourcebillid", lossOnly.getPkValue());
        Links.add("ar_finarbill", lossOnly.getPkValue(), null, "ar_baddebtlossbill", loss.getPkValue(), null);
        DynamicObject otherLoss = save("ar_baddebtlossbill", "isperiod", true, "sourcebillid", lossAndOther.getPkValue());
        Links.add("ar_finarbill", lossAndOther.getPkValue(), null, "ar_baddebtlossbill", otherLoss.getPkValue(), null);
        Links.add("ar_finarbill", lossAndOther.getPkValue(), null, "ar_revcfmbill", 2L, null);

        reverse(f);

        for (DynamicObject bill : new DynamicObject[] {settled, settledAsst, verified, pushed, lossAndOther, vouchered}) {
            assertEquals("C", reload(bill).getString("billstatus"));
        }
        assertEquals("B", reload(lossOnly).getString("billstatus"));
        assertEquals("B", reload(free).getString("billstatus"));
    }
}
