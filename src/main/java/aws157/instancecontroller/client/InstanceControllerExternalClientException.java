/*
 * Unchecked exception that InstanceControllerExternalClient throws when a response reports an
 * error reason; its constructors just pass their arguments to RuntimeException, so callers need no
 * throws clause to use the client.
 */
package aws157.instancecontroller.client;

public class InstanceControllerExternalClientException extends RuntimeException {

    public InstanceControllerExternalClientException() {
        super();
    }

    public InstanceControllerExternalClientException(String message) {
        super(message);
    }

    public InstanceControllerExternalClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstanceControllerExternalClientException(Throwable cause) {
        super(cause);
    }

    public InstanceControllerExternalClientException(String message, Throwable cause,
                               boolean enableSuppression,
                               boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
