// AR/AP library replacement: base of the services an operation runs; the base steps do nothing.
package kd.fi.arapcommon.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;

public abstract class AbstractOpService {
    public void validate(DynamicObject info) throws KDException {
    }

    public void process(DynamicObject info) {
    }
}
