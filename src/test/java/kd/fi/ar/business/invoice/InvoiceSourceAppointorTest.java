/*
 * Exercises InvoiceSourceAppointor, which assigns an audited invoice's amount to financial
 * receivables and undoes that assignment. Each test builds an invoice and bills with invoice() and
 * bill(), calls appoint, antiAppoint or a validator, and then reloads both sides to check header
 * and row amounts, the ar_appoint_record rows read by records(), and the source links read by
 * sources(). The cases cover ordering by bill date, rows of opposite signs, invoices and bills
 * assigned before records existed, exact refusal messages, and that a failure or a held lock
 * leaves no data and no bill lock behind. setUp clears the store and saves a currency with two
 * decimal places, used as every invoice's base currency.
 */
package kd.fi.ar.business.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;
import kd.bos.stub.Links;

public class InvoiceSourceAppointorTest {
    private final InvoiceSourceAppointor appointor = new InvoiceSourceAppointor();
    /**
     * Primary key of the saved currency; invoice() copies it into basecurrency.
     */
    private Object currency;

    @BeforeEach
    void setUp() {
        kd.bos.stub.EntityStore.clear();
        DynamicObject cur = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        cur.set("number", "CNY");
        cur.set("amtprecision", 2);
        save(cur);
        currency = cur.getPkValue();
    }

    @Test
    void appointSpreadsTheInvoiceOverReceivablesInDateOrder() {
        // Arguments: status C, recamount 300, local 600 at rate 2, nothing associated yet, and
        // rows of 100 and 200.
        long inv = invoice("C", "300", "600", "2", "0", "100", "200");
        long b1 = bill("B1", "C", 10, "2", new String[]{"100", "50"}, new String[]{"10", "5"}, "10");
        long b2 = bill("B2", "C", 20, "2", new String[]{"200"}, new String[]{"20"}, "10");

        // The ids are passed with b2 first, yet b1, dated the 10th, is filled before b2, dated the
        // 20th.
        appointor.appoint(inv, new Long[]{b2, b1});

        DynamicObject bill1 = load(b1, "ar_finarbill");
        // b1's rows of 100 and 50 are fully taken: 150 invoiced, and 300 in local terms at rate 2.
        amts(bill1, "invoicedamt", "150", "uninvoicedamt", "0", "invoicedlocalamt", "300", "uninvoicedlocalamt", "0");
        row(bill1, 1, "e_invoicedamt", "50", "e_uninvoicedamt", "0", "e_invoicedlocalamt", "100", "e_invoicedqty", "5", "e_uninvoicedqty", "0");
        DynamicObject bill2 = load(b2, "ar_finarbill");
        amts(bill2, "invoicedamt", "150", "uninvoicedamt", "50", "invoicedlocalamt", "300", "uninvoicedlocalamt", "100");
        // The remaining 300 - 150 = 150 goes to b2's row of 200, leaving 50; quantity is 150 /
        // price 10 = 15 invoiced, leaving 5 of 20.
        row(bill2, 0, "e_invoicedamt", "150", "e_uninvoicedamt", "50", "e_invoicedlocalamt", "300", "e_uninvoicedlocalamt", "100",
                "e_invoicedqty", "15", "e_uninvoicedqty", "5");
        DynamicObject invoice = load(inv, "ar_invoice");
        amts(invoice, "associatedamt", "300");
        // Each invoice row is filled up to its own amount, 100 then 200, which adds up to the 300
        // assigned.
        row(invoice, 0, "e_associatedamt", "100");
        row(invoice, 1, "e_associatedamt", "200");
        Map<Long, BigDecimal> records = records(inv);
        assertEquals(2, records.size());
        // One record per bill holds the amount taken from it, 150 each.
        amt("150", records.get(b1));
        amt("150", records.get(b2));
        assertEquals(new HashSet<>(Arrays.asList(b1, b2)), sources(inv));
    }

