// Stand-in for javax.comm.UnsupportedCommOperationException (old Java Communications API).
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnsupportedCommOperationException() {
        super();
    }

    public UnsupportedCommOperationException(String message) {
        super(message);
    }
}
