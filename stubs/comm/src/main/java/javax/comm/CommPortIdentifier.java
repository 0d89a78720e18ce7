// Stand-in for javax.comm.CommPortIdentifier (old Java Communications API), listing ports through jSerialComm.
// Extra paths (e.g. pseudo-terminals) can be listed with -Djavax.comm.ports=/dev/pts/5,/dev/pts/6.
package javax.comm;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private final String name;
    private com.fazecast.jSerialComm.SerialPort port;
    private String owner;

    private CommPortIdentifier(String name, com.fazecast.jSerialComm.SerialPort port) {
        this.name = name;
        this.port = port;
    }

    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        Map<String, CommPortIdentifier> ids = new LinkedHashMap<>();
        for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
            String path = p.getSystemPortPath();
            ids.putIfAbsent(path, new CommPortIdentifier(path, p));
        }
        String extra = System.getProperty("javax.comm.ports", "");
        for (String path : extra.split(",")) {
            path = path.trim();
            if (!path.isEmpty() && !ids.containsKey(path) && Files.exists(Path.of(path))) {
                ids.put(path, new CommPortIdentifier(path, null));
            }
        }
        return Collections.enumeration(ids.values());
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed at PORT_SERIAL in this stub, which defines no PORT_PARALLEL, whereas javax.comm also
     * lists parallel ports and reports them as PORT_PARALLEL.
     */
    public int getPortType() {
        return PORT_SERIAL;
    }

    public synchronized String getCurrentOwner() {
        return owner;
    }

    /** Opens the port; the timeout is accepted for compatibility, the open is tried once. */
    public synchronized CommPort open(String appName, int timeout) throws PortInUseException {
        if (owner != null) {
            throw new PortInUseException(name + " is owned by " + owner, owner);
        }
        try {
            if (port == null) {
                port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
            }
        } catch (RuntimeException e) {
            throw new PortInUseException("cannot open " + name + ": " + e.getMessage(), null);
        }
        if (!port.openPort()) {
            throw new PortInUseException("cannot open " + name, null);
        }
        owner = appName;
        return new SerialPort(this, port);
    }

    synchronized void released() {
        owner = null;
    }
}