    @Test
    void antiAppointReturnsEveryAmountAndRemovesRecordsAndLinks() {
        long inv = invoice("C", "300", "600", "2", "0", "100", "200");
        long b1 = bill("B1", "C", 10, "2", new String[]{"100", "50"}, new String[]{"10", "5"}, "10");
        long b2 = bill("B2", "C", 20, "2", new String[]{"200"}, new String[]{"20"}, "10");
        appointor.appoint(inv, new Long[]{b1, b2});

        appointor.antiAppoint(inv);

        DynamicObject bill1 = load(b1, "ar_finarbill");
        amts(bill1, "invoicedamt", "0", "uninvoicedamt", "150", "invoicedlocalamt", "0", "uninvoicedlocalamt", "300");
        // Row 0 gets back its full 100, 200 in local terms, and all 10 units.
        row(bill1, 0, "e_invoicedamt", "0", "e_uninvoicedamt", "100", "e_uninvoicedlocalamt", "200", "e_invoicedqty", "0", "e_uninvoicedqty", "10");
        DynamicObject bill2 = load(b2, "ar_finarbill");
        amts(bill2, "invoicedamt", "0", "uninvoicedamt", "200", "uninvoicedlocalamt", "400");
        row(bill2, 0, "e_invoicedamt", "0", "e_uninvoicedamt", "200", "e_invoicedqty", "0", "e_uninvoicedqty", "20");
        DynamicObject invoice = load(inv, "ar_invoice");
        amts(invoice, "associatedamt", "0");
        row(invoice, 0, "e_associatedamt", "0");
        row(invoice, 1, "e_associatedamt", "0");
        assertTrue(records(inv).isEmpty());
        assertTrue(sources(inv).isEmpty());
    }

    @Test
    void rowsOfBothSignsOppositeFirstAndBillsAfterTheLastAmountUntouched() {
        // Rate 1 and rows of +150 and -50 that net to the invoice's 100; b1 also mixes a +50 row
        // with a -20 row.
        long inv = invoice("C", "100", "100", "1", "0", "150", "-50");
        long b1 = bill("B1", "C", 10, "1", new String[]{"50", "-20"}, new String[]{"5", "2"}, "10");
        long b2 = bill("B2", "C", 20, "1", new String[]{"80"}, new String[]{"8"}, "10");
        long b3 = bill("B3", "C", 30, "1", new String[]{"30"}, new String[]{"3"}, "10");

        // Date order is b1, b2, b3; b1 nets 50 - 20 = 30, b2 takes the remaining 70 of its 80, and
        // nothing is left for b3.
        appointor.appoint(inv, new Long[]{b3, b2, b1});

        DynamicObject bill1 = load(b1, "ar_finarbill");
        amts(bill1, "invoicedamt", "30", "uninvoicedamt", "0");
        row(bill1, 0, "e_invoicedamt", "50", "e_uninvoicedamt", "0");
        // The negative row is fully invoiced, all 2 units included, even though the bill's net is
        // only 30.
        row(bill1, 1, "e_invoicedamt", "-20", "e_uninvoicedamt", "0", "e_invoicedqty", "2");
        DynamicObject bill2 = load(b2, "ar_finarbill");
        amts(bill2, "invoicedamt", "70", "uninvoicedamt", "10");
        // 70 at price 10 is 7 units, which leaves 1 of 8.
        row(bill2, 0, "e_invoicedamt", "70", "e_invoicedqty", "7", "e_uninvoicedqty", "1");
        amts(load(b3, "ar_finarbill"), "invoicedamt", "0", "uninvoicedamt", "30");
        DynamicObject invoice = load(inv, "ar_invoice");
        amts(invoice, "associatedamt", "100");
        // Both invoice rows end at their full amounts, 150 and -50, which adds up to the 100
        // assigned.
        row(invoice, 0, "e_associatedamt", "150");
        row(invoice, 1, "e_associatedamt", "-50");
        Map<Long, BigDecimal> records = records(inv);
        assertEquals(2, records.size());
        amt("30", records.get(b1));
        amt("70", records.get(b2));
        assertEquals(new HashSet<>(Arrays.asList(b1, b2)), sources(inv));

        appointor.antiAppoint(inv);

        bill1 = load(b1, "ar_finarbill");
        amts(bill1, "invoicedamt", "0", "uninvoicedamt", "30");
        row(bill1, 0, "e_invoicedamt", "0", "e_uninvoicedamt", "50");
        // Undoing the assignment restores each row's own sign: 50 and -20 are back as uninvoiced.
        row(bill1, 1, "e_invoicedamt", "0", "e_uninvoicedamt", "-20");
        amts(load(b2, "ar_finarbill"), "invoicedamt", "0", "uninvoicedamt", "80");
        amts(load(inv, "ar_invoice"), "associatedamt", "0");
        assertTrue(records(inv).isEmpty());
        assertTrue(sources(inv).isEmpty());
    }

    @Test
    void aSecondAssignmentKeepsTheOppositeRowFull() {
        long inv = invoice("C", "100", "100", "1", "0", "150", "-50");
        long b1 = bill("B1", "C", 10, "1", new String[]{"30"}, new String[]{"3"}, "10");
        long b2 = bill("B2", "C", 20, "1", new String[]{"70"}, new String[]{"7"}, "10");

        appointor.appoint(inv, new Long[]{b1});
        // Assigning 30 and then 70 must leave the rows at 150 and -50, the same as one assignment
        // of 100.
        appointor.appoint(inv, new Long[]{b2});

        DynamicObject invoice = load(inv, "ar_invoice");
        amts(invoice, "associatedamt", "100");
        row(invoice, 0, "e_associatedamt", "150");
        row(invoice, 1, "e_associatedamt", "-50");
    }

