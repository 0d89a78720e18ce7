// Stand-in for the e-invoice platform's FTP server, handing on to Apache FtpServer.
package com.pelvivo.standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {
    public static final String USER = "<FTP_USER>";
    public static final String PASSWORD = "<FTP_PASSWORD>";
    /**
     * Created under root before the server starts, so uploads into these paths find their folders.
     */
    private static final String[] UPLOAD_DIRS = {"SRC", "C0501/SRC", "E0402/SRC"};

    private final Path root;
    private final int port;
    private FtpServer server;

    public FtpStandIn(Path root, int port) {
        this.root = root.toAbsolutePath();
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args.length > 0 ? args[0] : "./ftp-root");
        // Defaults are ./ftp-root and port 21. A non-numeric second argument throws
        // NumberFormatException.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 21;
        FtpStandIn ftp = new FtpStandIn(root, port);
        ftp.start();
        // The hook is only registered after start succeeds.
        Runtime.getRuntime().addShutdownHook(new Thread(ftp::stop));
        System.out.println("FTP stand-in on port " + port + ", root " + ftp.root);
    }

    public synchronized void start() throws IOException, FtpException {
        for (String dir : UPLOAD_DIRS) {
            Files.createDirectories(root.resolve(dir));
        }

        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root.toString());
        // Without WritePermission, Apache FtpServer refuses this user's uploads.
        user.setAuthorities(List.of(new WritePermission()));
        // No user file is set here, so the user saved below is the only login.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        users.save(user);

        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveExternalAddress("127.0.0.1");
        data.setPassivePorts("30000-30010");

        ListenerFactory listener = new ListenerFactory();
        listener.setPort(port);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(users);
        factory.addListener("default", listener.createListener());
        server = factory.createServer();
        server.start();
    }

    public synchronized void stop() {
        // Does nothing before start or after a stop, so both the hook and a direct call may run
        // it.
        if (server != null && !server.isStopped()) {
            server.stop();
        }
    }
}
