/*
 * Tests the bad-debt helper against records saved through the platform's entity store: period
 * lists and navigation, policy look-ups, a loss bill header built from a receivable, spreading an
 * amount over entry rows, range labels and reserve bill updates. Each test starts from an empty
 * store with one organisation and monthly periods for 2025 to 2027, and states its expectations as
 * concrete values.
 */
package kd.fi.ar.business.baddebt;

import static kd.fi.ar.TestRecords.date;
import static kd.fi.ar.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.EntityStore;

public class BaddebtHelperTest {
    DynamicObject org;
    DynamicObject periodType;
    /**
     * Keyed by year-month without zero padding, such as 2026-1; JUnit makes a new instance per
     * test, so the map starts empty each time.
     */
    final Map<String, DynamicObject> periods = new HashMap<>();



    @BeforeEach
    void setUp() {
        // Emptying the store first keeps records from other tests out of every look-up.
        EntityStore.clear();
        org = save("bos_org", "number", "O1");
        periodType = save("bd_period_type", "number", "M");
        for (int year = 2025; year <= 2027; year++) {
            for (int month = 1; month <= 12; month++) {
                // The quarter is (month + 2) / 3 in integer arithmetic: month 11 gives 13 / 3 = 4.
                periods.put(year + "-" + month, save("bd_period", "name", year + "-" + month, "periodtype", periodType,
                        "periodyear", year, "periodnumber", month, "periodquarter", (month + 2) / 3,
                        "begindate", date(year, month, 1), "isadjustperiod", false));
            }
        }
        // An adjusting period 13 beginning on the last day of 2025 is saved but left out of the
        // map; the year end after 2025-4 is still 2025-12, so navigation skips it.
        save("bd_period", "name", "2025-13", "periodtype", periodType, "periodyear", 2025, "periodnumber", 13,
                "periodquarter", 4, "begindate", date(2025, 12, 31), "isadjustperiod", true);
    }

    Object pk(String period) {
        return periods.get(period).getPkValue();
    }

    @Test
    void periodsStartAtTheEnabledPolicysStartPeriod() {
        // With no policy saved the period list is null, not empty.
        assertNull(BaddebtHelper.getPeriods(org.getPkValue()));
        // The list starts at the status C policy's 2027-10, not at the status A policy's 2025-1,
        // and runs to the last saved period, 2027-12.
        save("ar_policy", "org", org, "status", "C", "enable", 1, "periodtype", periodType, "startperiod", periods.get("2027-10"));
        save("ar_policy", "org", org, "status", "A", "enable", 1, "periodtype", periodType, "startperiod", periods.get("2025-1"));

        DynamicObject[] result = BaddebtHelper.getPeriods(org.getPkValue());

        List<String> names = new ArrayList<>();
        for (DynamicObject period : result) {
            names.add(period.getString("name"));
        }
        assertEquals(Arrays.asList("2027-10", "2027-11", "2027-12"), names);

        // A second enabled policy (a slave one, say) starting earlier: the list starts at the earliest.
        DynamicObject earlier = save("bd_period", "name", "2024-12", "periodtype", periodType, "begindate", date(2024, 12, 1));
        save("ar_policy", "org", org, "status", "C", "enable", 1, "periodtype", periodType, "startperiod", earlier);
        assertEquals("2024-12", BaddebtHelper.getPeriods(org.getPkValue())[0].getString("name"));
    }

    @Test
    void periodNavigationCrossesTheYearEnd() {
        // Month steps one period and rolls 2025-12 into 2026-1; season goes to the end of the next
        // quarter, so 2025-11 in Q4 gives 2026-3; year goes to the current year's end unless
        // already there, so 2025-4 gives 2025-12 and 2025-12 gives 2026-12.
        assertEquals(pk("2026-1"), BaddebtHelper.getNextPeriod("month", pk("2025-12")).getPkValue());
        assertEquals(pk("2026-3"), BaddebtHelper.getNextPeriod("season", pk("2025-11")).getPkValue());
        assertEquals(pk("2025-12"), BaddebtHelper.getNextPeriod("year", pk("2025-4")).getPkValue());
        assertEquals(pk("2026-12"), BaddebtHelper.getNextPeriod("year", pk("2025-12")).getPkValue());

        // getPrePeriod takes the period object, not its key, and returns the end of the previous
        // month, quarter or year: 2026-2 and 2026-7 both lead back to 2025-12.
        assertEquals(pk("2025-12"), BaddebtHelper.getPrePeriod("month", periods.get("2026-1")).getPkValue());
        assertEquals(pk("2025-12"), BaddebtHelper.getPrePeriod("season", periods.get("2026-2")).getPkValue());
        assertEquals(pk("2025-12"), BaddebtHelper.getPrePeriod("year", periods.get("2026-7")).getPkValue());

        // The current period is the end of the unit holding the given one; an unknown unit such as
        // week gives null.
        assertEquals(pk("2026-2"), BaddebtHelper.getCurrentPeriod("month", pk("2026-2")).getPkValue());
        assertEquals(pk("2026-6"), BaddebtHelper.getCurrentPeriod("season", pk("2026-4")).getPkValue());
        assertEquals(pk("2026-12"), BaddebtHelper.getCurrentPeriod("year", pk("2026-4")).getPkValue());
        assertNull(BaddebtHelper.getCurrentPeriod("week", pk("2026-4")));
    }

