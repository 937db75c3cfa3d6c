/*
 * Exercises InvoiceCloudCallBackService's callbacks against records held in memory: each test
 * builds business receivables and invoices with the helpers below, feeds a callback the parameter
 * maps or objects it takes, then reloads the records to check invoice status, issued fields and
 * the comma-joined codes on the receivable's rows. setUp clears the store and saves a user before
 * each test, so tests share no data. busBill must run before pushInvoice, because the invoice is
 * pushed from the saved receivable's primary key.
 */
package kd.fi.ar.business.invoice;

import static kd.fi.ar.TestRecords.reload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.TestRecords;
import kd.fi.arapcommon.helper.BOTPHelper;

class InvoiceCloudCallBackServiceTest {
    private final InvoiceCloudCallBackService service = new InvoiceCloudCallBackService();
    /**
     * Primary key of the user that pushInvoice sets as auditor; the shortfall test looks for a
     * message sent to this receiver.
     */
    private Object auditorId;

    @BeforeEach
    void setUp() {
        // Clearing before the save leaves this user as the only record when a test starts.
        kd.bos.stub.EntityStore.clear();
        auditorId = TestRecords.save("bos_user").getPkValue();
    }

    static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    static void assertAmt(String expected, Object actual) {
        // compareTo ignores scale, so a stored 226.00 still matches "226", where BigDecimal.equals
        // would not; String.valueOf accepts any stored type, but a null actual becomes "null" and
        // the parse throws NumberFormatException.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), "amount " + actual);
    }

