// Platform stand-in: one row of a DataSet, read by the select alias or path as written.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    BigDecimal getBigDecimal(String field);

    Long getLong(String field);

    String getString(String field);

    Date getDate(String field);
}
