/*
 * Exercises InvoiceCloudCallBackService.issueCallBack when one issued invoice comes back from the
 * cloud as several parts, each carrying its own invoice code and items. Each test starts from an
 * emptied stub entity store, saves the records it needs, feeds a list of callback maps built by
 * part and item, then reloads invoices and business bills to check statuses, codes, amounts and
 * entry links. The cases cover an item-ID split of a pushed invoice and of an unpushed one, a
 * merge by goods name and code, a mix of both, a zero part that resets the invoice, and refusal
 * while a mutex lock is held.
 */
package kd.fi.ar.business.invoice;

import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.assertAmt;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.busBill;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.busRows;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.invoice;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.issued;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.list;
import static kd.fi.ar.TestRecords.reload;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.pushInvoice;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.save;
import static kd.fi.ar.business.invoice.InvoiceCloudCallBackServiceTest.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.TestRecords;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.MutexLockHelper;

class InvoiceSplitterTest {
    /**
     * JUnit 5 makes a new test instance per test method by default, so each test gets its own
     * service object.
     */
    private final InvoiceCloudCallBackService service = new InvoiceCloudCallBackService();
    /**
     * Primary key of a saved bos_user; it becomes the auditor of plain invoices and pushed ones,
     * and the tests check that it reaches a pushed part and is the receiver of the alert message.
     */
    private Object auditorId;
    private Object orgId;

    @BeforeEach
    void setUp() {
        // Clearing first keeps whole-store counts exact, such as loading every ar_invoice and
        // expecting one, since only this test's records remain.
        kd.bos.stub.EntityStore.clear();
        auditorId = TestRecords.save("bos_user").getPkValue();
        orgId = TestRecords.save("bos_org").getPkValue();
    }

    /**
     * Builds one callback item line. itemID is the string form of an invoice entry primary key;
     * the merge-path tests pass null and match lines by goods name and code instead. The tax rate
     * is fixed at 0.13, and amounts are parsed as BigDecimal so values such as "-1.3" stay exact.
     */
    private static Map<String, Object> item(Object itemId, String num, String price, String amount, String tax) {
        Map<String, Object> item = new HashMap<>();
        // A null ID stays null rather than becoming the text "null", so no entry can be matched by
        // ID.
        item.put("itemID", itemId == null ? null : itemId.toString());
        item.put("num", new BigDecimal(num));
        item.put("unitPrice", new BigDecimal(price));
        item.put("taxRate", new BigDecimal("0.13"));
        item.put("detailAmount", new BigDecimal(amount));
        item.put("taxAmount", new BigDecimal(tax));
        return item;
    }

    /**
     * Builds one issued part of the callback on top of issued(), adding the total tax, the
     * split/merge flag and the item list. Tests pass flag "1" in item-ID split cases and "2" in
     * merge cases.
     */
    @SafeVarargs
    private static Map<String, Object> part(String billNo, String code, String total, String totalTax, String flag,
                                            Map<String, Object>... items) {
        // The invoice number is derived from the code, "C2" giving "N2"; an empty code also gives
        // an empty number, which the zero-part test relies on.
        Map<String, Object> p = issued(billNo, code, code.isEmpty() ? "" : "N" + code, total);
        p.put("totalTaxAmount", new BigDecimal(totalTax));
        p.put("splitOrMergeFlag", flag);
        p.put("items", Arrays.asList(items));
        return p;
    }

    /**
     * Returns the invoices the split created. They share the original's srcbillno, and excluding
     * the original's id leaves only the new parts.
     */
    private static DynamicObject[] parts(String srcBillNo, Object originalId) {
        return BusinessDataServiceHelper.load("ar_invoice", "id", new QFilter[]{new QFilter("srcbillno", "=", srcBillNo),
                new QFilter("id", "!=", originalId)});
    }

    /**
     * An invoice not pushed from a business bill, with org, auditor and an exchange rate of 1 set;
     * it is not saved here, so callers add entries and save it themselves.
     */
    private DynamicObject plainInvoice(String billNo, String recAmount) {
        DynamicObject inv = invoice(billNo, "0", recAmount);
        inv.set("org", orgId);
        inv.set("auditor", auditorId);
        inv.set("exchangerate", BigDecimal.ONE);
        return inv;
    }

