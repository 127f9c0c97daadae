package errors;

/**
 * Thrown when a deep copy by serialization fails.
 */
public class ObjectCopyException extends RuntimeException {

    public ObjectCopyException(Throwable cause) {
        super(cause);
    }

    public ObjectCopyException(String message, Throwable cause) {
        super(message, cause);
    }
}
