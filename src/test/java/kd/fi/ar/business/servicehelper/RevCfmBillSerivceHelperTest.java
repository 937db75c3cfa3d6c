/*
 * Exercises the revenue-confirmation helper against the in-memory store. Each test clears the
 * store and builds receivables (ar_finarbill), confirmation bills (ar_revcfmbill) and verify
 * records through the private builders. It then calls genRevCfmBill, delRevCfmBill or
 * delRedRevcfmBill on copies reloaded from the store and checks what is left there. Every test
 * starts with the current user set and a fresh org whose ar_005 parameter is on, so audits done by
 * the helper can be matched against USER. Order checks rest on loading bills sorted by id or by
 * billno.
 */
package kd.fi.ar.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.TestRecords;
import kd.fi.arapcommon.helper.BOTPHelper;

public class RevCfmBillSerivceHelperTest {
    /**
     * Current user id set in setUp; the builders audit with user 1, so an auditor equal to this
     * value shows that the helper itself wrote the audit.
     */
    private static final long USER = 7L;
    /**
     * Org with ar_005 on, made anew for each test because the store is emptied first.
     */
    private long org;

    @BeforeEach
    void setUp() {
        // Empties the in-memory store so records and links from an earlier test cannot leak in.
        kd.bos.stub.EntityStore.clear();
        RequestContext.get().setCurrUserId(USER);
        org = newOrg(true);
    }

    // ---- generate ----

