/*
 * Re-encrypts passwords into the sender service's format and marks the result with a "{TVAES}"
 * prefix. Input is either ciphertext from the MITACPWD service, which is decrypted first, or plain
 * text. main offers both paths as a command-line tool.
 */
package com.dalverix.geinv.kms.pwd.transfer;

import com.dalverix.geinv.kms.pwd.MitacPwdKMSService;
import com.dalverix.geinv.kms.sender.SenderEncryptionService;

public class GeinvPwdTransfer {
    
    private static final String ENCODE_PREFIX="{TVAES}";
    
    public static String transferGeinvOneToTwoEncrypt(String geinvone) throws Exception {
        MitacPwdKMSService pwdService=MitacPwdKMSService.getInstance();
        // The decrypted bytes become a String with the platform default charset, and getBytes on
        // the next line uses that same charset.
        String plainOne = new String(pwdService.decrypt(geinvone));
        String encode_two = SenderEncryptionService.getProductionInstance().encrypt(plainOne.getBytes());
        return ENCODE_PREFIX + encode_two;
        
    }
    
    public static String transferPlainToTwoEncrypt(String plain) throws Exception {
        String encode_two = SenderEncryptionService.getProductionInstance().encrypt(plain.getBytes());
        return ENCODE_PREFIX + encode_two;
    }
    
    public static void main(String[] args) throws Exception {
        // Exactly two arguments are required. A type other than "oneTo2" or "plainTo2" prints
        // nothing.
        if(args.length==2) {
            String type = args[0];
            String pwd = args[1];
            if(type.equals("oneTo2")) {
                System.out.println(transferGeinvOneToTwoEncrypt(pwd));
            } else if(type.equals("plainTo2")) {
                System.out.println(transferPlainToTwoEncrypt(pwd));
            }
        } else {
            System.out.println("args length must be 2: [type] [pwd]");
        }
    }

}
