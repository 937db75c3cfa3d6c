// Platform stand-in: an unchecked platform exception carrying an error code and message.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    static String format(ErrorCode code, Object... args) {
        if (code == null) {
            return null;
        }
        String message = code.getMessage();
        return args == null || args.length == 0 || message == null ? message : String.format(message, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