    @Test
    void splitByItemIdKeepsFirstPartAndPushesTheOthers() {
        DynamicObject bus = busBill();
        DynamicObject inv = pushInvoice(bus, "INV-S", auditorId);
        DynamicObjectCollection entries = reload(inv).getDynamicObjectCollection("entry");

        // Each part covers one entry of the pushed invoice: the C1 part is expected to stay on the
        // original and the C2 part to become a new invoice.
        service.issueCallBack(list(part("INV-S", "C1", "113", "13", "1", item(entries.get(0).getPkValue(), "10", "10", "100", "13")),
                part("INV-S", "C2", "113", "13", "1", item(entries.get(1).getPkValue(), "10", "10", "100", "13"))));

        DynamicObjectCollection busEntries = busRows(bus);
        DynamicObject original = reload(inv);
        assertEquals("1", original.getString("invoicestatus"));
        assertEquals("C1", original.getString("invoicecode"));
        assertAmt("113", original.get("recamount"));
        assertAmt("13", original.get("tax"));
        assertEquals(1, original.getDynamicObjectCollection("entry").size());
        DynamicObject row = original.getDynamicObjectCollection("entry").get(0);
        assertEquals(busEntries.get(0).getLong("id"), row.getLong("e_sourcebillentryid"));
        // Tax-inclusive unit price = unit price 10 × (1 + tax rate 0.13) = 11.3.
        assertAmt("11.3", row.get("e_taxunitprice"));

        DynamicObject[] pushed = parts("INV-S", inv.getPkValue());
        assertEquals(1, pushed.length);
        DynamicObject part = reload(pushed[0]);
        assertEquals("1", part.getString("invoicestatus"));
        assertEquals(auditorId, part.getDynamicObject("auditor").getPkValue());
        assertEquals("C2", part.getString("invoicecode"));
        assertAmt("113", part.get("recamount"));
        assertAmt("13", part.get("tax"));
        assertEquals(1, part.getDynamicObjectCollection("entry").size());
        row = part.getDynamicObjectCollection("entry").get(0);
        assertEquals(busEntries.get(1).getLong("id"), row.getLong("e_sourcebillentryid"));
        assertAmt("100", row.get("e_amount"));
        assertAmt("13", row.get("e_tax"));
        // Business bill entry 0 expects C1 appended after its existing C0 with a comma, while
        // entry 1 carries only C2.
        assertEquals("C0,C1", busEntries.get(0).getString("invoicecode"));
        assertEquals("C2", busEntries.get(1).getString("invoicecode"));

        // the pushed part is numbered on save, so the write-off callback finds it by that number
        assertNotEquals("", part.getString("billno"));
        // A red invoice with a negative amount that points at the pushed part through
        // sourcebillid; the write-off callback by the part's bill number should move the part to
        // status "7" and leave the original at "1".
        DynamicObject red = invoice(part.getString("billno") + "-R", "1", "-113");
        red.set("redinvoice", Boolean.TRUE);
        red.set("sourcebillid", part.getPkValue());
        save(red);
        service.writeoffCallBack(Collections.<String, Object>singletonMap("billNo", part.getString("billno")));
        assertEquals("7", status(part));
        assertEquals("1", status(original));
    }

