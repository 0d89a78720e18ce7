/*
 * Runs GeinvPwdTransfer.main as a command line and captures what it prints. Checks that converting
 * a plain password, or one encrypted by MitacPwdKMSService, gives a "{TVAES}"-tagged string that
 * the SENDER service decrypts back to the same text.
 */
package com.dalverix.geinv.kms.pwd.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import com.dalverix.geinv.kms.pwd.MitacPwdKMSService;
import com.dalverix.geinv.kms.sender.SenderEncryptionService;

/**
 * GeinvPwdTransfer 命令列轉換測試
 */

class GeinvPwdTransferTest {

    private static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The auto-flushing stream puts everything main prints into buf before it is read. The
        // finally block puts the console back even when main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            GeinvPwdTransfer.main(args);
        } finally {
            System.setOut(old);
        }
        // trim drops the trailing line break, so the tests compare bare output.
        return buf.toString().trim();
    }

    private static String decryptTwo(String line) throws Exception {
        assertTrue(line.startsWith("{TVAES}"), line);
        // Drops the 7-character "{TVAES}" tag and decrypts the rest with the production SENDER
        // instance.
        return new String(SenderEncryptionService.getProductionInstance().decrypt(line.substring(7)));
    }

    @Test
    void plainToTwo() throws Exception {
        assertEquals("secret", decryptTwo(run("plainTo2", "secret")));
    }

    @Test
    void oneToTwo() throws Exception {
        String one = MitacPwdKMSService.getInstance().encrypt("secret".getBytes());
        assertEquals("secret", decryptTwo(run("oneTo2", one)));
    }

    @Test
    void wrongArgCount() throws Exception {
        // With only one argument, main prints this usage message instead of converting.
        assertEquals("args length must be 2: [type] [pwd]", run("plainTo2"));
    }
}
