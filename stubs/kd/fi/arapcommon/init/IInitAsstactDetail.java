// AR/AP library replacement: opening amounts of an org per counterparty and currency.
package kd.fi.arapcommon.init;

import java.util.List;

import kd.fi.arapcommon.init.info.InitEntryInfo;

public interface IInitAsstactDetail {
    List<InitEntryInfo> getAsstDetail();
}
