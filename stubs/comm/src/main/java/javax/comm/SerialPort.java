// Stand-in for javax.comm.SerialPort (old Java Communications API), handing on to a jSerialComm port.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    /** Write timeout in milliseconds; reads block until at least one byte is there, as javax.comm did by default. */
    private static final int WRITE_TIMEOUT_MS = 5000;

    private final com.fazecast.jSerialComm.SerialPort port;
    private final CommPortIdentifier identifier;

    SerialPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort port) {
        this.identifier = identifier;
        this.port = port;
        this.name = identifier.getName();
        port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
                | com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, WRITE_TIMEOUT_MS);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (!port.isOpen()) {
            throw new IOException("port " + name + " is not open");
        }
        return port.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (!port.isOpen()) {
            throw new IOException("port " + name + " is not open");
        }
        return port.getOutputStream();
    }

    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (baudRate <= 0) {
            throw new UnsupportedCommOperationException("bad baud rate: " + baudRate);
        }
        if (dataBits < 5 || dataBits > 8) {
            throw new UnsupportedCommOperationException("bad data bits: " + dataBits);
        }
        // Only one stop bit and no parity pass here, whereas javax.comm also accepts STOPBITS_2,
        // STOPBITS_1_5 and odd, even, mark and space parity.
        if (stopBits != STOPBITS_1) {
            throw new UnsupportedCommOperationException("unsupported stop bits: " + stopBits);
        }
        if (parity != PARITY_NONE) {
            throw new UnsupportedCommOperationException("unsupported parity: " + parity);
        }
        boolean ok = port.setComPortParameters(baudRate, dataBits,
                com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
                com.fazecast.jSerialComm.SerialPort.NO_PARITY);
        if (!ok) {
            throw new UnsupportedCommOperationException("cannot set parameters on " + name);
        }
    }

    @Override
    public void close() {
        port.closePort();
        identifier.released();
    }
}
