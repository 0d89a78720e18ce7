// Stand-in for javax.comm.PortInUseException (old Java Communications API), used with the jSerialComm-backed ports.
package javax.comm;

public class PortInUseException extends Exception {
    private static final long serialVersionUID = 1L;

    /** Name of the application holding the port, when known. */
    public String currentOwner;

    public PortInUseException() {
        super();
    }

    public PortInUseException(String message, String currentOwner) {
        super(message);
        this.currentOwner = currentOwner;
    }
}