    @Test
    void genRevCfmBillLeavesAuditedNumberedLinkedBills() {
        DynamicObject rec = receivable(org, 2);

        // The helper gets a copy reloaded from the store, not the instance the builder saved.
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(load(rec));

        DynamicObject[] bills = revcfmBills();
        assertEquals(1, bills.length);
        DynamicObject bill = bills[0];
        // The bill is expected to end up audited (C) by the current user, with a bill number
        // assigned.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(USER, bill.getLong("auditor"));
        assertFalse(bill.getString("billno").isEmpty());
        // Two rows of amount 100 and quantity 1 are confirmed in full: rate 100 on the bill and a
        // confirm amount of 100 on the row.
        assertEquals(0, new BigDecimal("100").compareTo(bill.getBigDecimal("confirmrate")));
        assertEquals(rec.getLong("id"), bill.getLong("sourcebillid"));
        assertEquals("ar_finarbill", bill.getString("sourcebilltype"));
        assertEquals(org, bill.getLong("org"));
        assertNotNull(bill.getDate("bizdate"));
        assertEquals(2, bill.getDynamicObjectCollection("entry").size());
        assertEquals(0, new BigDecimal("100").compareTo(bill.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_confirmamt")));
        // The BOTP link from the receivable must lead to exactly this bill; the delete tests
        // depend on that link.
        assertEquals(Arrays.asList(bill.getLong("id")),
                new ArrayList<>(BOTPHelper.findTarBillIds("ar_finarbill", rec.getLong("id"), "ar_revcfmbill")));
    }

    @Test
    void receivablesThatMustNotProduceABillAreSkipped() {
        // Flags are set through the name/value varargs of receivable; each of these three flags is
        // expected to block generation.
        DynamicObject transferred = receivable(org, 1, "istransfer", true);
        DynamicObject writtenOff = receivable(org, 1, "iswrittenoff", true);
        DynamicObject premium = receivable(org, 1, "ispremium", true);
        // A plain receivable, but in an org whose ar_005 parameter is off.
        DynamicObject paramOff = receivable(newOrg(false), 1);
        // Receivables of this bill type need a nonzero amount: borrowZero leaves amount unset
        // (zero) and is skipped, while borrowAmount is saved again with amount 5 and gets a bill.
        long borrowType = billType("arfin_borrowar_BT_S");
        DynamicObject borrowZero = receivable(org, 1, "billtype", borrowType);
        DynamicObject borrowAmount = receivable(org, 1, "billtype", borrowType);
        borrowAmount.set("amount", new BigDecimal("5"));
        save(borrowAmount);
        DynamicObject plain = receivable(org, 1);

        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(load(transferred, writtenOff, premium, paramOff, borrowZero, borrowAmount, plain));

        List<Long> sources = new ArrayList<>();
        for (DynamicObject bill : revcfmBills()) {
            sources.add(bill.getLong("sourcebillid"));
        }
        // Only two of the seven receivables produce bills, and they appear in input order because
        // bills are loaded sorted by id.
        assertEquals(Arrays.asList(borrowAmount.getLong("id"), plain.getLong("id")), sources);
    }

    @Test
    void pushesInBatchesBelowTheMaximumPushRows() {
        // max 100 rows: 40 + 40 + 30 make [40, 40] and [30]; each bill is pushed once
        DynamicObject a = receivable(org, 40);
        DynamicObject b = receivable(org, 40);
        DynamicObject c = receivable(org, 30);
        // With a 100-row limit, 40+40=80 fits but adding 30 would make 110, so a and b go in one
        // push and c in the next.
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(load(a, b, c));
        // Bills are read in billno order, so this list shows the push order and that each
        // receivable produced exactly one bill.
        assertEquals(Arrays.asList(a.getLong("id"), b.getLong("id"), c.getLong("id")), sourcesInNumberOrder());

        // a bill of 100 rows or more goes alone, before the batch still being filled
        kd.bos.stub.EntityStore.clear();
        // A new org is needed because clear also wiped the one made in setUp.
        org = newOrg(true);
        DynamicObject small = receivable(org, 40);
        DynamicObject big = receivable(org, 120);
        DynamicObject last = receivable(org, 30);
        // big has 120 rows, so it is pushed alone at once while small is still waiting; last then
        // joins small (40+30=70) in the final push.
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(load(small, big, last));
        assertEquals(Arrays.asList(big.getLong("id"), small.getLong("id"), last.getLong("id")), sourcesInNumberOrder());
    }

    @Test
    void aFailedPushStopsBeforeAnySubmit() {
        // 60+50=110 rows exceed the limit, so the two receivables fall into separate pushes.
        DynamicObject first = receivable(org, 60);
        DynamicObject gone = receivable(org, 50);
        DynamicObject[] finbills = load(first, gone);
        // gone is deleted after its copy was loaded, so the helper still receives it but its push
        // cannot find the source.
        DeleteServiceHelper.delete("ar_finarbill", new QFilter[] {new QFilter("id", "=", gone.getLong("id"))});

        KDBizException e = assertThrows(KDBizException.class,
                () -> RevCfmBillSerivceHelper.getInstance().genRevCfmBill(finbills));

        assertEquals("botp", e.getErrorCode().getCode());
        // Not even first's bill survives; the failure must leave no confirmation bill at all.
        assertEquals(0, revcfmBills().length);
    }

    // ---- delete ----

    @Test
    void delRevCfmBillDeletesTheGeneratedBills() {
        DynamicObject rec = receivable(org, 2);
        // The bill is generated through the helper so that it carries the BOTP link and the
        // sales-order rows.
        RevCfmBillSerivceHelper.getInstance().genRevCfmBill(load(rec));
        long billId = revcfmBills()[0].getLong("id");

        // Deletion is driven by the receivable, not by the bill id.
        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(load(rec));

        assertEquals(0, revcfmBills().length);
        DynamicObjectCollection writeBacks = QueryServiceHelper.query("scmc_revcfm_writeback", "billid,corebillid,isaudit", null);
        // Two write-back rows, matching the two entry rows whose sales orders are 900 and 901.
        assertEquals(2, writeBacks.size());
        assertEquals(billId, writeBacks.get(0).getLong("billid"));
        assertFalse(writeBacks.get(0).getBoolean("isaudit"));
        // A write-back with operation stddel is also expected for the deleted bill's id.
        assertTrue(QueryServiceHelper.exists("ai_billwriteback",
                new QFilter[] {new QFilter("billid", "=", billId), new QFilter("operation", "=", "stddel")}));
        assertTrue(BOTPHelper.findTarBillIds("ar_finarbill", rec.getLong("id"), "ar_revcfmbill").isEmpty());
    }

    @Test
    void billsWithAVoucherOrWithoutTheParameterAreKept() {
        DynamicObject rec = receivable(org, 1);
        // Unverified (A) bills with no verify record; this one is then marked as having a voucher.
        DynamicObject vouchered = revcfm(org, rec, "A");
        vouchered.set("isvoucher", true);
        save(vouchered);
        long offOrg = newOrg(false);
        DynamicObject recOff = receivable(offOrg, 1);
        // Confirmation bill of a receivable whose org has ar_005 off.
        DynamicObject paramOff = revcfm(offOrg, recOff, "A");
        // Only this bill meets every condition, so it is the only one deleted.
        DynamicObject deleted = revcfm(org, rec, "A");

        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(load(rec, recOff));

        DynamicObject[] left = revcfmBills();
        assertEquals(2, left.length);
        // left is in id order, so vouchered (made first) comes before paramOff; both must still be
        // audited.
        assertEquals(vouchered.getLong("id"), left[0].getLong("id"));
        assertEquals("C", left[0].getString("billstatus"));
        assertEquals(paramOff.getLong("id"), left[1].getLong("id"));
        assertEquals("C", left[1].getString("billstatus"));
        assertFalse(QueryServiceHelper.exists("ar_revcfmbill", new QFilter[] {new QFilter("id", "=", deleted.getLong("id"))}));
        // only the deleted bill's sales orders are written back
        DynamicObjectCollection writeBacks = QueryServiceHelper.query("scmc_revcfm_writeback", "billid", null);
        // revcfm gives each bill a single entry row, so one write-back row stands for one bill.
        assertEquals(1, writeBacks.size());
        assertEquals(deleted.getLong("id"), writeBacks.get(0).getLong("billid"));
    }

    @Test
    void verifiedBillsAreUnverifiedAndDeletedOnlyWithAPlainVerifyRecord() {
        DynamicObject rec = receivable(org, 1);
        // Three fully verified (C) bills of one receivable; only autoVerified's verify record has
        // a nonzero write-off type (5).
        DynamicObject autoVerified = revcfm(org, rec, "C");
        DynamicObject plainVerified = revcfm(org, rec, "C");
        // writtenOff has no verify record at all and is still expected to be deleted.
        DynamicObject writtenOff = revcfm(org, rec, "C");
        writtenOff.set("iswrittenoff", true);
        save(writtenOff);
        // The record's own billid stays 0; the bill is referenced through the entry's e_billid.
        verifyRecord(0L, autoVerified.getLong("id"), 5L, false);
        verifyRecord(0L, plainVerified.getLong("id"), 0L, false);

        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(load(rec));

        DynamicObject[] left = revcfmBills();
        // Only autoVerified remains, set back to unverified (A).
        assertEquals(1, left.length);
        assertEquals(autoVerified.getLong("id"), left[0].getLong("id"));
        assertEquals("A", left[0].getString("verifystatus"));
        // un-audited by the given SQL
        assertEquals("A", left[0].getString("billstatus"));
        // The auditor becomes USER instead of the builder's 1, so the un-audit writes the current
        // user.
        assertEquals(USER, left[0].getLong("auditor"));
        // All verify records are gone, including autoVerified's.
        assertEquals(0, QueryServiceHelper.query("ar_verifyrecord", "id", null).size());
    }

    // ---- delete red bills ----

    @Test
    void delRedRevcfmBillDeletesRedBillsAndClearsTheOriginals() {
        // red[0] is the red receivable, red[1] the original confirmation bill and red[2] the red
        // bill.
        DynamicObject[] red = redCase(false);

        // Only the red receivable is passed; the test expects the helper to reach the red bill and
        // its original from it.
        RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(load(red[0]));

        DynamicObject[] left = revcfmBills();
        assertEquals(1, left.length);
        assertEquals(red[1].getLong("id"), left[0].getLong("id"));
        // The original loses its hadwrittenoff flag and goes back to unverified.
        assertFalse(left[0].getBoolean("hadwrittenoff"));
        assertEquals("A", left[0].getString("verifystatus"));
        assertEquals(0, QueryServiceHelper.query("ar_verifyrecord", "id", null).size());
    }

    @Test
    void aVoucheredVerifyRecordKeepsTheRedBill() {
        DynamicObject[] red = redCase(true);

        KDBizException e = assertThrows(KDBizException.class,
                () -> RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(load(red[0])));

        // The message is matched by a fragment of the helper's text; both bills stay when the
        // verify record has a voucher.
        assertTrue(e.getMessage().contains("核销记录已经生成凭证"));
        assertEquals(2, revcfmBills().length);
    }

    /** A red receivable of a receivable, the original confirmation bill, its red bill and their verify record. */
    private DynamicObject[] redCase(boolean voucheredRecord) {
        DynamicObject rec = receivable(org, 1);
        // On the red receivable, sourcebillid holds rec's id as a string.
        DynamicObject red = receivable(org, 1, "iswrittenoff", true, "sourcebillid", String.valueOf(rec.getLong("id")));
        DynamicObject original = revcfm(org, rec, "C");
        original.set("hadwrittenoff", true);
        save(original);
        // The red bill has no source receivable; it points at the original through sourcebillid
        // and billsrctype 11.
        DynamicObject redBill = revcfm(org, null, "C");
        redBill.set("sourcebillid", original.getLong("id"));
        redBill.set("billsrctype", "11");
        save(redBill);
        // The verify record pairs the original (billid) with the red bill (entry e_billid).
        verifyRecord(original.getLong("id"), redBill.getLong("id"), 0L, voucheredRecord);
        return new DynamicObject[] {red, original, redBill};
    }

    // ---- records ----

    private long newOrg(boolean ar005) {
        long orgId = TestRecords.save("bos_org", "name", "org").getLong("id");
        // Parameter ar_005 decides whether the org takes part in generation and deletion, as the
        // tests above show.
        TestRecords.save("bos_app_param", "org", orgId, "app", "ar", "key", "ar_005", "value", ar005);
        return orgId;
    }

    private long billType(String number) {
        return TestRecords.save("bos_billtype", "number", number).getLong("id");
    }

    private DynamicObject receivable(long orgId, int rows, Object... fields) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        rec.set("org", orgId);
        rec.set("billstatus", "C");
        rec.set("currency", 1L);
        // fields are name/value pairs applied before the entry rows; an odd count throws
        // ArrayIndexOutOfBoundsException when the last name is read.
        for (int i = 0; i < fields.length; i += 2) {
            rec.set((String) fields[i], fields[i + 1]);
        }
        DynamicObjectCollection entries = rec.getDynamicObjectCollection("entry");
        for (int i = 0; i < rows; i++) {
            DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
            row.set("e_quantity", BigDecimal.ONE);
            row.set("e_recamount", new BigDecimal("100"));
            row.set("e_corebilltype", "sm_salorder");
            // Row i refers to sales order 900+i, so two rows give 900 and 901.
            row.set("e_corebillid", 900L + i);
            entries.add(row);
        }
        save(rec);
        return rec;
    }

    /**
     * A null rec leaves sourcebillid unset, as the red bill needs.
     */
    private DynamicObject revcfm(long orgId, DynamicObject rec, String verifyStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_revcfmbill");
        bill.set("org", orgId);
        bill.set("billstatus", "C");
        bill.set("auditor", 1L);
        bill.set("auditdate", new java.util.Date());
        bill.set("verifystatus", verifyStatus);
        if (rec != null) {
            bill.set("sourcebillid", rec.getLong("id"));
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
        row.set("e_corebilltype", "sm_salorder");
        row.set("e_corebillid", 900L);
        entries.add(row);
        save(bill);
        return bill;
    }

    private void verifyRecord(long billId, long entryBillId, long writeoffTypeId, boolean isVoucher) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_verifyrecord");
        record.set("billid", billId);
        record.set("verifyrelation", "revcfm");
        record.set("writeofftypeid", writeoffTypeId);
        record.set("isvoucher", isVoucher);
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        DynamicObject row = new DynamicObject(entries.getDynamicObjectType());
        row.set("e_billid", entryBillId);
        entries.add(row);
        save(record);
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Reloads each record from the store, so the helper gets fresh instances rather than the ones
     * the test still holds.
     */
    private static DynamicObject[] load(DynamicObject... bills) {
        DynamicObject[] loaded = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            loaded[i] = TestRecords.reload(bills[i]);
        }
        return loaded;
    }

    private static DynamicObject[] revcfmBills() {
        // All confirmation bills sorted by id, which the tests read as creation order.
        return BusinessDataServiceHelper.load("ar_revcfmbill", null, null, "id");
    }

    private static List<Long> sourcesInNumberOrder() {
        List<Long> sources = new ArrayList<>();
        // Sorted by billno, so the list shows the order in which bills were numbered.
        for (DynamicObject bill : BusinessDataServiceHelper.load("ar_revcfmbill", "sourcebillid,billno", null, "billno")) {
            sources.add(bill.getLong("sourcebillid"));
        }
        return sources;
    }
}
