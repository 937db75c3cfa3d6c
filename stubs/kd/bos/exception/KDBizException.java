// Platform stand-in: a business rule refusal.
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("", message));
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
