/*
 * Gives serial-port access through IHdif. connection() rescans the serial ports into portList and
 * portMap. It opens a port only after setSerialPort(name, rate) has stored a target name and rate.
 * The constructor scans before any name is set, so callers must call setSerialPort(name, rate) and
 * then connection() again. sendMsg writes to the opened port's output stream and getMsg reads its
 * input stream. close releases both streams and the port and clears the connected flag.
 */
package com.pelvivo.hdif;

import com.pelvivo.eiprinter.EIFunctions;
import com.pelvivo.eiprinter.ErrorHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class CommPort implements IHdif {
    /**
     * Serial port names found by the latest connection(). The list is cleared on each scan, but
     * portMap is only overwritten name by name.
     */
    public Vector<String> portList = new Vector<>();
    private HashMap<String, CommPortIdentifier> portMap = new HashMap<>();
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    public ErrorHandle comm_err = new ErrorHandle();
    /**
     * Once set, this flag makes connection() skip reopening. Only close(), a failed open or a
     * missing port name clear it.
     */
    private boolean is_connect = false;

    private String portName;
    private int rate;


    public CommPort() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // portName is still null here, so this call only fills the port lists and leaves the
        // object unconnected.
        connection();
    }

    @Override
    public boolean sendMsg(String message) {
        try {
            // Bytes come from the platform default charset. Before a port is opened, outputStream
            // is null, and the resulting exception is caught and gives false.
            this.outputStream.write(message.getBytes());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean sendMsg(ArrayList<Byte> message) {
        try {
            // Copies the boxed bytes into a plain array so they go out in a single write call.
            byte[] msg = new byte[message.size()];
            int index = 0;
            for (byte s : message) {
                msg[index++] = s;
            }
            this.outputStream.write(msg);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ArrayList<Byte> getMsg() {
        try {
            ArrayList<Byte> readbuffer = new ArrayList<>();
            // Reads only bytes already received and does not wait for more. If nothing is pending
            // it returns an empty list, and if any exception occurs it returns null.
            int max = inputStream.available();
            int buffer = 0;
            while (max > 0) {
                readbuffer.add((byte) inputStream.read());
                max--;
            }

            return readbuffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean connection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {

        Enumeration list = CommPortIdentifier.getPortIdentifiers();
        this.portList.clear();

        while (list.hasMoreElements()) {
            CommPortIdentifier cpid = (CommPortIdentifier) list.nextElement();
            if (cpid.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                String name = cpid.getName();
                this.portList.add(name);
                this.portMap.put(name, cpid);
            }
        }

        if (this.portName != null) {
            // Short-circuit: when already connected, setSerialPort() is not called, so an open
            // port is not opened twice.
            if (is_connect || this.setSerialPort()) {
                is_connect = true;
            } else
                is_connect = false;
        } else {
            is_connect = false;
        }

        return is_connect;

    }

    @Override
    public boolean isConnection() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        return is_connect;
    }

    public boolean setSerialPort() {

        try {
            // Opens the stored port with a 2000 ms timeout, then attaches both streams before
            // applying the line settings.
            serialPort = (SerialPort) portMap.get(portName).open("SimpleWriteApp", 2000);
            setOutputStream(serialPort.getOutputStream());
            this.inputStream = (serialPort.getInputStream());
            // Uses 8 data bits, 1 stop bit and no parity at the stored rate.
            serialPort.setSerialPortParams(rate,
                    SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);
            return true;
        } catch (PortInUseException e) {
            // Tells the user the port is held by another program and suggests disabling and
            // re-enabling it in Device Manager. Nothing was opened, so close() is not needed here.
            comm_err.ErrorPop("Port正被其他程式使用中，無法開啟! \n " +
                    "請檢察該com port是否被占用\n" +
                    "若com port正常請先前往裝置管理員先停用該port, 再重新啟用該port ");
            return false;
        } catch (IOException e) {
            comm_err.ErrorPop("無法建立串流!");
            // The port may already be open at this point, so close() releases it before reporting
            // failure.
            close();
            return false;
        } catch (UnsupportedCommOperationException e) {
            comm_err.ErrorPop("無法完成Port設定! \n " +
                    "請檢察該com port是否被占用\n" +
                    "若com port正常請先前往裝置管理員先停用該port, 再重新啟用該port ");
            close();
            return false;
        }
    }

    /**
     * Only stores the target. It takes effect at the next connection().
     */
    public void setSerialPort(String portName, int rate) {
        this.portName = portName;
        this.rate = rate;
    }

    public OutputStream getOutputStream() {
        return this.outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void close() {
        try {
            // The flag is cleared before any stream is closed, so isConnection() reports false
            // from this point on.
            this.is_connect = false;
            if (outputStream != null) {
                outputStream.close();
                comm_err.DebugMsg(EIFunctions.DateTime(), "output stream closed");
            }

            if (inputStream != null) {
                inputStream.close();
                comm_err.DebugMsg(EIFunctions.DateTime(), "input stream closed");
            }

            if (serialPort != null) {
                serialPort.close();
                comm_err.DebugMsg(EIFunctions.DateTime(), serialPort.getName() + " closed");
            }
        } catch (IOException e) {
            comm_err.DebugMsg(EIFunctions.DateTime(), e.getMessage());
        }
    }

}
