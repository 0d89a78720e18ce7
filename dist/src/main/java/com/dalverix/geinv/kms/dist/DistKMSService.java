/*
 * Encryption service keyed by a caller-supplied password. The constructor fills the base fields,
 * attaches a logger and derives the key at once, so a finished instance is ready to encrypt.
 */
package com.dalverix.geinv.kms.dist;

import com.dalverix.geinv.kms.core.AEncryptionService;
import com.dalverix.geinv.kms.core.EncryptionLogger;

/**
 * 依輸入密碼產生金鑰的發布用加密服務
 */

public class DistKMSService extends AEncryptionService {

    public DistKMSService(String password) throws Exception {
        super();
        this.serviceMark = "DIST";
        this.secretKey = password;
        this.currentEnv = "production";
        setLogger(EncryptionLogger.getLogger("distEncryption"));
        initSecretKey();
    }
}
