/*
 * Exercises BadDebtAccrualService.badDebtAccrual, which writes one bad-debt prepare bill per
 * source bill for an org and period. setUp saves an org, a currency with two-decimal amounts, a
 * rate table, a customer, two consecutive monthly periods, a policy and a scheme record; helpers
 * then save receivables, collections, advances and settlement records and run the service with
 * schemes built in code. The tests check rates by age band, rounding, carry-over from the previous
 * period, individual and entry-level schemes, offsetting against collections, settlements after
 * period end, the other source entities, and the refusals reported in the result.
 */
package kd.fi.ar.business.service.baddebtnew;

import static kd.fi.ar.TestRecords.date;
import static kd.fi.ar.TestRecords.reload;
import static kd.fi.ar.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.EntityStore;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.baddebtnew.AccrualResult;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.helper.MutexLockHelper;

public class BadDebtAccrualServiceTest {
    /**
     * Entity key of the prepare bills every test loads and counts.
     */
    static final String PB = "ar_baddebtpreparebill";
    DynamicObject org;
    DynamicObject cny;
    DynamicObject rateTable;
    DynamicObject customer;
    DynamicObject dec;
    DynamicObject jan;
    DynamicObject agingScheme;

    static Long pk(DynamicObject obj) {
        // The cast assumes the store hands out Long keys; any other key type would throw
        // ClassCastException.
        return (Long) obj.getPkValue();
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext.get().setCurrUserId(7L);
        org = save("bos_org", "number", "O1");
        // Amount precision 2 is what rounds accrued amounts to cents, as in 12.3457 becoming
        // 12.35.
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        rateTable = save("bd_exratetable", "number", "T1");
        customer = save("bd_customer", "number", "C1");
        DynamicObject periodType = save("bd_period_type", "number", "M");
        dec = save("bd_period", "periodtype", periodType, "periodyear", 2025, "periodnumber", 12,
                "begindate", date(2025, 12, 1), "enddate", date(2025, 12, 31));
        jan = save("bd_period", "periodtype", periodType, "periodyear", 2026, "periodnumber", 1,
                "begindate", date(2026, 1, 1), "enddate", date(2026, 1, 31));
        // The policy ties the org to this currency, and the first test checks it as the prepare
        // bill's basecurrency.
        save("ar_policy", "org", org, "currency", cny, "status", "C");
        agingScheme = save("ar_accrualscheme", "number", "S1");
    }

    /** An audited receivable of the customer with one entry per amount pair (receivable, unsettled). */
    DynamicObject receivable(String billNo, Date bizDate, Object customerPk, BigDecimal... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        // Flat name/value pairs set onto the header in order.
        Object[] fields = {"org", org, "billno", billNo, "billstatus", "C", "bizdate", bizDate, "bookdate", bizDate,
                "asstacttype", "bd_customer", "asstact", customerPk, "currency", cny, "exratetable", rateTable,
                "exchangerate", BigDecimal.ONE, "quotation", "0", "isperiod", false};
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
        // amounts must come in pairs; an odd count reads past the array and throws. Original and
        // local amounts are set equal because the exchange rate is 1.
        for (int i = 0; i < amounts.length; i += 2) {
            DynamicObject entry = new DynamicObject(bill.getDynamicObjectCollection("entry").getDynamicObjectType());
            entry.set("e_recamount", amounts[i]);
            entry.set("e_reclocalamt", amounts[i]);
            entry.set("e_unsettleamt", amounts[i + 1]);
            entry.set("e_unsettlelocalamt", amounts[i + 1]);
            bill.getDynamicObjectCollection("entry").add(entry);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }

    static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    /** Aging scheme as the accrual form builds it: up to 30 days 1%, up to 90 days 5%, beyond 20%. */
    AccrualScheme aging() {
        AccrualScheme scheme = new AccrualScheme();
        scheme.setEntityKey("ar_finarbill");
        scheme.setAccrualType("2");
        scheme.setAccrualSchemeId(pk(agingScheme));
        scheme.setAccrualFrequency("month");
        scheme.setAgingDateEntity("bizdate");
        Map<Integer, String> ranges = new HashMap<>();
        Map<Integer, BigDecimal> percents = new HashMap<>();
        ranges.put(30, "0-30");
        percents.put(30, amt("1"));
        ranges.put(90, "31-90");
        percents.put(90, amt("5"));
        ranges.put(99999, "90+");
        percents.put(99999, amt("20"));
        scheme.setAgingRange(ranges);
        scheme.setAccrualPercentForScheme(percents);
        return scheme;
    }

    AccrualResult run(DynamicObject period, DynamicObject prePeriod, AccrualScheme... schemes) {
        // A null prePeriod means no previous-period figures are passed. The schemes are copied
        // into a mutable ArrayList, and the false flag and date are passed unchanged on every run.
        return new BadDebtAccrualService(pk(org), pk(period)).badDebtAccrual(prePeriod == null ? null : pk(prePeriod),
                new ArrayList<>(Arrays.asList(schemes)), false, pk(rateTable), date(2026, 1, 31));
    }

    /** The period's prepare bill of a source bill (exactly one). */
    DynamicObject preparebill(DynamicObject period, DynamicObject source) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(PB, "*", new QFilter[] {new QFilter("period", "=", pk(period)),
                new QFilter("sourcebillid", "=", pk(source))});
        // Fails the test when the bill has no prepare bill or more than one in the period.
        assertEquals(1, bills.length);
        return bills[0];
    }

