/*
 * Wraps a java.util.logging Logger looked up by name, sending plain messages at INFO level and
 * errors together with their throwable at SEVERE level.
 */
package com.dalverix.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 簡易日誌類別，包裝 java.util.logging.Logger
 */

public class CommonLogger {

    private final Logger logger;

    public CommonLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}