    @Test
    void splitByItemIdClonesAnInvoiceThatWasNotPushed() {
        // A box unit converting to 12 base units (numerator 12, denominator 1), so the clone's
        // base quantity can be traced.
        DynamicObject baseUnit = TestRecords.save("bd_measureunit");
        DynamicObject box = TestRecords.save("bd_measureunit");
        DynamicObject material = BusinessDataServiceHelper.newDynamicObject("bd_material");
        material.set("baseunit", baseUnit.getPkValue());
        save(material);
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_measureunitconv");
        conv.set("measureunit", box.getPkValue());
        conv.set("baseunit", baseUnit.getPkValue());
        conv.set("numerator", new BigDecimal("12"));
        conv.set("denominator", BigDecimal.ONE);
        save(conv);
        DynamicObject inv = plainInvoice("INV-C", "339");
        DynamicObjectCollection rows = inv.getDynamicObjectCollection("entry");
        rows.addNew().set("e_itemname", "bolt");
        DynamicObject boxes = rows.addNew();
        boxes.set("e_material", material.getPkValue());
        boxes.set("e_measureunit", box.getPkValue());
        save(inv);
        Object e0 = rows.get(0).getPkValue();
        Object e1 = rows.get(1).getPkValue();

        // The second part takes 5 boxes of the material entry; 5 × 12 gives the 60 base units
        // asserted on the clone row.
        service.issueCallBack(list(part("INV-C", "C1", "113", "13", "1", item(e0, "10", "10", "100", "13")),
                part("INV-C", "C2", "226", "26", "1", item(e1, "5", "40", "200", "26"))));

        DynamicObject original = reload(inv);
        // The original gets its own bill number as srcbillno, which is how parts() finds the
        // clone.
        assertEquals("INV-C", original.getString("srcbillno"));
        assertAmt("113", original.get("recamount"));
        assertEquals(1, original.getDynamicObjectCollection("entry").size());
        DynamicObject[] clones = parts("INV-C", inv.getPkValue());
        assertEquals(1, clones.length);
        DynamicObject clone = reload(clones[0]);
        assertNotEquals("INV-C", clone.getString("billno"));
        assertAmt("226", clone.get("recamount"));
        assertAmt("26", clone.get("tax"));
        DynamicObject row = clone.getDynamicObjectCollection("entry").get(0);
        // The clone row keeps a link to the original's entry by its primary key, compared here as
        // a string.
        assertEquals(e1.toString(), row.getString("e_sourcebillentryid"));
        assertAmt("200", row.get("e_amount"));
        assertAmt("60", row.get("e_baseunitqty"));
    }

    @Test
    void mergePathMatchesEntriesByGoodsNameAndCode() {
        // The merge codes 01 and 02 are what the callback items' goodsCode values are matched
        // against.
        DynamicObject tc1 = BusinessDataServiceHelper.newDynamicObject("bd_taxclass");
        tc1.set("mergecode", "01");
        DynamicObject tc2 = BusinessDataServiceHelper.newDynamicObject("bd_taxclass");
        tc2.set("mergecode", "02");
        save(tc1);
        save(tc2);
        DynamicObject inv = plainInvoice("INV-M", "158.2");
        DynamicObjectCollection rows = inv.getDynamicObjectCollection("entry");
        DynamicObject bolt = rows.addNew();
        bolt.set("e_itemname", "bolt");
        bolt.set("e_taxclass", tc1.getPkValue());
        DynamicObject nut = rows.addNew();
        nut.set("e_itemname", "nut");
        nut.set("e_taxclass", tc2.getPkValue());
        nut.set("e_invspectype", "M8");
        save(inv);
        Map<String, Object> boltItem = item(null, "10", "10", "100", "13");
        boltItem.put("goodsName", "*hardware*bolt");
        boltItem.put("goodsCode", "01");
        // A discount line (discountType "1") on the same goods nets into the bolt row: amount 100
        // − 10 = 90, tax 13 − 1.3 = 11.7, total 101.7, and a discount amount of 10 + 1.3 = 11.3.
        Map<String, Object> discount = item(null, "0", "0", "-10", "-1.3");
        discount.put("goodsName", "*hardware*bolt");
        discount.put("goodsCode", "01");
        discount.put("discountType", "1");
        Map<String, Object> nutItem = item(null, "5", "10", "50", "6.5");
        nutItem.put("goodsName", "*hardware*nut");
        nutItem.put("goodsCode", "02");
        // specModel M8 matches the nut entry's e_invspectype.
        nutItem.put("specModel", "M8");

        service.issueCallBack(list(part("INV-M", "C1", "101.7", "11.7", "2", boltItem, discount),
                part("INV-M", "C2", "56.5", "6.5", "2", nutItem)));

        // On the merge path the original moves to status "9" and both parts become new invoices,
        // two in all.
        assertEquals("9", status(inv));
        DynamicObject[] parts = parts("INV-M", inv.getPkValue());
        assertEquals(2, parts.length);
        Set<Long> partIds = new HashSet<>();
        Map<String, DynamicObject> byCode = new HashMap<>();
        for (DynamicObject p : parts) {
            DynamicObject loaded = reload(p);
            partIds.add(loaded.getLong("id"));
            byCode.put(loaded.getString("invoicecode"), loaded);
            assertEquals(1, loaded.getDynamicObjectCollection("entry").size());
            }
        // Both part invoices must be recorded as BOTP targets of the original, exactly that set of
        // ids.
        assertEquals(partIds, BOTPHelper.findTarBillIds("ar_invoice", inv.getLong("id"), "ar_invoice"));
        DynamicObject partA = byCode.get("C1");
        assertAmt("101.7", partA.get("recamount"));
        assertAmt("90", partA.get("amount"));
        DynamicObject boltRow = partA.getDynamicObjectCollection("entry").get(0);
        assertEquals("bolt", boltRow.getString("e_itemname"));
        assertAmt("90", boltRow.get("e_amount"));
        assertAmt("11.7", boltRow.get("e_tax"));
        assertAmt("11.3", boltRow.get("e_discountamount"));
        DynamicObject nutRow = byCode.get("C2").getDynamicObjectCollection("entry").get(0);
        assertEquals("nut", nutRow.getString("e_itemname"));
        // 50 + 6.5 tax = 56.5.
        assertAmt("56.5", nutRow.get("e_recamount"));
    }