    @Test
    void cancellingAPartlyAssignedOldInvoiceReturnsOnlyItsAssignedAmount() {
        long inv = invoice("C", "100", "100", "1", "0", "100");
        long b1 = bill("B1", "C", 10, "1", new String[]{"50"}, new String[]{"11"}, "10");
        // 60 of the bill was invoiced by another invoice before records existed: the old path
        DynamicObject bill = load(b1, "ar_finarbill");
        // The header, the row amount and the row local amount are all set to 60, so the bill looks
        // already invoiced without any record.
        bill.set("invoicedamt", new BigDecimal("60"));
        bill.getDynamicObjectCollection("entry").get(0).set("e_invoicedamt", new BigDecimal("60"));
        bill.getDynamicObjectCollection("entry").get(0).set("e_invoicedlocalamt", new BigDecimal("60"));
        save(bill);
        appointor.appoint(inv, new Long[]{b1});
        // Only the bill's uninvoiced 50 can be taken, so the invoice's associated amount is 50 of
        // 100.
        amts(load(inv, "ar_invoice"), "associatedamt", "50");

        appointor.antiAppoint(inv);

        bill = load(b1, "ar_finarbill");
        // Only the 50 this invoice assigned is returned; the earlier 60 stays invoiced.
        amts(bill, "invoicedamt", "60", "uninvoicedamt", "50");
        row(bill, 0, "e_invoicedamt", "60", "e_uninvoicedamt", "50", "e_invoicedlocalamt", "60", "e_uninvoicedlocalamt", "50");
    }

