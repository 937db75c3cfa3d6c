// Platform stand-in: base data an org may use are those whose useorg is that org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
