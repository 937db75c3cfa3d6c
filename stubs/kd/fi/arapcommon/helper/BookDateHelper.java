// AR/AP library replacement: book dates of bills.
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BookDateHelper {
    /** A bill without a book date is booked on its bill date (the flag is not modelled). */
    public static void setBookDate(DynamicObject[] bills, boolean flag) {
        for (DynamicObject bill : bills) {
            if (bill.getDate("bookdate") == null) {
                bill.set("bookdate", bill.getDate("bizdate"));
            }
        }
    }
}
