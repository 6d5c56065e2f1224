/*
 * Logs every throwable that ends a thread, with its stack trace, at error level through Log4j.
 */
package com.obveren.pkcs11helper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Logger logger = LogManager.getLogger(MyUncaughtExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        logger.error("Exception:", e);
    }
}
