// Stand-in for an ESC/POS LAN receipt printer (raw TCP, port 9100): stores what it receives and answers GS a n.
package com.pelvivo.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ReceiptPrinterStandIn implements AutoCloseable {
    /** GS a n: "enable automatic status back", sent by the program as a status query. */
    private static final byte[] STATUS_QUERY = {0x1D, 0x61, 0x0F};
    /** Four status bytes meaning "ready" (the program formats them as "20000000"). */
    private static final byte[] STATUS_READY = {20, 0, 0, 0};

    private final int port;
    private final Path out;
    private final Object fileLock = new Object();
    private ServerSocket server;
    private volatile boolean running;

    public ReceiptPrinterStandIn(int port, Path out) {
        this.port = port;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Path out = Path.of(args.length > 0 ? args[0] : "printer-out.bin");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        ReceiptPrinterStandIn printer = new ReceiptPrinterStandIn(port, out);
        printer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(printer::close));
        System.out.println("Receipt printer stand-in on port " + printer.getPort() + ", writing to " + out.toAbsolutePath());
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        Path parent = out.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        server = new ServerSocket(port);
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "printer-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port actually bound (useful when constructed with port 0). */
    public int getPort() {
        return server != null ? server.getLocalPort() : port;
    }

    @Override
    public synchronized void close() {
        running = false;
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = server.accept();
                Thread handler = new Thread(() -> handle(socket), "printer-standin-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("printer stand-in: accept failed: " + e.getMessage());
                }
            }
        }
    }

    private void handle(Socket socket) {
        try (socket; InputStream in = socket.getInputStream(); OutputStream reply = socket.getOutputStream()) {
            byte[] buf = new byte[4096];
            int matched = 0; // bytes of STATUS_QUERY matched so far, kept across reads
            int n;
            while ((n = in.read(buf)) != -1) {
                ByteArrayOutputStream answers = new ByteArrayOutputStream();
                for (int i = 0; i < n; i++) {
                    byte b = buf[i];
                    // Every received byte is scanned, so these three bytes count as a query even
                    // inside text or raster data, where a real ESC/POS printer would take them as
                    // data; other nonzero values of n get no reply here, though a real printer
                    // answers them.
                    if (b == STATUS_QUERY[matched]) {
                        matched++;
                    } else {
                        matched = (b == STATUS_QUERY[0]) ? 1 : 0;
                    }
                    if (matched == STATUS_QUERY.length) {
                        // The reply is always the same ready status, whereas a real printer
                        // reports its actual state and sends status again on each change while
                        // automatic status back is on.
                        answers.write(STATUS_READY);
                        matched = 0;
                    }
                }
                append(buf, n);
                if (answers.size() > 0) {
                    reply.write(answers.toByteArray());
                    reply.flush();
                }
            }
        } catch (IOException e) {
            System.err.println("printer stand-in: connection ended: " + e.getMessage());
        }
    }

    private void append(byte[] data, int len) throws IOException {
        synchronized (fileLock) {
            try (OutputStream os = Files.newOutputStream(out, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                os.write(data, 0, len);
            }
        }
    }
}
