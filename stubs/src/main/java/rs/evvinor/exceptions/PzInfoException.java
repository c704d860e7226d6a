// Stand-in for the ERP that loads this extension: a message the host shows to the user as it is.
package rs.evvinor.exceptions;

public class PzInfoException extends Exception {
    private static final long serialVersionUID = 1L;

    public PzInfoException(String message) {
        super(message);
    }

    public PzInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
