/*
 * Exercises ArInitService against the in-memory EntityStore, then reads the results back through
 * BusinessDataServiceHelper. Each test starts from a cleared store that holds one org, a currency,
 * a rate table, a monthly period type with January 2026, a policy type and a permission grant for
 * user 7. The tests check four things: initSet saves one audited, enabled ar_policy; its refusals
 * come in a fixed order and save no policy; getInitEntryInfo merges opening amounts per
 * counterparty; and reconcileSchemeAccountBookChk returns one JSON array that lists each missing
 * or mismatched setup.
 */
package kd.fi.ar.business.service.impl;

import static kd.fi.ar.TestRecords.date;
import static kd.fi.ar.TestRecords.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.EntityStore;
import kd.fi.ar.business.baddebt.info.InitAmtPair;
import kd.fi.arapcommon.init.info.InitEntryInfo;

public class ArInitServiceTest {
    /**
     * The perm_grant saved in setUp names this id, so the permission refusal is reached only by
     * switching the current user to any other id.
     */
    static final long USER = 7L;
    DynamicObject org;
    DynamicObject currency;
    DynamicObject rateTable;
    DynamicObject periodType;
    DynamicObject jan;
    DynamicObject policyType;
    /**
     * JUnit 5 builds a new test instance for each test method by default, so every test gets its
     * own service.
     */
    final ArInitService service = new ArInitService();


    /**
     * The service takes keys as strings, so each record's primary key goes through String.valueOf
     * before the call.
     */
    static String pk(DynamicObject obj) {
        return String.valueOf(obj.getPkValue());
    }


    @BeforeEach
    void setUp() {
        // Clearing first keeps records from earlier tests out of the policy counts and the
        // existence checks that the refusals depend on.
        EntityStore.clear();
        RequestContext.get().setCurrUserId(USER);
        org = save("bos_org", "number", "O1", "name", "Org one");
        currency = save("bd_currency", "number", "CNY", "amtprecision", 2);
        rateTable = save("bd_exratetable", "number", "T1");
        periodType = save("bd_period_type", "number", "M");
        // January is saved as a non-adjustment period of type M, so it passes both period checks
        // in initSet.
        jan = save("bd_period", "periodtype", periodType, "periodyear", 2026, "periodnumber", 1, "begindate", date(2026, 1, 1),
                "isadjustperiod", false);
        policyType = save("ar_policytype", "number", "P1", "type", "master");
        // Without this grant on ar_init in the ar app, the call is refused for lack of the
        // finish-initialisation permission (see initSetRefusesInOrder).
        save("perm_grant", "user", USER, "org", org, "app", "ar", "entity", "ar_init", "permitem", "4730fc9f000005ae");
    }

    /**
     * Fills every argument from the setUp records except the three that the tests vary: start
     * period, settlement model and bad-debt policy.
     */
    JSONObject initSet(String periodPk, String settleModel, String baddebtPolicy) {
        return service.initSet(pk(org), pk(currency), pk(rateTable), pk(periodType), periodPk, settleModel, pk(policyType),
                baddebtPolicy);
    }

    /**
     * Settlement model "2" with directWriteoff is one of the accepted pairs; the refusal test
     * covers "1" and allowance.
     */
    @Test
    void initSetSavesAnAuditedPolicy() {
        JSONObject result = initSet(pk(jan), "2", "directWriteoff");

        // Passing the result as the failure message prints the whole JSON, errorMsg included, when
        // the call fails.
        assertEquals(Boolean.TRUE, result.get("issuccess"), String.valueOf(result));
        DynamicObject[] policies = BusinessDataServiceHelper.load("ar_policy",
                "org, status, enable, currency, periodtype, startperiod, baddebtpolicy, policytype",
                new QFilter[] {new QFilter("org", "=", org.getPkValue())});
        assertEquals(1, policies.length);
        // Status C is the audited state that the test name refers to.
        assertEquals("C", policies[0].getString("status"));
        assertTrue(policies[0].getBoolean("enable"));
        assertEquals(jan.getPkValue(), policies[0].getDynamicObject("startperiod").getPkValue());
        // The period type is compared through its id path, and the start period through the
        // referenced object's key.
        assertEquals(periodType.getPkValue(), policies[0].getLong("periodtype.id"));
        assertEquals("directWriteoff", policies[0].getString("baddebtpolicy"));
    }

