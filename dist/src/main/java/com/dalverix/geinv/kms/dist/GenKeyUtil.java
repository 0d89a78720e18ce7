/*
 * Builds a DistKMSService from the given password and returns its secret key string.
 */
package com.dalverix.geinv.kms.dist;

/**
 * 輸入密碼產生安全AES key
 */

public class GenKeyUtil {

    public String genAES(String password) throws Exception {

        // Each call builds a new service, so nothing is reused between calls.
        DistKMSService distKMSService = new DistKMSService(password);

        return distKMSService.getSecretKeyHex();
    }
}
