// AR/AP library replacement: unit conversion from the store's "bd_measureunitconv" records
// (material, measureunit, baseunit, numerator, denominator; a record without material holds for all).
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UnitConvertHelper {
    /** Base units per one measure unit, or null when no conversion is recorded. */
    public static BigDecimal getUnitRateConv(long materialId, long unitId, long baseUnitId) {
        if (unitId == baseUnitId) {
            return BigDecimal.ONE;
        }
        QFilter units = new QFilter("measureunit", "=", unitId).and(new QFilter("baseunit", "=", baseUnitId));
        DynamicObject conv = BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "numerator,denominator",
                new QFilter[] {units, new QFilter("material", "=", materialId)});
        if (conv == null) {
            conv = BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "numerator,denominator",
                    new QFilter[] {units, new QFilter("material", "is null", null)});
        }
        if (conv == null || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /** The quantity in base units, at the base unit's precision when it has one. */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal rate, DynamicObject baseUnit) {
        BigDecimal baseQty = qty.multiply(rate);
        if (baseUnit != null && baseUnit.containsProperty("precision")) {
            baseQty = baseQty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
        }
        return baseQty;
    }
}