    @Test
    void refusals() {
        long draft = invoice("B", "100", "100", "1", "0", "100");
        // The messages are compared exactly, so a message whose text ends in a space must keep
        // that space here.
        refused("只有已审核的发票才能指定源单。", () -> appointor.appointValidate(draft));
        // associatedamt equals recamount (100), so the invoice has nothing left to assign.
        long full = invoice("C", "100", "100", "1", "100", "100");
        refused("发票金额已经全部指定源单。 ", () -> appointor.appointValidate(full));

        long inv = invoice("C", "100", "100", "1", "0", "100");
        // A bill whose only row has 0 uninvoiced is refused as fully invoiced.
        long invoiced = bill("B1", "C", 10, "1", new String[]{"0"}, new String[]{"1"}, "10");
        refused("财务应收单：B1 已经全部开票，不能再关联发票。", () -> appointor.appoint(inv, new Long[]{invoiced}));
        long submitted = bill("B2", "B", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");
        refused("财务应收单：B2 非审核态单据，不能关联发票。", () -> appointor.appoint(inv, new Long[]{submitted}));
        // After the refusal the bill stays uninvoiced and no record is written, so a refusal
        // writes nothing.
        amts(load(submitted, "ar_finarbill"), "invoicedamt", "0");
        assertTrue(records(inv).isEmpty());

        refused("该发票未指定源单，无需取消指定源单。 ", () -> appointor.antiAppointValidate(inv));
        long pushed = invoice("C", "100", "100", "1", "100", "100");
        DynamicObject pushedInvoice = load(pushed, "ar_invoice");
        pushedInvoice.set("sourcebilltype", "ar_finarbill");
        // An invoice whose source bill type is ar_finarbill is refused with a message of its own,
        // even though its amount is fully associated.
        pushedInvoice.set("sourcebillid", submitted);
        save(pushedInvoice);
        refused("源单为财务应收单的开票单，不允许取消指定。", () -> appointor.antiAppointValidate(pushed));
        long toBill = invoice("C", "100", "100", "1", "100", "100");
        // A link added in this argument order does not count as an assignment; the refusal is the
        // same as for an invoice with none.
        Links.add("ar_invoice", toBill, null, "ar_finarbill", submitted, null);
        refused("该发票未指定源单，无需取消指定源单。 ", () -> appointor.antiAppointValidate(toBill));
    }

    @Test
    void historyDataTakesTheOldPathAndIsNeverMixedWithRecords() {
        // invoice assigned 100 before records existed: old path, no record written
        long old = invoice("C", "300", "300", "1", "100", "300");
        DynamicObject oldInvoice = load(old, "ar_invoice");
        // The header's 100 and row 0's 100 are both set to mimic an assignment made with no record
        // behind it.
        oldInvoice.getDynamicObjectCollection("entry").get(0).set("e_associatedamt", new BigDecimal("100"));
        save(oldInvoice);
        long b1 = bill("B1", "C", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");
        appointor.appoint(old, new Long[]{b1});
        amts(load(b1, "ar_finarbill"), "invoicedamt", "100", "uninvoicedamt", "0");
        DynamicObject invoice = load(old, "ar_invoice");
        // b1's 100 is added to the earlier 100, giving 200 on the header and on row 0, but no
        // record is written; only the source link shows it.
        amts(invoice, "associatedamt", "200");
        row(invoice, 0, "e_associatedamt", "200");
        assertTrue(records(old).isEmpty());
        assertEquals(new HashSet<>(Arrays.asList(b1)), sources(old));

        // a bill with a detail record (from another invoice) may not be taken by the old invoice
        long other = invoice("C", "100", "100", "1", "0", "100");
        long b2 = bill("B2", "C", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");
        appointor.appoint(other, new Long[]{b2});
        long b3 = bill("B3", "C", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");
        // b3 comes first in the array, yet the whole call is refused because b2 has a record, and
        // b3 stays uninvoiced.
        refused("开票单为历史数据，不能指定有明细关系记录的应收单，请取消发票指定后重新指定", () -> appointor.appoint(old, new Long[]{b3, b2}));
        amts(load(b3, "ar_finarbill"), "invoicedamt", "0");

        // an old bill (invoiced without record) may not be taken by an invoice with records
        long partly = invoice("C", "300", "300", "1", "0", "300");
        long b4 = bill("B4", "C", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");
        appointor.appoint(partly, new Long[]{b4});
        // b1 was taken by the old invoice without a record, so an invoice that has records may not
        // take it, and that invoice's 100 stays unchanged.
        refused("应收单包含历史数据，不能被有明细关系记录的开票单指定，请取消发票指定后重新指定", () -> appointor.appoint(partly, new Long[]{b1}));
        amts(load(partly, "ar_invoice"), "associatedamt", "100");
    }

    @Test
    void failureInsideTheTransactionLeavesNothingSavedAndNoLockHeld() {
        // old path writes the links first, then divides by the zero rate of quotation "1"
        long inv = invoice("C", "300", "300", "0", "100", "300");
        DynamicObject invoice = load(inv, "ar_invoice");
        invoice.set("quotation", "1");
        save(invoice);
        long b1 = bill("B1", "C", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");

        assertThrows(ArithmeticException.class, () -> appointor.appoint(inv, new Long[]{b1}));

        // After the exception no link remains, amounts on both sides are unchanged, and neither
        // appointsrc lock is still held.
        assertTrue(sources(inv).isEmpty());
        amts(load(b1, "ar_finarbill"), "invoicedamt", "0", "uninvoicedamt", "100");
        amts(load(inv, "ar_invoice"), "associatedamt", "100");
        assertFalse(MutexLockHelper.isLocked("ar_finarbill", b1, "appointsrc"));
        assertFalse(MutexLockHelper.isLocked("ar_invoice", inv, "appointsrc"));
    }

    @Test
    void aHeldInvoiceLockLeavesNoBillLockBehind() {
        long inv = invoice("C", "100", "100", "1", "0", "100");
        long b1 = bill("B1", "C", 10, "1", new String[]{"100"}, new String[]{"10"}, "10");
        Links.add("ar_finarbill", b1, null, "ar_invoice", inv, null);
        Set<Long> held = Collections.singleton(inv);
        // The lock is taken on the same entity and key that the appointor uses, so its own lock
        // request fails.
        MutexLockHelper.requireMutex("ar_invoice", held, "appointsrc", "held by another call");
        try {
            refused("并发冲突，开票单申请互斥锁失败，稍后再试。", () -> appointor.appoint(inv, new Long[]{b1}));
            // A refused invoice lock must not leave b1 locked, whether the call is appoint or
            // antiAppoint.
            assertFalse(MutexLockHelper.isLocked("ar_finarbill", b1, "appointsrc"));
            refused("并发冲突，开票单申请互斥锁失败，稍后再试。", () -> appointor.antiAppoint(inv));
            assertFalse(MutexLockHelper.isLocked("ar_finarbill", b1, "appointsrc"));
        } finally {
            // Releasing in finally keeps this lock from outliving the test even if an assertion
            // fails.
            MutexLockHelper.batchRelease("ar_invoice", held, "appointsrc");
        }
    }

    /**
     * Every invoice gets billno "INV", so tests tell them apart only by primary key. Row local =
     * amount × rate, e.g. 100 at rate 2 gives 200, and each row's associated amount starts at 0
     * whatever the header's associated argument is.
     */
    private long invoice(String status, String rec, String recLocal, String rate, String associated, String... rows) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("ar_invoice");
        invoice.set("billno", "INV");
        invoice.set("billstatus", status);
        invoice.set("recamount", new BigDecimal(rec));
        invoice.set("reclocalamt", new BigDecimal(recLocal));
        invoice.set("associatedamt", new BigDecimal(associated));
        invoice.set("basecurrency", currency);
        invoice.set("exchangerate", new BigDecimal(rate));
        invoice.set("quotation", "0");
        DynamicObjectCollection entry = invoice.getDynamicObjectCollection("entry");
        for (String amount : rows) {
            DynamicObject row = entry.addNew();
            row.set("e_recamount", new BigDecimal(amount));
            row.set("e_reclocalamt", new BigDecimal(amount).multiply(new BigDecimal(rate)));
            row.set("e_associatedamt", BigDecimal.ZERO);
        }
        save(invoice);
        return (Long) invoice.getPkValue();
    }

    /**
     * day sets bizdate within one fixed month, so a larger day means a later bill. Each row starts
     * fully uninvoiced, with local = amount × rate and all units uninvoiced; the header sums the
     * rows, e.g. {"100","50"} at rate 2 gives 150 and 300.
     */
    private long bill(String billno, String status, int day, String rate, String[] uninvoiced, String[] qty, String price) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        bill.set("billno", billno);
        bill.set("billstatus", status);
        Calendar date = Calendar.getInstance();
        date.set(2024, Calendar.MARCH, day);
        bill.set("bizdate", date.getTime());
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        for (int i = 0; i < uninvoiced.length; i++) {
            DynamicObject row = entry.addNew();
            BigDecimal amount = new BigDecimal(uninvoiced[i]);
            row.set("e_uninvoicedamt", amount);
            row.set("e_uninvoicedlocalamt", amount.multiply(new BigDecimal(rate)));
            row.set("e_invoicedamt", BigDecimal.ZERO);
            row.set("e_invoicedlocalamt", BigDecimal.ZERO);
            row.set("e_quantity", new BigDecimal(qty[i]));
            row.set("e_invoicedqty", BigDecimal.ZERO);
            row.set("e_uninvoicedqty", new BigDecimal(qty[i]));
            // The unit price turns assigned amounts into quantities, e.g. 50 / 10 = 5 units.
            row.set("e_acttaxunitprice", new BigDecimal(price));
            total = total.add(amount);
        }
        bill.set("invoicedamt", BigDecimal.ZERO);
        bill.set("uninvoicedamt", total);
        bill.set("invoicedlocalamt", BigDecimal.ZERO);
        bill.set("uninvoicedlocalamt", total.multiply(new BigDecimal(rate)));
        save(bill);
        return (Long) bill.getPkValue();
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private static DynamicObject load(long pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    private static Map<Long, BigDecimal> records(long invoiceId) {
        Map<Long, BigDecimal> map = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load("ar_appoint_record", "arfinbillid,associatedamt",
                new QFilter[]{new QFilter("invoiceid", "=", invoiceId)})) {
            // assertNull fails if a bill has a second record for the same invoice, so each bill
            // may have at most one.
            assertNull(map.put(record.getLong("arfinbillid"), record.getBigDecimal("associatedamt")));
        }
        return map;
    }

    private static HashSet<Long> sources(long invoiceId) {
        HashSet<Long> ids = BFTrackerServiceHelper.findSourceBills("ar_invoice", new Long[]{invoiceId}).get("ar_finarbill");
        // An absent ar_finarbill key becomes an empty set, so callers can check isEmpty without a
        // null test.
        return ids == null ? new HashSet<Long>() : ids;
    }

    private static void refused(String message, Executable call) {
        assertEquals(message, assertThrows(KDBizException.class, call).getMessage());
    }

    private static void amt(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    private static void amts(DynamicObject obj, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            // The pairs alternate field name and expected value; compareTo ignores scale, and an
            // odd-length list throws ArrayIndexOutOfBoundsException.
            assertEquals(0, new BigDecimal(pairs[i + 1]).compareTo(obj.getBigDecimal(pairs[i])),
                    pairs[i] + ": expected " + pairs[i + 1] + " but was " + obj.getBigDecimal(pairs[i]));
        }
    }

    private static void row(DynamicObject obj, int index, String... pairs) {
        // Runs the same pair checks on the entry row at the given index.
        amts(obj.getDynamicObjectCollection("entry").get(index), pairs);
    }
}
