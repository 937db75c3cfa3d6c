package kd.fi.ar.business.service.baddebtnew;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Closes the data sets a handler's query step opened: each one once, also when one is passed twice (a query's
 * result that is the step's whole result too), nulls skipped.
 */
final class DataSetCloser {
    private DataSetCloser() {
    }

    static void close(DataSet... dataSets) {
        Set<DataSet> closed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DataSet dataSet : dataSets) {
            if (dataSet != null && closed.add(dataSet)) {
                dataSet.close();
            }
        }
    }
}
