/*
 * Saves the master data, permission grant, AR init record and opening bills one organisation
 * needs, then drives ArInitService and InitCloseImpl against them and prints what each returns.
 * The order matters: initSet runs on the saved org, currency, rate table, period type and first
 * period; the ar_init record and the opening bills must exist before getInitEntryInfo reads them;
 * and the init record is loaded with the close service's selector, validated, then processed.
 * Every record is created through save, which fills fields from name/value pairs and persists at
 * once.
 */
package example;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.ar.business.service.impl.ArInitService;
import kd.fi.ar.business.service.impl.InitCloseImpl;
import kd.fi.arapcommon.init.info.InitEntryInfo;

/**
 * Does the host's part for one organisation: saves what its users would have entered, then calls
 * the AR initialisation as the host does and prints what each call returns.
 */
public class InitExample {
    static final long USER = 10L;

    public static void main(String[] args) {
        // The permission grant saved below is for this same user id, so the AR calls run as the
        // user who holds it.
        RequestContext.get().setCurrUserId(USER);
        // Each save returns the saved object, whose primary key is later passed as a string
        // through pk.
        DynamicObject org = save("bos_org", "number", "ORG-1", "name", "Demo Org");
        DynamicObject currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject rateTable = save("bd_exratetable", "number", "ERT-01");
        DynamicObject periodType = save("bd_period_type", "number", "MONTHLY");
        DynamicObject start = null;
        for (int month = 1; month <= 12; month++) {
            // Day 0 of the next month rolls back to the last day of this month in the lenient
            // Calendar. For month 12, date(year, 13, 0) sets month index 12, which rolls into
            // January of the next year, and day 0 then steps back to the last day of December. The
            // quarter is (month + 2) / 3 in integer division, so month 4 gives 6 / 3 = 2 and month
            // 12 gives 14 / 3 = 4.
            DynamicObject period = save("bd_period", "number", "2026-" + month, "periodtype", periodType,
                    "periodyear", 2026, "periodnumber", month, "periodquarter", (month + 2) / 3,
                    "begindate", date(2026, month, 1), "enddate", date(2026, month + 1, 0), "isadjustperiod", false);
            // The first period is kept as the start period for initSet and for the init record's
            // start period and start date.
            if (month == 1) {
                start = period;
            }
        }
        DynamicObject policyType = save("ar_policytype", "number", "P1", "type", "master");
        // Grants this user the given permission item on ar_init for the org in the ar app.
        save("perm_grant", "user", USER, "org", org, "app", "ar", "entity", "ar_init", "permitem", "4730fc9f000005ae");

        ArInitService service = new ArInitService();
        // All ids go in as strings made by pk, in the order org, currency, rate table, period
        // type, start period, then the policy type.
        JSONObject result = service.initSet(pk(org), pk(currency), pk(rateTable), pk(periodType), pk(start), "1",
                pk(policyType), "allowance");
        System.out.println("initSet: " + result);
        // The policy save's plug-ins of the host keep the org's init record; the host's part here.
        DynamicObject init = save("ar_init", "org", org, "policytype", policyType, "periodtype", periodType,
                "startperiod", start, "startdate", start.getDate("begindate"), "standardcurrency", currency,
                "exratetable", rateTable, "isfinishinit", false, "policyid",
                BusinessDataServiceHelper.loadSingle("ar_policy", "id", new QFilter[] {new QFilter("org", "=", org.getPkValue())})
                        .getPkValue());

        // Opening data entered after the setup: receivables, a receipt and a reserve for two customers.
        save("ar_finarbill", "org", org, "asstacttype", "bd_customer", "asstact", 501L, "currency", currency,
                "isperiod", true, "billstatus", "B", "recamount", new BigDecimal("100"), "bizdate", date(2025, 12, 10));
        // Customer 501 has two bills, 100 and 50. Summed per counterparty and currency, as
        // InitAsstactRecAmtDetail does for isperiod bills, they give a receivable of 150.
        save("ar_finarbill", "org", org, "asstacttype", "bd_customer", "asstact", 501L, "currency", currency,
                "isperiod", true, "billstatus", "B", "recamount", new BigDecimal("50"), "bizdate", date(2025, 12, 20));
        // Customer 502 has a single opening receivable of 80.
        save("ar_finarbill", "org", org, "asstacttype", "bd_customer", "asstact", 502L, "currency", currency,
                "isperiod", true, "billstatus", "B", "recamount", new BigDecimal("80"), "bizdate", date(2025, 11, 5));
        // Built by hand instead of through save because the amount sits on an entry row, not on
        // the header.
        DynamicObject received = BusinessDataServiceHelper.newDynamicObject("ar_receivedbill");
        set(received, "org", org, "asstacttype", "bd_customer", "asstact", 501L, "currency", currency, "billstatus", "B");
        // The advances detail reads entry.e_unsettledamt, so this row gives customer 501 an
        // advance of 30.
        received.getDynamicObjectCollection("entry").addNew().set("e_unsettledamt", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[] {received});
        // initbaddebtid points at this org's ar_init record, which is what
        // InitAsstactBaddebtAmtDetail filters on, so customer 502 gets a reserve of 8.
        save("ar_baddebtreservebill", "org", org, "asstacttype", "bd_customer", "asstact", 502L, "currency", currency,
                "baddebtreserveamt", new BigDecimal("8"), "initbaddebtid", init.getPkValue());

        List<InitEntryInfo> detail = service.getInitEntryInfo(pk(org));
        for (InitEntryInfo info : detail) {
            // The cast makes the InitAmtPair toString print all four sums, for example "rec=150,
            // advances=30, baddebt=0, biz=0".
            System.out.println("counterparty " + info.getMergeKey().getAsst() + ": " + (InitAmtPair) info.getAmtPair());
        }

        // Finish initialisation as the host's operation does: load with the service's fields, validate, process.
        InitCloseImpl close = new InitCloseImpl();
        // Loading only the fields the close service names in getSelector gives validate and
        // process the fields they read.
        DynamicObject loaded = BusinessDataServiceHelper.loadSingleFromCache(init.getPkValue(), "ar_init",
                String.join(",", close.getSelector()));
        // Validation runs before processing, mirroring the host operation's order.
        close.validate(loaded);
        close.process(loaded);
        // A null filter loads every ar_finarbill, which shows the status, auditor and bookdate
        // each opening bill has after processing.
        for (DynamicObject bill : BusinessDataServiceHelper.load("ar_finarbill", "billstatus, auditor, bookdate", null)) {
            System.out.println("opening receivable " + bill.getPkValue() + ": status " + bill.getString("billstatus")
                    + ", auditor " + bill.getLong("auditor") + ", bookdate " + bill.getDate("bookdate"));
        }
        // The init record is reloaded in full, since the object loaded from cache before process
        // does not show what process saved.
        DynamicObject finished = BusinessDataServiceHelper.loadSingle(init.getPkValue(), "ar_init");
        System.out.println("init finished: " + finished.getBoolean("isfinishinit") + ", current period "
                + finished.getDynamicObject("curperiod").getString("number") + ", current date " + finished.getDate("currentdate"));
        // A null filter prints every bad-debt result record.
        for (DynamicObject first : BusinessDataServiceHelper.load("ar_baddebtresult", "period, isfirst, billstatus", null)) {
            System.out.println("first bad-debt result: period " + first.getDynamicObject("period").getString("number")
                    + ", isfirst " + first.getBoolean("isfirst") + ", status " + first.getString("billstatus"));
        }
    }

    /**
     * Creates a new object of the entity, sets the pairs through set, persists it at once and
     * returns it with its primary key.
     */
    static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, fieldsAndValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Arguments alternate field name and value. Names must be Strings or the cast fails, and an
     * odd count makes the last name read past the array end.
     */
    static void set(DynamicObject obj, Object... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
    }

    static String pk(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }

    /**
     * clear() resets every field, so the date is midnight with no milliseconds left over from now.
     * Months are zero-based in Calendar, hence month - 1, and out-of-range days roll over.
     */
    static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