    /**
     * The null filter loads every ar_policy in the store, not only the org's, so any policy saved
     * by a refused call fails the check.
     */
    void assertRefused(String message, JSONObject result) {
        assertEquals(Boolean.FALSE, result.get("issuccess"));
        assertEquals(message, result.get("errorMsg"));
        assertFalse(BusinessDataServiceHelper.load("ar_policy", "id", null).length > 0, "nothing saved");
    }

    /**
     * Each call below passes every earlier check and trips exactly one, so the sequence pins down
     * the order in which the service checks its inputs; an unknown org id such as 999 is reported
     * first.
     */
    @Test
    void initSetRefusesInOrder() {
        assertRefused("结算组织不存在。", service.initSet("999", pk(currency), pk(rateTable), pk(periodType), pk(jan), "1",
                pk(policyType), "allowance"));
        // A non-numeric org id comes back as a failure result whose errorMsg carries the
        // NumberFormatException text after the generic failure prefix, rather than as a thrown
        // exception.
        assertTrue(String.valueOf(service.initSet("x", "1", "1", "1", "1", "1", "1", "allowance").get("errorMsg"))
                .startsWith("初始设置失败：java.lang.NumberFormatException"));
        // Same period type as January but flagged as an adjustment period, so only the adjustment
        // check fails.
        DynamicObject adjust = save("bd_period", "periodtype", periodType, "isadjustperiod", true);
        assertRefused("请传入非调整期的期间。", initSet(pk(adjust), "1", "allowance"));
        // Not an adjustment period, but it belongs to a second period type W, so the period and
        // the period type disagree.
        DynamicObject other = save("bd_period", "periodtype", save("bd_period_type", "number", "W"), "isadjustperiod", false);
        assertRefused("期间与期间类型不匹配。", initSet(pk(other), "1", "allowance"));
        // Model "3" falls outside the two accepted values, '1' and '2'.
        assertRefused("结算模型参数传入值不符合规范，物料行结算传'1'，计划行结算传'2'。", initSet(pk(jan), "3", "allowance"));
        assertRefused("坏账类型参数传入值不符合规范，'allowance'代表备抵法，'directWriteoff'代表直接转销法。", initSet(pk(jan), "1", "other"));

        // User 8 holds no grant. The id is restored straight away so that the later calls get past
        // the permission check.
        RequestContext.get().setCurrUserId(USER + 1);
        assertRefused("您没有“结束初始化”操作的功能权限。", initSet(pk(jan), "1", "allowance"));
        RequestContext.get().setCurrUserId(USER);

        // A finished ar_init for the org blocks any new setting. It is reset to unfinished and
        // saved so the next checks are reached.
        DynamicObject init = save("ar_init", "org", org, "isfinishinit", true);
        assertRefused("该组织已结束初始化，无法重新设置。", initSet(pk(jan), "1", "allowance"));
        init.set("isfinishinit", false);
        SaveServiceHelper.save(new DynamicObject[] {init});

        // Any receipt bill of the org counts as an existing opening bill. It is removed again so
        // that the business-bill check can be reached.
        DynamicObject received = save("ar_receivedbill", "org", org);
        assertRefused("该组织存在期初单据，不能重新设置！", initSet(pk(jan), "1", "allowance"));
        EntityStore.remove("ar_receivedbill", received.getPkValue());
        save("ar_busbill", "org", org, "isperiod", false);
        assertRefused("该组织存在业务单据，不能重新设置！", initSet(pk(jan), "1", "allowance"));
    }