    static void assertAmt(String expected, Object actual) {
        // compareTo ignores scale, so "10" matches 10.00.
        assertEquals(0, amt(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void accrualRunSavesAuditedPrepareBillsAndReplacesThemOnRerun() {
        DynamicObject bill = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1000"), amt("1000"));

        AccrualResult result = run(jan, null, aging());

        assertTrue(result.isSuccess(), result.getErrorMsg());
        DynamicObject pb = preparebill(jan, bill);
        assertEquals("C", pb.getString("billstatus"));
        assertEquals("AR-1", pb.getString("billno"));
        assertEquals("aging", pb.getString("accrualmethod"));
        assertAmt("1000", pb.get("standardamt"));
        // 1000 × 1% for an 11-day-old bill = 10.00.
        assertAmt("10.00", pb.get("curaccruedamt"));
        assertAmt("10.00", pb.get("curaccrualamt"));
        assertEquals(pk(cny), pb.getLong("basecurrency"));

        // Rerunning the same period is expected to replace the bill: a new primary key, yet still
        // one prepare bill in the store.
        assertTrue(run(jan, null, aging()).isSuccess());
        DynamicObject again = preparebill(jan, bill);
        assertFalse(pb.getPkValue().equals(again.getPkValue()));
        assertEquals(1, BusinessDataServiceHelper.load(PB, "id", null).length);
    }

    @Test
    void agingSchemeTakesRangeAndPercentByAgeRoundedToCurrencyPrecision() {
        DynamicObject young = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1234.57"), amt("1234.57"));
        DynamicObject old = receivable("AR-2", date(2025, 11, 15), pk(customer), amt("333.33"), amt("333.33"), amt("100"), amt("100"));

        assertTrue(run(jan, null, aging()).isSuccess());

        DynamicObject youngPb = preparebill(jan, young);
        assertEquals("0-30", youngPb.getString("agingrange"));
        assertAmt("1", youngPb.get("accrualpercent"));
        // 1234.57 × 1% = 12.3457, rounded to 12.35.
        assertAmt("12.35", youngPb.get("curaccruedamt"));
        DynamicObject oldPb = preparebill(jan, old);
        assertEquals("31-90", oldPb.getString("agingrange"));
        assertAmt("5", oldPb.get("accrualpercent"));
        // 333.33 × 5% = 16.6665 → 16.67 and 100 × 5% = 5.00; the head total 21.67 is the sum of
        // the rounded entries.
        assertAmt("21.67", oldPb.get("curaccruedamt"));
        List<DynamicObject> entries = oldPb.getDynamicObjectCollection("entry");
        assertEquals(2, entries.size());
        assertEquals("31-90", entries.get(0).getString("e_agingrange"));
        assertAmt("16.67", entries.get(0).get("e_curaccruedamt"));
        assertAmt("5.00", entries.get(1).get("e_curaccruedamt"));
    }

    @Test
    void lastPeriodAccrualIsCarriedAndABillSettledSinceIsWrittenOff() {
        DynamicObject kept = receivable("AR-1", date(2025, 12, 10), pk(customer), amt("1000"), amt("1000"));
        DynamicObject settled = receivable("AR-2", date(2025, 12, 20), pk(customer), amt("500"), amt("500"));
        // The earlier period is accrued first so the next run has last-period figures to carry.
        // Its 1% fits an age counted to that period's end (21 days).
        assertTrue(run(dec, null, aging()).isSuccess());
        assertAmt("10.00", preparebill(dec, kept).get("curaccruedamt"));
        DynamicObject loaded = reload(settled);
        // Settling AR-2 in full before the next run turns its accrual into a write-off.
        loaded.getDynamicObjectCollection("entry").get(0).set("e_unsettleamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {loaded});

        AccrualResult result = run(jan, dec, aging());

        assertTrue(result.isSuccess(), result.getErrorMsg());
        DynamicObject keptPb = preparebill(jan, kept);
        assertEquals("31-90", keptPb.getString("agingrange"));
        // At the next period end the bill is 52 days old: 1000 × 5% = 50, minus the 10 carried =
        // 40 this period.
        assertAmt("50.00", keptPb.get("curaccruedamt"));
        assertAmt("10.00", keptPb.get("lastaccruedamt"));
        assertAmt("40.00", keptPb.get("curaccrualamt"));
        DynamicObject settledPb = preparebill(jan, settled);
        assertAmt("0", settledPb.get("curaccruedamt"));
        assertAmt("5.00", settledPb.get("lastaccruedamt"));
        // Nothing accrues now, so the 5.00 from last period (500 × 1%) is reversed as −5.00, and
        // the bill is still saved audited.
        assertAmt("-5.00", settledPb.get("curaccrualamt"));
        assertEquals("C", settledPb.getString("billstatus"));
    }

    @Test
    void individualSchemeTakesItsBillOutOfTheAgingScheme() {
        DynamicObject normal = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1000"), amt("1000"));
        DynamicObject doubtful = receivable("AR-2", date(2026, 1, 20), pk(customer), amt("400"), amt("400"));
        AccrualScheme individual = new AccrualScheme();
        individual.setEntityKey("ar_finarbill");
        individual.setAccrualType("1");
        individual.setAgingDateEntity("bizdate");
        individual.setAccrualPercentForIndividual(amt("50"));
        individual.setIndividualReason("lawsuit");
        individual.setCondition(new QFilter("billno", "=", "AR-2"));

        // The individual scheme is listed before the aging scheme. The run must succeed, so AR-2,
        // taken at 50% (400 → 200.00), is not also counted by the aging scheme; otherwise the
        // duplicate refusal seen later would apply.
        assertTrue(run(jan, null, individual, aging()).isSuccess());

        DynamicObject doubtfulPb = preparebill(jan, doubtful);
        assertEquals("individual", doubtfulPb.getString("accrualmethod"));
        assertEquals("lawsuit", doubtfulPb.getString("individualreason"));
        assertAmt("200.00", doubtfulPb.get("curaccruedamt"));
        assertEquals("aging", preparebill(jan, normal).getString("accrualmethod"));
    }

    @Test
    void entriesOfOneBillTakenByTwoSchemesAreMergedIntoOneBill() {
        DynamicObject bill = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("100"), amt("100"), amt("200"), amt("200"));
        DynamicObject loaded = reload(bill);
        List<DynamicObject> rows = loaded.getDynamicObjectCollection("entry");
        AccrualScheme[] schemes = new AccrualScheme[2];
        for (int i = 0; i < 2; i++) {
            Object material = save("bd_material", "number", "M" + i).getPkValue();
            rows.get(i).set("e_material", material);
            schemes[i] = new AccrualScheme();
            schemes[i].setEntityKey("ar_finarbill");
            schemes[i].setAccrualType("1");
            schemes[i].setAgingDateEntity("bizdate");
            schemes[i].setAccrualPercentForIndividual(amt(i == 0 ? "50" : "10"));
            // Each scheme takes one entry by its material: entry 0 at 50% and entry 1 at 10%.
            schemes[i].setCondition(new QFilter("entry.e_material", "=", material));
        }
        SaveServiceHelper.save(new DynamicObject[] {loaded});

        assertTrue(run(jan, null, schemes).isSuccess());

        DynamicObject pb = preparebill(jan, bill);
        assertEquals(2, pb.getDynamicObjectCollection("entry").size());
        // 100 × 50% + 200 × 10% = 70.00 on one prepare bill with two entries, standard amount 100
        // + 200 = 300.
        assertAmt("70.00", pb.get("curaccruedamt"));
        assertAmt("300", pb.get("standardamt"));
        assertEquals("C", pb.getString("billstatus"));
    }

    /** An audited advance collection (receiving type 101) of the payer, unsettled by the amount. */
    void collection(Object payer, String amount) {
        DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("cas_recbill");
        rec.set("billstatus", "D");
        rec.set("bizdate", date(2026, 1, 10));
        rec.set("payer", payer);
        rec.set("currency", cny);
        DynamicObject entry = new DynamicObject(rec.getDynamicObjectCollection("entry").getDynamicObjectType());
        // A new receiving type record is saved for each collection.
        entry.set("e_receivingtype", save("cas_receivingtype", "biztype", "101", "ispartreceivable", "1"));
        entry.set("e_settleorg", org);
        entry.set("e_unsettledamt", amt(amount));
        rec.getDynamicObjectCollection("entry").add(entry);
        SaveServiceHelper.save(new DynamicObject[] {rec});
    }

    /** Aging scheme offsetting receivables against collections of the same customer (and currency). */
    AccrualScheme offsettingAging(QFilter condition) {
        AccrualScheme scheme = aging();
        scheme.setCondition(condition);
        scheme.setOffset(true);
        scheme.setOffsetBillEntity("ar_finarbill");
        scheme.getOffsetedField().add("asstact");
        scheme.getOffsetFieldForRecBill().add("payer");
        // The receivable's asstact is paired with the collection's payer, so only a collection
        // from the same customer can offset its receivable.
        scheme.getOffsetVoList().add(new AccrualOffsetVo("asstact", "payer", "payer", false));
        return scheme;
    }

    @Test
    void offsettingSchemeNetsACollectionAgainstTheReceivableWithTheSameKey() {
        DynamicObject other = save("bd_customer", "number", "C2");
        DynamicObject bill = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1000"), amt("1000"));
        DynamicObject otherBill = receivable("AR-2", date(2026, 1, 20), pk(other), amt("1000"), amt("1000"));
        collection(pk(customer), "300");
        // A collection from a third customer who has no receivable, so it offsets nothing.
        collection(save("bd_customer", "number", "C3").getPkValue(), "300");

        assertTrue(run(jan, null, offsettingAging(null)).isSuccess());

        DynamicObject pb = preparebill(jan, bill);
        assertTrue(pb.getBoolean("isoffset"));
        assertAmt("300", pb.get("offsetamt"));
        // (1000 − 300) × 1% = 7.00; the other customer's bill has no offset and accrues 1000 × 1%
        // = 10.00.
        assertAmt("7.00", pb.get("curaccruedamt"));
        DynamicObject otherPb = preparebill(jan, otherBill);
        assertAmt("0", otherPb.get("offsetamt"));
        assertAmt("10.00", otherPb.get("curaccruedamt"));
    }

    @Test
    void whatOneSchemeLeavesOfTheOffsetPoolOffsetsTheNextSchemesReceivable() {
        DynamicObject first = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("60"), amt("60"));
        DynamicObject second = receivable("AR-2", date(2026, 1, 20), pk(customer), amt("40"), amt("40"));
        collection(pk(customer), "30");
        // The customer's pool is 30 + 70 = 100.
        collection(pk(customer), "70");

        assertTrue(run(jan, null, offsettingAging(new QFilter("billno", "=", "AR-1")),
                offsettingAging(new QFilter("billno", "=", "AR-2"))).isSuccess());

        assertAmt("60", preparebill(jan, first).get("offsetamt"));
        DynamicObject secondPb = preparebill(jan, second);
        // The first scheme uses 60 of the pool; the remaining 40 fully offsets AR-2, so it accrues
        // 0.
        assertAmt("40", secondPb.get("offsetamt"));
        assertAmt("0", secondPb.get("curaccruedamt"));
    }

    @Test
    void onlyAdvancesReceivedByThePeriodEndOffset() {
        DynamicObject bill = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1000"), amt("1000"));
        for (Object[] advance : new Object[][] {{date(2026, 1, 10), "300"}, {date(2026, 2, 10), "200"}}) {
            // Two advances of the customer, one received within the period and one after its end.
            DynamicObject received = save("ar_receivedbill", "org", org, "billstatus", "C", "bizdate", advance[0],
                    "payer", customer, "currency", cny);
            DynamicObject entry = new DynamicObject(received.getDynamicObjectCollection("entry").getDynamicObjectType());
            entry.set("e_unsettledamt", amt((String) advance[1]));
            received.getDynamicObjectCollection("entry").add(entry);
            SaveServiceHelper.save(new DynamicObject[] {received});
        }
        AccrualScheme scheme = offsettingAging(null);
        scheme.setIncludePeriod(true);
        // includePeriod and the received-bill payer key bring ar_receivedbill advances into the
        // offset; only the 300 received by period end is expected to count.
        scheme.getOffsetFieldForReceivedBill().add("payer");

        assertTrue(run(jan, null, scheme).isSuccess());

        assertAmt("300", preparebill(jan, bill).get("offsetamt"));
    }

    /** A settlement record of the receivable's first entry. */
    void settlement(DynamicObject bill, Date settleDate, String amount, String relation) {
        // Every record points at the bill's first entry, with the same amount as both total and
        // local settlement.
        save("ap_settlerecord", "org", org, "settledate", settleDate, "billentity", "ar_finarbill",
                "mainbizdate", bill.getDate("bizdate"), "mainbillid", pk(bill),
                "mainbillentryid", bill.getDynamicObjectCollection("entry").get(0).getPkValue(),
                "totalsettleamt", amt(amount), "localtotalsettleamt", amt(amount), "settlerelation", relation);
    }

    @Test
    void settlementAfterThePeriodEndIsAddedBackAndALossOnTheEndDateCounts() {
        DynamicObject bill = receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1000"), amt("0"));
        // AR-1 shows nothing unsettled, but it was settled after the period end, so the full 1000
        // is added back and accrues 10.00.
        settlement(bill, date(2026, 2, 5), "1000", "collection");
        DynamicObject lost = receivable("AR-2", date(2026, 1, 31), pk(customer), amt("1000"), amt("900"));
        settlement(lost, date(2026, 1, 31), "100", "baddebtloss");

        assertTrue(run(jan, null, aging()).isSuccess());

        DynamicObject pb = preparebill(jan, bill);
        assertAmt("1000", pb.get("standardamt"));
        assertAmt("10.00", pb.get("curaccruedamt"));
        DynamicObject lostPb = preparebill(jan, lost);
        assertAmt("100", lostPb.get("lossamt"));
        // 900 still unsettled × 1% = 9.00, plus the 100 loss settled on the period's last day,
        // gives 109.00.
        assertAmt("109.00", lostPb.get("curaccrualamt"));
    }

    @Test
    void theOtherSourceEntitiesAccrueThroughTheirHandlers() {
        BigDecimal hundred = amt("100");
        Object payType = save("cas_paymentbilltype", "biztype", "202", "ispartpayment", "1");
        // Alternating rows: a header row (entity key, then field/value pairs) followed by that
        // bill's single entry row. Each source entity gets 100 outstanding.
        Object[][] bills = {
                {"ar_busbill", "billstatus", "C", "bookdate", date(2026, 1, 20), "asstact", customer, "isadjust", false},
                {"e_unwoffamt", hundred, "e_unwofflocamt", hundred, "e_recamount", hundred},
                {"ap_paidbill", "billstatus", "C", "payee", customer, "quotation", "0"},
                {"e_unsettledamt", hundred, "e_actamt", hundred},
                {"cas_paybill", "billstatus", "D", "payee", customer, "payquotation", "0"},
                {"e_paymenttype", payType, "settleorg", org, "e_unsettledamt", hundred, "e_unsettledlocalamt", hundred},
                {"ar_revcfmbill", "billstatus", "C", "bookdate", date(2026, 1, 20), "asstact", customer, "quotation", "0"},
                {"e_unrecamt", hundred, "e_amount", hundred}};
        AccrualScheme[] schemes = new AccrualScheme[4];
        for (int b = 0; b < 4; b++) {
            Object[] head = bills[2 * b];
            // The bill number is set to the entity key, so each prepare bill's billno can be
            // compared with its sourcebilltype.
            DynamicObject bill = save((String) head[0], "org", org, "billno", head[0], "bizdate", date(2026, 1, 20),
                    "currency", cny, "exchangerate", BigDecimal.ONE);
            for (int i = 1; i < head.length; i += 2) {
                bill.set((String) head[i], head[i + 1]);
            }
            DynamicObject entry = new DynamicObject(bill.getDynamicObjectCollection("entry").getDynamicObjectType());
            for (int i = 0; i < bills[2 * b + 1].length; i += 2) {
                entry.set((String) bills[2 * b + 1][i], bills[2 * b + 1][i + 1]);
            }
            bill.getDynamicObjectCollection("entry").add(entry);
            SaveServiceHelper.save(new DynamicObject[] {bill});
            schemes[b] = aging();
            schemes[b].setEntityKey((String) head[0]);
        }

        AccrualResult result = run(jan, null, schemes);

        assertTrue(result.isSuccess(), result.getErrorMsg());
        DynamicObject[] pbs = BusinessDataServiceHelper.load(PB, "*", null);
        assertEquals(4, pbs.length);
        for (DynamicObject pb : pbs) {
            assertEquals(pb.getString("sourcebilltype"), pb.getString("billno"));
            // 100 × 1% for an 11-day-old bill = 1.00 from each of the four handlers.
            assertAmt("1.00", pb.get("curaccruedamt"));
        }
    }

    @Test
    void refusalsComeBackInTheResult() {
        receivable("AR-1", date(2026, 1, 20), pk(customer), amt("1000"), amt("1000"));
        // An empty scheme list is refused with the exact message text rather than an exception.
        AccrualResult empty = new BadDebtAccrualService(pk(org), pk(jan)).badDebtAccrual(null, new ArrayList<>(), false,
                pk(rateTable), date(2026, 1, 31));
        assertFalse(empty.isSuccess());
        assertEquals("组织的计提方式为空，计提失败。", empty.getErrorMsg());

        // Mirrors the key the service locks on: the string's int hash plus the org's Long primary
        // key, summed as a long, under ar_baddebtaccrue.
        Set<Long> lock = new HashSet<>(Collections.singleton("baddebtaccrual".hashCode() + pk(org)));
        MutexLockHelper.requireMutex("ar_baddebtaccrue", lock, "baddebtaccrual", "held");
        AccrualResult locked = run(jan, null, aging());
        // A second refused run is checked while the lock is still held, before the release.
        boolean stillHeld = !run(jan, null, aging()).isSuccess();
        MutexLockHelper.batchRelease("ar_baddebtaccrue", lock, "baddebtaccrual");
        assertFalse(locked.isSuccess());
        assertTrue(stillHeld, "a refused run must not release the lock the other run holds");
        assertEquals("当前组织正在执行该操作，请稍后重试。", locked.getErrorMsg());
        // No prepare bill is saved by a refused run.
        assertEquals(0, BusinessDataServiceHelper.load(PB, "id", null).length);

        // The same aging scheme twice takes each bill twice, which is refused.
        AccrualResult twice = run(jan, null, aging(), aging());
        assertFalse(twice.isSuccess());
        assertEquals("分组计提中存在一笔业务被多个方案多次计提的情况，请检查计提方案并修改所选方案后重新进行计提。", twice.getErrorMsg());

        // A prepare bill in the period already marked with a voucher.
        save(PB, "org", org, "period", jan, "isvoucher", true, "billstatus", "C");
        int before = BusinessDataServiceHelper.load(PB, "id", null).length;
        AccrualResult vouchered = run(jan, null, aging());
        assertFalse(vouchered.isSuccess());
        assertEquals("本期存在已生成凭证的坏账准备单，请删除凭证后重试。", vouchered.getErrorMsg());
        // The refusal leaves the existing prepare bills in place; the count is unchanged.
        assertEquals(before, BusinessDataServiceHelper.load(PB, "id", null).length);
    }
}
