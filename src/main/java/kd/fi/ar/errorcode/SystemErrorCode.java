package kd.fi.ar.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/** Error codes of the AR system operations. */
public class SystemErrorCode {

	/** Arguments: the org name and its start date. */
	public static ErrorCode EXISTS_CLOSEACC_CANNOT_ANITCLOSE() {
		return new ErrorCode("EXISTS_CLOSEACC_CANNOT_ANITCLOSE", ResManager.loadKDString(
				"组织“%1$s”已从启用日期%2$s起推进了当前期间或日期，不能反结束初始化。", "SystemErrorCode_0", "fi-ar-business"));
	}
}