    /**
     * Traced sums for counterparty 900: rec is 100+50=150, because the 1000 receivable has
     * isperiod false. Advances are 30, from the receipt's entry row. Bad debt is 10, because only
     * the reserve bill whose initbaddebtid is the org's ar_init counts and the 3 is left out. Biz
     * is 20. Counterparty 800 gets its own entry with biz 5, and the test expects it first in the
     * list.
     */
    @Test
    void initEntryInfoMergesTheFourListsPerCounterparty() {
        Object cur = currency.getPkValue();
        save("ar_finarbill", "org", org, "isperiod", true, "asstacttype", "bd_customer", "asstact", 900L, "currency", cur,
                "recamount", new BigDecimal("100"));
        save("ar_finarbill", "org", org, "isperiod", true, "asstacttype", "bd_customer", "asstact", 900L, "currency", cur,
                "recamount", new BigDecimal("50"));
        save("ar_finarbill", "org", org, "isperiod", false, "asstacttype", "bd_customer", "asstact", 900L, "currency", cur,
                "recamount", new BigDecimal("1000"));
        // The advance amount lives on an entry row (e_unsettledamt), so this bill is built and
        // saved by hand instead of through save.
        DynamicObject received = BusinessDataServiceHelper.newDynamicObject("ar_receivedbill");
        received.set("org", org);
        received.set("asstacttype", "bd_customer");
        received.set("asstact", 900L);
        received.set("currency", cur);
        received.getDynamicObjectCollection("entry").addNew().set("e_unsettledamt", new BigDecimal("30"));
        SaveServiceHelper.save(new DynamicObject[] {received});
        DynamicObject init = save("ar_init", "org", org);
        save("ar_baddebtreservebill", "org", org, "asstacttype", "bd_customer", "asstact", 900L, "currency", cur,
                "baddebtreserveamt", new BigDecimal("10"), "initbaddebtid", init.getPkValue());
        save("ar_baddebtreservebill", "org", org, "asstacttype", "bd_customer", "asstact", 900L, "currency", cur,
                "baddebtreserveamt", new BigDecimal("3"));
        save("ar_busbill", "org", org, "isperiod", true, "asstacttype", "bd_customer", "asstact", 900L, "currency", cur,
                "recamount", new BigDecimal("20"));
        save("ar_busbill", "org", org, "isperiod", true, "asstacttype", "bd_customer", "asstact", 800L, "currency", cur,
                "recamount", new BigDecimal("5"));

        List<InitEntryInfo> infos = service.getInitEntryInfo(pk(org));

        assertEquals(2, infos.size());
        assertEquals(800L, infos.get(0).getMergeKey().getAsst());
        assertEquals(0, new BigDecimal("5").compareTo(((InitAmtPair) infos.get(0).getAmtPair()).getBizAmt()));
        InitAmtPair pair = (InitAmtPair) infos.get(1).getAmtPair();
        assertEquals("rec=150, advances=30, baddebt=10, biz=20", pair.toString());
        // An org id with no records yields an empty list, not null.
        assertTrue(service.getInitEntryInfo("424242").isEmpty());
    }

    /**
     * Each step fixes one problem and expects the next message. When several problems exist at
     * once they are reported together, as the first assertion shows.
     */
    @Test
    void reconcileCheckReportsEachMissingSetup() {
        // With neither an enabled scheme nor an account book, both messages come back in one
        // array.
        assertEquals("[\"对账方案不存在或未启用，请维护。\",\"会计账簿不存在或未启用，请维护。\"]",
                service.reconcileSchemeAccountBookChk(pk(org), true));

        save("frm_reconciliation_scheme", "enable", true, "useorg", org);
        DynamicObject bookType = save("bd_accountbookstype", "accounttype", "1");
        DynamicObject book = save("gl_accountbook", "org", org, "bookstype", bookType, "isendinit", false,
                "periodtype", periodType, "curperiod", jan);
        // The scheme and the book now exist, but the book's isendinit is false, so only the
        // general-ledger message remains.
        assertEquals("[\"总账没有结束初始化。\"]", service.reconcileSchemeAccountBookChk(pk(org), true));

        DynamicObject feb = save("bd_period", "periodtype", periodType, "periodyear", 2026, "periodnumber", 2);
        // This ar_init uses period type Q while the book uses M, and it starts in February; the
        // mismatch is reported once the book is finished.
        save("ar_init", "org", org, "periodtype", save("bd_period_type", "number", "Q"), "startperiod", feb);
        book.set("isendinit", true);
        SaveServiceHelper.save(new DynamicObject[] {book});
        assertEquals("[\"会计账簿期间类型与结算组织不一致，请修改。\"]", service.reconcileSchemeAccountBookChk(pk(org), true));

        // An empty filter array loads the single ar_init saved above.
        DynamicObject init = BusinessDataServiceHelper.loadSingle("ar_init", "periodtype", new QFilter[0]);
        init.set("periodtype", periodType);
        SaveServiceHelper.save(new DynamicObject[] {init});
        // The app's name, Receivables, is quoted in the next message about the book's current
        // period.
        save("bos_devportal_bizapp", "number", "ar", "name", "Receivables");
        assertEquals("[\"会计账簿的当前期间应大于等于“Receivables”启用期间。\"]",
                service.reconcileSchemeAccountBookChk(pk(org), true));

        // February equals the Receivables start period, which satisfies "greater than or equal",
        // so the array comes back empty.
        book.set("curperiod", feb);
        SaveServiceHelper.save(new DynamicObject[] {book});
        assertEquals("[]", service.reconcileSchemeAccountBookChk(pk(org), true));
    }
}
