// Platform stand-in: transactions over the store. required joins the open one, requiresNew opens its own.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    /**
     * One stack for every thread, unlike platform transactions, which belong to the calling
     * thread.
     */
    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    public static synchronized TXHandle required() {
        return required("");
    }

    public static synchronized TXHandle required(String name) {
        TXHandle current = OPEN.peek();
        TXHandle handle = current == null ? new TXHandle(true, null) : new TXHandle(false, current.owning());
        OPEN.push(handle);
        return handle;
    }

    public static synchronized TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(true, null);
        OPEN.push(handle);
        return handle;
    }

    static synchronized void pop(TXHandle handle) {
        OPEN.remove(handle);
    }
}
