// AR/AP library replacement: the contract of an automatic verification service.
package kd.fi.arapcommon.service;

public interface IAutoVerifyService {
    void unAutoVerify(Object[] billIds, boolean flag);
}