    /** A business receivable with two entries of 100 + 13 tax; the first already carries code C0 / number N0. */
    static DynamicObject busBill() {
        DynamicObject bus = BusinessDataServiceHelper.newDynamicObject("ar_busbill");
        bus.set("billno", "BUS-1");
        bus.set("exchangerate", BigDecimal.ONE);
        bus.set("recamount", new BigDecimal("226"));
        DynamicObjectCollection rows = bus.getDynamicObjectCollection("entry");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = rows.addNew();
            row.set("e_quantity", BigDecimal.TEN);
            row.set("e_unitprice", BigDecimal.TEN);
            row.set("e_amount", new BigDecimal("100"));
            row.set("e_tax", new BigDecimal("13"));
            // Each row is 100 + 13 = 113, so the two rows add up to the header's 226.
            row.set("e_recamount", new BigDecimal("113"));
        }
        // Only row 0 is seeded, so tests can tell appended codes ("C0,C1") from first codes ("C1")
        // on row 1, and can check that removals keep C0.
        rows.get(0).set("invoicecode", "C0");
        rows.get(0).set("invoiceno", "N0");
        return save(bus);
    }

    /** An audited invoice pushed from the business receivable, not issued yet. */
    @SuppressWarnings("unchecked")
    static DynamicObject pushInvoice(DynamicObject bus, String billNo, Object auditor) {
        // The push converts the saved receivable into ar_invoice targets; only the first target is
        // kept, and the cast assumes a Long primary key.
        Map<String, Object> result = BOTPHelper.push4Result("ar_busbill", "ar_invoice", null,
                Collections.singletonList((Long) bus.getPkValue()));
        DynamicObject inv = ((List<DynamicObject>) result.get("trgBills")).get(0);
        // The callbacks find the invoice by this billNo, so it must match the billNo in the
        // parameter map.
        inv.set("billno", billNo);
        inv.set("billstatus", "C");
        inv.set("auditor", auditor);
        return save(inv);
    }

    /**
     * Returns an unsaved invoice with no link to any receivable; callers set extra fields before
     * saving it.
     */
    static DynamicObject invoice(String billNo, String status, String recAmount) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("ar_invoice");
        inv.set("billno", billNo);
        inv.set("invoicestatus", status);
        inv.set("billstatus", "C");
        inv.set("recamount", new BigDecimal(recAmount));
        return inv;
    }

    /**
     * serialNo is built from the number, e.g. "N1" gives "SN-N1"; totalAmount is what the callback
     * compares with the invoice's recamount of 226.
     */
    static Map<String, Object> issued(String billNo, String code, String no, String total) {
        Map<String, Object> p = new HashMap<>();
        p.put("billNo", billNo);
        p.put("invoiceCode", code);
        p.put("invoiceNo", no);
        p.put("serialNo", "SN-" + no);
        p.put("totalAmount", new BigDecimal(total));
        return p;
    }

    /**
     * Collects the maps into a mutable list because issueCallBack takes a batch; every test here
     * passes exactly one map.
     */
    static List<Map<String, Object>> list(Map<String, Object>... params) {
        List<Map<String, Object>> list = new ArrayList<>();
        Collections.addAll(list, params);
        return list;
    }

    /**
     * Reloading reads what the service saved, not the in-memory object the test still holds.
     */
    static String status(DynamicObject inv) {
        return reload(inv).getString("invoicestatus");
    }

    static DynamicObjectCollection busRows(DynamicObject bus) {
        return reload(bus).getDynamicObjectCollection("entry");
    }

    @Test
    void issueCallBackIssuesInvoiceAndAppendsCodeToBusinessReceivable() throws Exception {
        DynamicObject bus = busBill();
        DynamicObject inv = pushInvoice(bus, "INV-1", auditorId);
        Map<String, Object> p = issued("INV-1", "C1", "N1", "226");
        p.put("pdfUrl", "http://pdf/1");
        p.put("invoiceDate", "2026-12-01 10:30:00");

        // A total of 226 equals the invoice's recamount, so this is the full-issue path.
        service.issueCallBack(list(p));

        DynamicObject saved = reload(inv);
        assertEquals("1", saved.getString("invoicestatus"));
        assertEquals("C1", saved.getString("invoicecode"));
        assertEquals("N1", saved.getString("invoiceno"));
        assertEquals("http://pdf/1", saved.getString("pdfurl"));
        // The expected Date is parsed with the same pattern, so the callback must turn that text
        // into the bizdate value.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:30:00"), saved.getDate("bizdate"));
        DynamicObjectCollection rows = busRows(bus);
        // Row 0 already held C0/N0, so the new code is appended after a comma; row 1 was empty and
        // gets the bare C1/N1.
        assertEquals("C0,C1", rows.get(0).getString("invoicecode"));
        assertEquals("N0,N1", rows.get(0).getString("invoiceno"));
        assertEquals("C1", rows.get(1).getString("invoicecode"));
        assertEquals("N1", rows.get(1).getString("invoiceno"));
        // An operation log row keyed by the invoice's id must exist after the callback.
        assertTrue(QueryServiceHelper.exists("bos_operatelog", new QFilter[]{new QFilter("billid", "=", inv.getPkValue())}));
    }

    @Test
    void issuedTotalBelowReceivableResetsInvoiceAndAlertsAuditor() {
        DynamicObject bus = busBill();
        DynamicObject inv = pushInvoice(bus, "INV-1", auditorId);
        // A serial number is stored first so the test can show that the reset clears it too.
        inv.set("serialno", "SN-OLD");
        save(inv);

        // A total of 200 is below the recamount of 226, so the invoice is reset to status "0" with
        // empty code and serial, and the auditor is sent partErrMsg with the invoice's key as xid.
        service.issueCallBack(list(issued("INV-1", "C1", "N1", "200")));

        DynamicObject saved = reload(inv);
        assertEquals("0", saved.getString("invoicestatus"));
        assertEquals("", saved.getString("invoicecode"));
        assertEquals("", saved.getString("serialno"));
        DynamicObject msg = BusinessDataServiceHelper.loadSingle("msg_message", "receiver,xid,content",
                new QFilter[]{new QFilter("receiver", "=", auditorId)});
        assertNotNull(msg);
        assertEquals(inv.getPkValue().toString(), msg.getString("xid"));
        assertEquals(InvoiceSplitter.partErrMsg(), msg.getString("content"));
        // The reset writes nothing back, so the receivable still shows only C0.
        assertEquals("C0", busRows(bus).get(0).getString("invoicecode"));

        // a part-error notice below the amount only sets the status; the issued data is not written
        DynamicObject other = save(invoice("INV-2", "0", "226"));
        Map<String, Object> p = issued("INV-2", "C2", "N2", "100");
        // With isPartErr the same kind of shortfall (100 < 226) only moves the status to "1"; the
        // code stays empty.
        p.put("isPartErr", Boolean.TRUE);
        service.issueCallBack(list(p));
        DynamicObject otherSaved = reload(other);
        assertEquals("1", otherSaved.getString("invoicestatus"));
        assertEquals("", otherSaved.getString("invoicecode"));
    }

    @Test
    void splitParentAndErrorDataChangeOnlyOnWithdrawal() {
        DynamicObject parent = save(invoice("INV-9", "9", "226"));
        DynamicObject failed = save(invoice("INV-E", "2", "226"));

        // An invoice in status "9" is left as it is by a plain issue callback, and no code is
        // written to it.
        service.issueCallBack(list(issued("INV-9", "C1", "N1", "226")));
        assertEquals("9", status(parent));
        assertEquals("", reload(parent).getString("invoicecode"));

        Map<String, Object> withdraw = issued("INV-9", "C1", "N1", "226");
        // With interfaceCode BILL_WITH_DRAW, the same map resets that invoice to "0".
        withdraw.put("interfaceCode", "BILL_WITH_DRAW");
        service.issueCallBack(list(withdraw));
        assertEquals("0", status(parent));

        // An invoice in status "2" ignores a plain callback with empty code and number; the same
        // map then gets the withdrawal code, and that resets it to "0".
        Map<String, Object> errData = issued("INV-E", "", "", "226");
        service.issueCallBack(list(errData));
        assertEquals("2", status(failed));
        errData.put("interfaceCode", "BILL_WITH_DRAW");
        service.issueCallBack(list(errData));
        assertEquals("0", status(failed));
    }

    /**
     * Builds an issued invoice (status "1", recamount 113) with one entry holding the given
     * unverified amount, plus a red invoice of -113 saved as billNo + "-R" and pointing back
     * through sourcebillid; redStatus sets that red invoice's status.
     */
    private DynamicObject writtenOffInvoice(String billNo, String unverified, String redStatus) {
        DynamicObject inv = invoice(billNo, "1", "113");
        inv.getDynamicObjectCollection("entry").addNew().set("e_unverifiedwriteoffamt", new BigDecimal(unverified));
        save(inv);
        DynamicObject red = invoice(billNo + "-R", redStatus, "-113");
        red.set("redinvoice", Boolean.TRUE);
        red.set("sourcebillid", inv.getPkValue());
        save(red);
        return inv;
    }

    private static Map<String, Object> billNo(String billNo) {
        Map<String, Object> p = new HashMap<>();
        p.put("billNo", billNo);
        return p;
    }

    @Test
    void writeoffCallBackMarksInvoiceWithUnverifiedAmountLeft() {
        // 50 unverified against a red invoice in status "1" gives status "7".
        DynamicObject inv = writtenOffInvoice("INV-W", "50", "1");

        service.writeoffCallBack(billNo("INV-W"));

        assertEquals("7", status(inv));
    }

    @Test
    void writeoffCallBackNeedsALiveRedInvoice() {
        DynamicObject settled = writtenOffInvoice("INV-A", "0", "1");
        DynamicObject redInvalid = writtenOffInvoice("INV-B", "50", "3");

        service.writeoffCallBack(billNo("INV-A"));
        service.writeoffCallBack(billNo("INV-B"));

        // With nothing unverified the invoice goes to "8"; when the red invoice is in status "3"
        // the original stays at "1".
        assertEquals("8", status(settled));
        assertEquals("1", status(redInvalid));
        KDBizException e = assertThrows(KDBizException.class, () -> service.writeoffCallBack(billNo("NONE")));
        // An unknown billNo throws a KDBizException whose message text is compared exactly.
        assertEquals("Invoice was not been found. billNo=NONE", e.getMessage());
    }

    @Test
    void abandonCallBackInvalidatesInvoiceAndClearsItsCodeFromBusinessReceivable() {
        DynamicObject bus = busBill();
        DynamicObject inv = pushInvoice(bus, "INV-1", auditorId);
        // The invoice is issued first, so C1/N1 sit on the receivable rows before abandoning.
        service.issueCallBack(list(issued("INV-1", "C1", "N1", "226")));
        Map<String, Object> p = new HashMap<>();
        p.put("invoiceCode", "C1");
        p.put("invoiceNo", "N1");
        p.put("invoiceStatus", "1");
        // The lookup uses code and number only; an invoiceStatus of "1" leaves the invoice issued.
        service.abandonCallBack(p);
        assertEquals("1", status(inv));

        p.put("invoiceStatus", "2");
        // invoiceStatus "2" sets the invoice to "3" and strips C1/N1 from the rows, which brings
        // row 0 back to C0 and leaves row 1 empty.
        service.abandonCallBack(p);

        assertEquals("3", status(inv));
        DynamicObjectCollection rows = busRows(bus);
        assertEquals("C0", rows.get(0).getString("invoicecode"));
        assertEquals("N0", rows.get(0).getString("invoiceno"));
        assertEquals("", rows.get(1).getString("invoicecode"));
        assertEquals("", rows.get(1).getString("invoiceno"));
    }

    @Test
    void invalidCallBackInvalidatesParentOnceAllPartsAre() {
        DynamicObject parent = save(invoice("INV-P", "9", "300"));
        DynamicObject partA = invoice("INV-PA", "1", "100");
        // The parts are tied to the parent only through srcbillno, which equals the parent's
        // billno.
        partA.set("srcbillno", "INV-P");
        DynamicObject partB = invoice("INV-PB", "1", "200");
        partB.set("srcbillno", "INV-P");
        save(partA);
        save(partB);

        service.invalidCallBack(partA);
        assertEquals("3", status(partA));
        // While partB is still live, the parent keeps "9" and partA's reopen flag stays 0.
        assertEquals("9", status(parent));
        assertEquals(0, reload(partA).getInt("reopen"));

        service.invalidCallBack(partB);
        // Once both parts are invalid, the parent goes to "3" and both parts get reopen 1.
        assertEquals("3", status(parent));
        assertEquals(1, reload(partA).getInt("reopen"));
        assertEquals(1, reload(partB).getInt("reopen"));
    }

    @Test
    void unInvalidCallBackRestoresOfflineInvoiceOnly() {
        DynamicObject bus = busBill();
        DynamicObject offline = pushInvoice(bus, "INV-O", auditorId);
        offline.set("invoicestatus", "3");
        // Only this invoice is flagged offline; the other one has isoffline unset and must stay
        // invalid.
        offline.set("isoffline", Boolean.TRUE);
        offline.set("invoicecode", "C1");
        offline.set("invoiceno", "N1");
        save(offline);
        DynamicObject online = save(invoice("INV-N", "3", "226"));

        service.unInvalidCallBack(offline);
        service.unInvalidCallBack(online);

        assertEquals("1", status(offline));
        assertEquals("3", status(online));
        // Restoring the offline invoice writes its C1/N1 back onto the receivable rows, appended
        // to row 0's C0.
        assertEquals("C0,C1", busRows(bus).get(0).getString("invoicecode"));
        assertEquals("N1", busRows(bus).get(1).getString("invoiceno"));
    }

    @Test
    void busBillCodesFollowWriteBackAndClearByPosition() {
        DynamicObject bus = busBill();
        DynamicObject inv1 = pushInvoice(bus, "INV-1", auditorId);
        DynamicObject inv2 = pushInvoice(bus, "INV-2", auditorId);
        inv1.set("invoicecode", "C1");
        inv1.set("invoiceno", "N1");
        inv2.set("invoicecode", "C2");
        inv2.set("invoiceno", "N2");

        // Both invoices come from the same receivable, and their codes are appended in array
        // order, so row 0 gives "C0,C1,C2".
        service.writeBackBusBill(new DynamicObject[]{save(inv1), save(inv2)});
        DynamicObjectCollection rows = busRows(bus);
        assertEquals("C0,C1,C2", rows.get(0).getString("invoicecode"));
        assertEquals("C1,C2", rows.get(1).getString("invoicecode"));
        assertEquals("N1,N2", rows.get(1).getString("invoiceno"));

        // Clearing inv1 removes C1 and N1 together from each row's lists, so the two lists stay
        // the same length.
        service.clearSrcBusBill(reload(inv1));
        rows = busRows(bus);
        assertEquals("C0,C2", rows.get(0).getString("invoicecode"));
        assertEquals("N0,N2", rows.get(0).getString("invoiceno"));
        assertEquals("C2", rows.get(1).getString("invoicecode"));
        assertEquals("N2", rows.get(1).getString("invoiceno"));
    }

    @Test
    void clearingAnInvoiceMissingFromTheNumberListKeepsTheOtherCodes() {
        DynamicObject bus = busBill();
        DynamicObject inv1 = pushInvoice(bus, "INV-1", auditorId);
        inv1.set("invoicecode", "C1");
        inv1.set("invoiceno", "N1");
        service.writeBackBusBill(new DynamicObject[]{save(inv1)});
        DynamicObject inv2 = pushInvoice(bus, "INV-2", auditorId);
        inv2.set("invoicecode", "C2");
        inv2.set("invoiceno", "N2");

        // inv2 was never written back, so C2/N2 appear on no row; clearing it must leave the codes
        // of C0 and C1 in place.
        service.clearSrcBusBill(save(inv2));

        DynamicObjectCollection rows = busRows(bus);
        assertEquals("C0,C1", rows.get(0).getString("invoicecode"));
        assertEquals("N0,N1", rows.get(0).getString("invoiceno"));
        assertEquals("C1", rows.get(1).getString("invoicecode"));
    }
}