    @Test
    void policyLookUps() {
        DynamicObject master = save("ar_policytype", "type", "master", "name", "Main");
        DynamicObject slave = save("ar_policytype", "type", "slave", "name", "Tax");
        save("ar_policy", "org", org, "policytype", master);
        save("ar_init", "org", org, "policytype", slave, "isfinishinit", false, "startperiod", periods.get("2026-1"));
        // Only an unfinished slave init exists here, and the result is null.
        assertNull(BaddebtHelper.existsSlavePolicy(org.getPkValue()));

        // Once a finished master init is saved, the slave row comes back with its policy type key
        // and the start period's begin date, read through the dotted field path.
        save("ar_init", "org", org, "policytype", master, "isfinishinit", true);
        DynamicObjectCollection slaves = BaddebtHelper.existsSlavePolicy(org.getPkValue());
        assertEquals(1, slaves.size());
        assertEquals(slave.getPkValue(), slaves.get(0).get("policytype"));
        assertEquals(date(2026, 1, 1), slaves.get(0).getDate("startperiod.begindate"));
        assertEquals("Main", BaddebtHelper.getPolicyType(org.getPkValue())[0].getString("policytype.name"));
    }

    @Test
    void baddebtHeaderFromAReceivable() {
        DynamicObject billType = save("bos_billtype", "number", "arfin_std");
        DynamicObject entityObject = save("bos_entityobject", "id", "ar_finarbill", "number", "ar_finarbill");
        // The source type stores the bill type's key as a string; the second one, with an empty
        // bill type, is saved to show it is not the one picked.
        DynamicObject typed = save("ar_sourcetype", "entityobject", entityObject, "billtype", String.valueOf(billType.getPkValue()),
                "status", "C", "enable", "1");
        save("ar_sourcetype", "entityobject", entityObject, "billtype", "");
        DynamicObject src = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        src.set("org", org);
        src.set("billno", "AR-1");
        src.set("asstacttype", "bd_customer");
        src.set("asstact", org);
        src.set("currency", save("bd_currency", "number", "CNY"));
        src.set("recamount", new BigDecimal("120"));
        src.set("billtype", billType);
        // Two plan rows due 2026-3-1 and 2026-5-1; the header's receivable date comes out as
        // 2026-5-1.
        src.getDynamicObjectCollection("planentity").addNew().set("planduedate", date(2026, 3, 1));
        src.getDynamicObjectCollection("planentity").addNew().set("planduedate", date(2026, 5, 1));
        SaveServiceHelper.save(new DynamicObject[] {src});
        DynamicObject dest = BusinessDataServiceHelper.newDynamicObject("ar_baddebtlossbill");

        BaddebtHelper.buildBaseBaddebt(BusinessDataServiceHelper.loadSingle(src.getPkValue(), "ar_finarbill"), dest);

        assertEquals("A", dest.getString("billstatus"));
        assertEquals("AR-1", dest.getString("sourcebillno"));
        assertEquals("ar_finarbill", dest.getString("sourcebilltype"));
        // Amounts are compared with compareTo, so 120 and 120.00 count as equal.
        assertEquals(0, new BigDecimal("120").compareTo(dest.getBigDecimal("receivableamt")));
        assertEquals(date(2026, 5, 1), dest.getDate("receivabledate"));
        assertEquals(typed.getPkValue(), dest.getDynamicObject("sourcetype").getPkValue());

        // With an empty id list the map still holds ar_finarbill with just the typed source's bill
        // type key; the empty-typed row adds nothing to it.
        Map<String, List<String>> types = BaddebtHelper.getSourceTypeMap(Collections.<Long>emptyList());
        assertEquals(Collections.singletonList(String.valueOf(billType.getPkValue())), types.get("ar_finarbill"));
    }

