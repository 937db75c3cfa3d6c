/*
 * Builds the error codes of bad-debt operations, with messages loaded from the fi-ar-business
 * resources.
 */
package kd.fi.ar.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/** Error codes of the bad-debt operations. */
public class BaddebtErrorCode {

	/**
	 * Builds a new ErrorCode on each call, and the message is looked up under its resource key at
	 * that time.
	 */
	public static ErrorCode EXISTS_BIZBILL_CANNOT_ANITCLOSE() {
		return new ErrorCode("EXISTS_BIZBILL_CANNOT_ANITCLOSE", ResManager.loadKDString(
				"存在已提交的坏账计提结果单，不能反结束初始化。", "BaddebtErrorCode_0", "fi-ar-business"));
	}
}