    @Test
    void mergePathKeepsTheItemIdPartOfAnInvoiceThatWasNotPushed() {
        DynamicObject tc = BusinessDataServiceHelper.newDynamicObject("bd_taxclass");
        tc.set("mergecode", "01");
        save(tc);
        DynamicObject inv = plainInvoice("INV-K", "169.5");
        DynamicObjectCollection rows = inv.getDynamicObjectCollection("entry");
        // Both entries share merge code 01; only the second has the name nut, so the merge item
        // can pick it by name while the first entry is taken by item ID.
        rows.addNew().set("e_taxclass", tc.getPkValue());
        rows.addNew().set("e_taxclass", tc.getPkValue());
        rows.get(1).set("e_itemname", "nut");
        save(inv);
        Map<String, Object> nutItem = item(null, "5", "10", "50", "6.5");
        nutItem.put("goodsName", "*hardware*nut");
        nutItem.put("goodsCode", "01");

        service.issueCallBack(list(part("INV-K", "C1", "113", "13", "1", item(rows.get(0).getPkValue(), "10", "10", "100", "13")),
                part("INV-K", "C2", "56.5", "6.5", "2", nutItem)));

        DynamicObject[] parts = parts("INV-K", inv.getPkValue());
        assertEquals(2, parts.length);
        for (DynamicObject p : parts) {
            DynamicObject loaded = reload(p);
            // The invoice code is the failure message, which shows which part had the wrong entry
            // count.
            assertEquals(1, loaded.getDynamicObjectCollection("entry").size(), loaded.getString("invoicecode"));
        }
    }

    @Test
    void partsBelowReceivableResetInvoiceAndAlertAuditor() {
        DynamicObject bus = busBill();
        DynamicObject inv = pushInvoice(bus, "INV-S", auditorId);
        DynamicObjectCollection entries = reload(inv).getDynamicObjectCollection("entry");

        service.issueCallBack(list(part("INV-S", "C1", "113", "13", "1", item(entries.get(0).getPkValue(), "10", "10", "100", "13")),
                part("INV-S", "", "0", "0", "1", item(entries.get(1).getPkValue(), "0", "0", "0", "0"))));

        // The invoice resets to status "0", no part invoice is saved, one message goes to the
        // auditor keyed by the invoice id in xid, and business entry 0 keeps only C0.
        assertEquals("0", status(inv));
        assertEquals(1, BusinessDataServiceHelper.load("ar_invoice", "id", null).length);
        assertEquals(1, BusinessDataServiceHelper.load("msg_message", "receiver",
                new QFilter[]{new QFilter("receiver", "=", auditorId), new QFilter("xid", "=", inv.getPkValue().toString())}).length);
        assertEquals("C0", busRows(bus).get(0).getString("invoicecode"));
    }

    @Test
    void issueCallBackRefusesWhileAnotherCallHoldsTheInvoice() {
        DynamicObject inv = save(plainInvoice("INV-L", "113"));
        Set<Long> keys = Collections.singleton(inv.getLong("id"));
        // Holds the invoice's id under the "issuecallback" lock, as a concurrent call would,
        // before calling the service.
        MutexLockHelper.requireMutex("ar_invoice", keys, "issuecallback", "held by another call");
        try {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> service.issueCallBack(list(issued("INV-L", "C1", "N1", "113"))));
            assertEquals("In progress, try again later...", e.getMessage());
        } finally {
            // Released in finally so the lock is freed even when an assertion fails.
            MutexLockHelper.batchRelease("ar_invoice", keys, "issuecallback");
        }
        // The refused call leaves the status unchanged.
        assertEquals("0", status(inv));
    }
}
