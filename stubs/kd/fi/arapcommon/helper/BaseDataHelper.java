// AR/AP library replacement: permission checks against the grants the host records as perm_grant
// (user, org, app, entity, permitem); no grant by default.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataHelper {
    public static boolean checkCurrentUserPermission(long orgId, String appId, String entity, String permItem) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("org", "=", orgId).and("app", "=", appId).and("entity", "=", entity).and("permitem", "=", permItem);
        return QueryServiceHelper.exists("perm_grant", new QFilter[] {filter});
    }

    /**
     * Rates are the records the host saves as bd_exrate (exratetable, orgcur -> cur, excval, effectdate, quotetype
     * true for an indirect quotation). {"quoteType": true} for an indirect quotation of the rate in force at the
     * date; null when the table has none.
     */
    public static Map<String, Object> getExchangeRateMap(Long exrateTableId, Long fromCurrencyId, Long toCurrencyId, Date date) {
        Map<String, Object> map = new HashMap<>();
        if (Objects.equals(fromCurrencyId, toCurrencyId)) {
            map.put("quoteType", Boolean.FALSE);
            return map;
        }
        DynamicObject rate = rateInForce(exrateTableId, fromCurrencyId, toCurrencyId, date);
        if (rate == null) {
            return null;
        }
        map.put("quoteType", rate.getBoolean("quotetype"));
        return map;
    }

    /** The rate in force at the date, 1 for the same currency; null when the table has none. */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long fromCurrencyId, Long toCurrencyId, String quotation, Date date) {
        if (Objects.equals(fromCurrencyId, toCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = rateInForce(exrateTableId, fromCurrencyId, toCurrencyId, date);
        return rate == null ? null : rate.getBigDecimal("excval");
    }

    private static DynamicObject rateInForce(Long exrateTableId, Long fromCurrencyId, Long toCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("orgcur", "=", fromCurrencyId).and("cur", "=", toCurrencyId).and("effectdate", "<=", date);
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "excval,quotetype", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0);
    }
}
