/*
 * Checks which receivables FinArAdjustEarlyWarnDataSource reports. Each test builds receivables,
 * original bills, write-off records and invoices in a cleared store, linking them at entry level
 * with Links.add, and then runs buildFilter followed by getData. A receivable is expected to be
 * reported when the amount or local amount issued against it differs from its own. The issued
 * total counts linked original bills, write-off records and invoices, and only orgs whose ar_026
 * parameter is on are checked. warned() collects the bill numbers from a run with an empty filter
 * condition.
 */
package kd.fi.ar.business.warn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Links;

class FinArAdjustEarlyWarnDataSourceTest {
    /**
     * Org with ar_026 on, made fresh for each test after the store is emptied.
     */
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        org = org(true);
    }

    @Test
    void warnsReceivablesWhoseIssuedAmountsDifferFromTheirs() {
        // Issued 100/100 equals the receivable's 100/100, so MATCH is not reported; DIFF has 80
        // against 100.
        pushToOriginal(receivable(org, "MATCH", "1", "100", "100"), "100", "100");
        pushToOriginal(receivable(org, "DIFF", "1", "100", "100"), "80", "80");
        DynamicObject draft = receivable(org, "DRAFT", "1", "100", "100");
        // DRAFT is saved again as unaudited (A) before its push.
        draft.set("billstatus", "A");
        save(draft);
        pushToOriginal(draft, "80", "80");

        FinArAdjustEarlyWarnDataSource source = new FinArAdjustEarlyWarnDataSource();
        EarlyWarnContext context = new EarlyWarnContext();
        // The billstatus = C condition becomes filters that drop DRAFT here, while warned() with
        // no condition still reports it.
        List<QFilter> filters = source.buildFilter("ar_finarbill", new FilterCondition().add("billstatus", "=", "C"), context);
        List<DynamicObject> data = source.getData("ar_finarbill", filters, context);

        assertEquals(1, data.size());
        assertEquals("DIFF", data.get(0).getString("billno"));
        assertEquals(set("DIFF", "DRAFT"), warned());
    }

    @Test
    void parameterAr026OffOrMissingSkipsTheOrg() {
        DynamicObject off = org(false);
        // null saves no ar_026 row at all.
        DynamicObject missing = org(null);
        for (DynamicObject o : Arrays.asList(org, off, missing)) {
            String no = o == org ? "ON" : o == off ? "OFF" : "MISSING";
            DynamicObject bill = receivable(o, no, "1", "100", "100");
            pushToOriginal(bill, "80", "80");
            // A 90 invoice with no difference plus the 80 issued gives 170 against 100, so every
            // bill differs and only the org decides.
            invoice(bill, "1", "90", "90", "0");
        }
        assertEquals(set("ON"), warned());
    }

    @Test
    void aDifferenceInTheLocalAmountAloneWarns() {
        // Rate 7: the amounts match at 100, but local issued is 690 against 700.
        pushToOriginal(receivable(org, "LOCAL", "7", "100", "700"), "100", "690");
        pushToOriginal(receivable(org, "SAME", "7", "100", "700"), "100", "700");
        assertEquals(set("LOCAL"), warned());
    }

    @Test
    void writeOffRecordsJoinOrAddToOriginalEntries() {
        DynamicObject onlyRecord = receivable(org, "RECORD", "1", "100", "100");
        // recorded is not linked to onlyRecord; only the write-off record ties them.
        DynamicObject recorded = originalBill("30", "30");
        // RECORD counts only its record, 100 against 100, so it is not reported; the original's
        // own 30 is not added.
        writeOff(onlyRecord, recorded, "100", "100", 0L);
        DynamicObject both = receivable(org, "BOTH", "1", "100", "100");
        // BOTH: 60 linked plus 40 written off gives 100, so it is not reported.
        writeOff(both, pushToOriginal(both, "60", "60"), "40", "40", 0L);
        DynamicObject bothShort = receivable(org, "BOTH_SHORT", "1", "100", "100");
        // BOTH_SHORT: 60+30=90, so it is reported.
        writeOff(bothShort, pushToOriginal(bothShort, "60", "60"), "30", "30", 0L);
        DynamicObject excluded = receivable(org, "EXCLUDED_TYPE", "1", "100", "100");
        // EXCLUDED_TYPE: records of this write-off type are not counted, leaving 60 against 100.
        writeOff(excluded, pushToOriginal(excluded, "60", "60"), "40", "40", 1693749472343164928L);
        DynamicObject partly = receivable(org, "TWO_RECORDS", "1", "100", "100");
        // TWO_RECORDS: an unlinked original with nothing issued; the two records add up to
        // 60+40=100, so it is not reported.
        DynamicObject twice = originalBill("0", "0");
        writeOff(partly, twice, "60", "60", 0L);
        writeOff(partly, twice, "40", "40", 0L);

        assertEquals(set("BOTH_SHORT", "EXCLUDED_TYPE"), warned());
        // The stored original still shows 30 issued, so getData does not write record amounts
        // back.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(recorded.getPkValue(), "sim_original_bill");
        assertEquals(0, new BigDecimal("30").compareTo(entry(stored, "sim_original_bill_item").getBigDecimal("issuedamount")));
    }

    @Test
    void invoicedAmountsTakeTheAmountByRateLessTheDifference() {
        // In the match cases the invoice local amount less the difference equals the receivable's:
        // 105-5=100 and 710-10=700.
        invoice(receivable(org, "RATE1_MATCH", "1", "100", "100"), "1", "105", "105", "5");
        // Without the extra amount the invoice falls short by the difference: 100-5=95 here and
        // 700-10=690 for RATE7_DIFF.
        invoice(receivable(org, "RATE1_DIFF", "1", "100", "100"), "1", "100", "100", "5");
        invoice(receivable(org, "RATE7_MATCH", "7", "100", "700"), "7", "100", "710", "10");
        invoice(receivable(org, "RATE7_DIFF", "7", "100", "700"), "7", "100", "700", "10");
        assertEquals(set("RATE1_DIFF", "RATE7_DIFF"), warned());
    }

    private static Set<String> warned() {
        FinArAdjustEarlyWarnDataSource source = new FinArAdjustEarlyWarnDataSource();
        EarlyWarnContext context = new EarlyWarnContext();
        Set<String> billnos = new TreeSet<>();
        // With an empty FilterCondition only the data source's own rules decide; the TreeSet sorts
        // the numbers for set comparison.
        for (DynamicObject bill : source.getData("ar_finarbill", source.buildFilter("ar_finarbill", new FilterCondition(), context), context)) {
            billnos.add(bill.getString("billno"));
        }
        return billnos;
    }

    private static Set<String> set(String... billnos) {
        return new TreeSet<>(Arrays.asList(billnos));
    }

    /**
     * A null ar026 creates the org without a parameter row, to test a missing setting.
     */
    private static DynamicObject org(Boolean ar026) {
        DynamicObject org = save(BusinessDataServiceHelper.newDynamicObject("bos_org"));
        if (ar026 != null) {
            DynamicObject param = BusinessDataServiceHelper.newDynamicObject("bos_app_param");
            param.set("org", org);
            param.set("app", "ar");
            param.set("key", "ar_026");
            param.set("value", ar026);
            save(param);
        }
        return org;
    }

    /**
     * One entry row; rate and amounts are passed as strings to get exact BigDecimal values.
     */
    private static DynamicObject receivable(DynamicObject org, String billno, String rate, String amount, String localAmount) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        bill.set("org", org);
        bill.set("billno", billno);
        bill.set("billstatus", "C");
        bill.set("exchangerate", new BigDecimal(rate));
        DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
        row.set("e_amount", new BigDecimal(amount));
        row.set("e_localamt", new BigDecimal(localAmount));
        return save(bill);
    }

    private static DynamicObject originalBill(String issued, String localIssued) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObject row = bill.getDynamicObjectCollection("sim_original_bill_item").addNew();
        row.set("issuedamount", new BigDecimal(issued));
        row.set("fromissuedamount", new BigDecimal(localIssued));
        return save(bill);
    }

    /**
     * Links the receivable's first entry row to the new original bill's first item, as a push
     * would, and returns the original bill.
     */
    private static DynamicObject pushToOriginal(DynamicObject receivable, String issued, String localIssued) {
        DynamicObject bill = originalBill(issued, localIssued);
        Links.add("ar_finarbill", receivable.getPkValue(), entry(receivable, "entry").getPkValue(),
                "sim_original_bill", bill.getPkValue(), entry(bill, "sim_original_bill_item").getPkValue());
        return bill;
    }

    /**
     * The record ties the two bills by entry ids (billentryid, assbillentryid), not by a link;
     * type goes to writeofftypeid.
     */
    private static void writeOff(DynamicObject receivable, DynamicObject original, String amount, String localAmount, long type) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ar_originalwfrecord");
        record.set("writeofftypeid", type);
        DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("billentryid", entry(receivable, "entry").getPkValue());
        row.set("assbillentryid", entry(original, "sim_original_bill_item").getPkValue());
        row.set("assverifyamt", new BigDecimal(amount));
        row.set("assverifylocamt", new BigDecimal(localAmount));
        save(record);
    }

    private static void invoice(DynamicObject receivable, String rate, String amount, String localAmount, String diff) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("ar_invoice");
        invoice.set("exchangerate", new BigDecimal(rate));
        DynamicObject row = invoice.getDynamicObjectCollection("entry").addNew();
        row.set("e_amount", new BigDecimal(amount));
        row.set("e_localamt", new BigDecimal(localAmount));
        row.set("e_diffamount", new BigDecimal(diff));
        save(invoice);
        // The link is added after saving and reads the pk of the saved row.
        Links.add("ar_finarbill", receivable.getPkValue(), entry(receivable, "entry").getPkValue(),
                "ar_invoice", invoice.getPkValue(), row.getPkValue());
    }

    /**
     * First row of the named entry; every builder here makes exactly one.
     */
    private static DynamicObject entry(DynamicObject bill, String entryName) {
        return bill.getDynamicObjectCollection(entryName).get(0);
    }

    /**
     * Returns obj so that builders can save and return in one step.
     */
    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
