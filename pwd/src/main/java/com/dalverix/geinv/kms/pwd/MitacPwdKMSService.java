/*
 * Supplies one shared encryption service, tagged "MITACPWD" and bound to the "production"
 * environment, built on first request. The instance gets its logger before initSecretKey runs, and
 * becomes visible to callers only after both steps finish.
 */
package com.dalverix.geinv.kms.pwd;

import com.dalverix.commons.util.CommonLogger;
import com.dalverix.geinv.kms.core.AEncryptionService;
import com.dalverix.geinv.kms.core.EncryptionLogger;

public class MitacPwdKMSService extends AEncryptionService
{
    private static volatile MitacPwdKMSService me = null;
    
    private String KEY = "YOUR_SECRET_KEY";
    
    private MitacPwdKMSService(String env) throws Exception {
        super();
        this.serviceMark="MITACPWD";
        this.secretKey=KEY;
        this.currentEnv=env;
    }
    
    public static MitacPwdKMSService getInstance() throws Exception {
        // Double-checked locking: the outer test skips the lock once built, and the inner test
        // keeps a thread that waited on the lock from building a second instance.
        if(me == null) {
            synchronized(MitacPwdKMSService.class){
                if(me == null) {
                    CommonLogger seLogger = EncryptionLogger.getLogger("senderEncprytion");
                    MitacPwdKMSService service = new MitacPwdKMSService("production");
                    service.setLogger(seLogger);
                    service.initSecretKey();
                    me = service;
                }
            }
        }
        return me;
    }

}
