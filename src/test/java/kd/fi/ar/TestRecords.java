/*
 * Test helpers that build a platform record from alternating field names and values, save it,
 * reload it by key, and make dates.
 */
package kd.fi.ar;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Saves and reloads records through the platform API, as a host's user would enter them. */
public final class TestRecords {
    private TestRecords() {
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Walks the arguments two at a time; an odd count makes fieldsAndValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    public static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, so the date falls at local midnight; Calendar months start
        // at 0, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
