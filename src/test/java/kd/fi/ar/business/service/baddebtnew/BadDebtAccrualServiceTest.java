package kd.fi.ar.business.service.baddebtnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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
    static final String PB = "ar_baddebtpreparebill";
    DynamicObject org;
    DynamicObject cny;
    DynamicObject rateTable;
    DynamicObject customer;
    DynamicObject dec;
    DynamicObject jan;
    DynamicObject agingScheme;

    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    static Long pk(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext.get().setCurrUserId(7L);
        org = save("bos_org", "number", "O1");
        cny = save("bd_currency", "number", "CNY", "amtprecision", 2);
        rateTable = save("bd_exratetable", "number", "T1");
        customer = save("bd_customer", "number", "C1");
        DynamicObject periodType = save("bd_period_type", "number", "M");
        dec = save("bd_period", "periodtype", periodType, "periodyear", 2025, "periodnumber", 12,
                "begindate", date(2025, 12, 1), "enddate", date(2025, 12, 31));
        jan = save("bd_period", "periodtype", periodType, "periodyear", 2026, "periodnumber", 1,
                "begindate", date(2026, 1, 1), "enddate", date(2026, 1, 31));
        save("ar_policy", "org", org, "currency", cny, "status", "C");
        agingScheme = save("ar_accrualscheme", "number", "S1");
    }

    /** An audited receivable of the customer with one entry per amount pair (receivable, unsettled). */
    DynamicObject receivable(String billNo, Date bizDate, Object customerPk, BigDecimal... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        Object[] fields = {"org", org, "billno", billNo, "billstatus", "C", "bizdate", bizDate, "bookdate", bizDate,
                "asstacttype", "bd_customer", "asstact", customerPk, "currency", cny, "exratetable", rateTable,
                "exchangerate", BigDecimal.ONE, "quotation", "0", "isperiod", false};
        for (int i = 0; i < fields.length; i += 2) {
            bill.set((String) fields[i], fields[i + 1]);
        }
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
        return new BadDebtAccrualService(pk(org), pk(period)).badDebtAccrual(prePeriod == null ? null : pk(prePeriod),
                new ArrayList<>(Arrays.asList(schemes)), false, pk(rateTable), date(2026, 1, 31));
    }

    /** The period's prepare bill of a source bill (exactly one). */
    DynamicObject preparebill(DynamicObject period, DynamicObject source) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(PB, "*", new QFilter[] {new QFilter("period", "=", pk(period)),
                new QFilter("sourcebillid", "=", pk(source))});
        assertEquals(1, bills.length);
        return bills[0];
    }

    static void assertAmt(String expected, Object actual) {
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
        assertAmt("10.00", pb.get("curaccruedamt"));
        assertAmt("10.00", pb.get("curaccrualamt"));
        assertEquals(pk(cny), pb.getLong("basecurrency"));

        assertTrue(run(jan, null, aging()).isSuccess());
        DynamicObject again = preparebill(jan, bill);
        assertFalse(pb.getPkValue().equals(again.getPkValue()));
        assertEquals(1, BusinessDataServiceHelper.load(PB, "id", null).length);
    }
}
