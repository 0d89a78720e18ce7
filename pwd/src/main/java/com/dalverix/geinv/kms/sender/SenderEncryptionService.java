/*
 * Keeps one lazily built SENDER encryption service for the production environment, with its
 * service mark, key and logger all set before any caller can obtain it. The encrypt and decrypt
 * work itself comes from AEncryptionService.
 */
package com.dalverix.geinv.kms.sender;

import com.dalverix.commons.util.CommonLogger;
import com.dalverix.geinv.kms.core.AEncryptionService;
import com.dalverix.geinv.kms.core.EncryptionLogger;

/**
 * 第二代密碼加密服務 (SENDER)
 */

public class SenderEncryptionService extends AEncryptionService
{
    private static volatile SenderEncryptionService me = null;
    
    private String KEY = "YOUR_SECRET_KEY";
    
    private SenderEncryptionService(String env) throws Exception {
        super();
        this.serviceMark="SENDER";
        this.secretKey=KEY;
        this.currentEnv=env;
    }
    
    public static SenderEncryptionService getProductionInstance() throws Exception {
        if(me == null) {
            synchronized(SenderEncryptionService.class){
                // The second null check, made under the class lock, stops two threads that both
                // passed the first check from building two instances.
                if(me == null) {
                    CommonLogger seLogger = EncryptionLogger.getLogger("senderEncryption");
                    SenderEncryptionService service = new SenderEncryptionService("production");
                    service.setLogger(seLogger);
                    service.initSecretKey();
                    // The instance is published only after setLogger and initSecretKey finish, so
                    // no caller sees a half-set service. If either call throws, me stays null and
                    // the next call tries again.
                    me = service;
                }
            }
        }
        return me;
    }

}
