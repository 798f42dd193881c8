/*
 * Checked exception that carries only a message, with no cause.
 */
package app.net;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
