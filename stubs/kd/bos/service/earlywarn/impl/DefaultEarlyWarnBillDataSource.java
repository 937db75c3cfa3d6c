// Platform stand-in: the early-warning engine's bill data source; its filters come from the warning's condition.
package kd.bos.service.earlywarn.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class DefaultEarlyWarnBillDataSource {

    /** One filter per row of the condition, in a list the caller may extend; none for an empty condition. */
    public List<QFilter> buildFilter(String dataSource, FilterCondition filterCondition, EarlyWarnContext context) {
        List<QFilter> filters = new ArrayList<>();
        if (filterCondition != null) {
            for (Object[] row : filterCondition.getRows()) {
                filters.add(new QFilter((String) row[0], (String) row[1], row[2]));
            }
        }
        return filters;
    }
}
