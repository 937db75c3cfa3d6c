// Platform stand-in: rows of a query, iterable once or more, closeable.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    DataSet union(DataSet other);

    DataSet orderBy(String[] fields);

    boolean isEmpty();

    @Override
    void close();
}
