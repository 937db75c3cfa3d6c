// AR/AP library replacement: the description of an asynchronous step that an alarm reports on.
package kd.fi.arapcommon.tx;

public class AsyncTx {
    private String group;
    private String action;
    private String xid;
    private String errorMessage;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
