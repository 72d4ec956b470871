/*
 * Checked exception for application errors, with or without a message.
 */
package obvaza.aed.midp;

public class AppException extends Exception {
    public AppException() {
        super();
    }

    public AppException(String msg) {
        super(msg);
    }
}