    DynamicObjectCollection entries(String field, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_baddebtlossbill");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        for (String amount : amounts) {
            rows.addNew().set(field, new BigDecimal(amount));
        }
        return rows;
    }

    @Test
    void disposalIsSpreadGreedilyOverEntries() {
        // For 150 at rate 2 over unlock amounts 100, 0, 80, 30: the first row takes 100, the zero
        // row is dropped, the 80 row takes the remaining 50 as its unlock and unsettled amount,
        // and the 30 row is dropped as nothing is left; its local figure 100 is 50 times 2.
        DynamicObjectCollection rows = entries("e_unlockamt", "100", "0", "80", "30");
        BaddebtHelper.resolveDetailEntry(new BigDecimal("150"), new BigDecimal("2"), "0", rows, false, 2);
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(0).getBigDecimal("e_baddebtamt")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(1).getBigDecimal("e_unsettleamt")));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(1).getBigDecimal("e_baddebtlocamt")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(1).getBigDecimal("e_unlockamt")));

        DynamicObjectCollection kept = entries("e_unlockamt", "10", "10");
        // With "1" the local amount is 5 / 3 rounded to 2 places, 1.67; with the flag true the
        // row's unlock amount stays 10 though only 5 is taken, and the second row is dropped.
        BaddebtHelper.resolveDetailEntry(new BigDecimal("5"), new BigDecimal("3"), "1", kept, true, 2);
        assertEquals(1, kept.size());
        assertEquals(0, new BigDecimal("1.67").compareTo(kept.get(0).getBigDecimal("e_baddebtlocamt")));
        assertEquals(0, new BigDecimal("10").compareTo(kept.get(0).getBigDecimal("e_unlockamt")));

        DynamicObjectCollection plans = entries("p_unlockamt", "40", "40");
        // Plan rows: 60 over 40 and 40 leaves 20 in the second row's p_unlockamt.
        BaddebtHelper.resolvePlanEntry(new BigDecimal("60"), BigDecimal.ONE, "0", plans, true, 2);
        assertEquals(0, new BigDecimal("20").compareTo(plans.get(1).getBigDecimal("p_unlockamt")));

        DynamicObjectCollection unchanged = entries("e_unlockamt", "100", "80");
        // decomposeAmt returns its own list and leaves the input rows in place: one row covers 60,
        // yet both rows remain.
        assertEquals(1, BaddebtHelper.decomposeAmt(new BigDecimal("60"), BigDecimal.ONE, "0", unchanged, true, 2).size());
        assertEquals(2, unchanged.size());
        assertEquals(2, BaddebtHelper.decomposeAmt2Plan(new BigDecimal("150"), BigDecimal.ONE, "0",
                entries("p_unlockamt", "100", "80"), true, 2).size());
    }

    @Test
    void rangeLabels() {
        // Quarter keys become a numbered quarter label, whole the all-ranges label, and an unknown
        // key comes back as is.
        assertEquals("2 季度", BaddebtHelper.getRangeValue("q2"));
        assertEquals("所有区间", BaddebtHelper.getRangeValue("whole"));
        assertEquals("m13", BaddebtHelper.getRangeValue("m13"));
    }

    @Test
    void reserveBillsFollowTheirOpeningBusinessBills() {
        DynamicObject bus = BusinessDataServiceHelper.newDynamicObject("ar_busbill");
        // The business bill is marked isperiod and has an open row with 500 uninvoiced and a
        // negative row with 7 uninvoiced.
        bus.set("isperiod", true);
        DynamicObjectCollection rows = bus.getDynamicObjectCollection("entry");
        DynamicObject open = rows.addNew();
        open.set("e_recamount", new BigDecimal("600"));
        open.set("e_invoicedamt", new BigDecimal("100"));
        open.set("e_uninvoicedamt", new BigDecimal("500"));
        DynamicObject invoiced = rows.addNew();
        invoiced.set("e_recamount", new BigDecimal("-50"));
        invoiced.set("e_invoicedamt", new BigDecimal("-50"));
        invoiced.set("e_uninvoicedamt", new BigDecimal("7"));
        SaveServiceHelper.save(new DynamicObject[] {bus});
        DynamicObject reserve = save("ar_baddebtreservebill", "sourcebillid", bus.getPkValue(),
                "exchangerate", new BigDecimal("2.0000"), "baddebtreserveamt", new BigDecimal("50"));

        BaddebtHelper.disposeReserveBill(Collections.singletonList((Long) bus.getPkValue()));

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(reserve.getPkValue(), "ar_baddebtreservebill");
        // Unsettled 500 is the first row's uninvoiced amount, without the second row's 7; local
        // 1000 is 500 times the reserve's rate 2.
        assertEquals(0, new BigDecimal("500").compareTo(saved.getBigDecimal("unsettleamt")));
        assertEquals(0, new BigDecimal("1000").compareTo(saved.getBigDecimal("unsettlelocalamt")));
        // assertEquals uses BigDecimal.equals, which checks scale, so the stored rate must be
        // 5.0000 exactly; the query then finds that one bill by value.
        assertEquals(new BigDecimal("5.0000"), saved.getBigDecimal("referencerate"));
        assertTrue(BusinessDataServiceHelper.load("ar_baddebtreservebill", "id",
                new QFilter[] {new QFilter("referencerate", "=", 5)}).length == 1);
    }
}
