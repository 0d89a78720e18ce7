/*
 * Factory that builds a new CommonLogger for each requested name.
 */
package com.dalverix.geinv.kms.core;

import com.dalverix.commons.util.CommonLogger;

/**
 * 加解密服務使用的日誌工廠
 */

public class EncryptionLogger {

    public static CommonLogger getLogger(String name) {
        return new CommonLogger(name);
    }
}
