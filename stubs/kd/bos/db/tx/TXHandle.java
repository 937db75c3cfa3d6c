// Platform stand-in: a transaction handle; markRollback undoes what the store took inside its block.
package kd.bos.db.tx;

import kd.bos.stub.EntityStore;

public class TXHandle implements AutoCloseable {
    private final boolean owner;
    private final TXHandle outer;
    private boolean rollback;
    private boolean closed;

    TXHandle(boolean owner, TXHandle outer) {
        this.owner = owner;
        this.outer = outer;
        if (owner) {
            EntityStore.beginFrame();
        }
    }

    public void markRollback() {
        rollback = true;
        if (!owner && outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        if (owner) {
            EntityStore.endFrame(rollback);
        }
    }

    TXHandle owning() {
        return owner ? this : outer;
    }
}
