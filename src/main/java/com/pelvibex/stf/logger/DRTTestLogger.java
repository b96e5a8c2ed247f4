/*
 * Attaches a file handler to the logger named com.pelvibex.stf, so that logger and its child
 * loggers also write to stf.log in the log folder. The folder name is written back into the system
 * property, so any later reader of the property sees the folder actually used.
 */
package com.pelvibex.stf.logger;

import com.pelvibex.stf.test.core.DRTTestCase;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the harness's java.util.logging output to a file in the DRT log folder.
 */
public class DRTTestLogger {
    /**
     * Held so the configured logger is not collected.
     */
    private static final Logger logger = Logger.getLogger("com.pelvibex.stf");

    /**
     * Makes the folder named by the system property DRTTEST_Logs (default "logs", set back into
     * the property) and logs to stf.log there.
     * @throws IOException if the log file cannot be opened
     */
    public static void initializeLogger() throws IOException {
        String logDir = System.getProperty(DRTTestCase.DRTTest_Logs, "logs");
        System.setProperty(DRTTestCase.DRTTest_Logs, logDir);
        new File(logDir).mkdirs();
        // Opened in append mode, so earlier runs are kept. Each call adds another handler, so
        // calling this twice writes every record twice.
        FileHandler handler = new FileHandler(logDir + File.separator + "stf.log", true);
        // SimpleFormatter gives plain text instead of FileHandler's default XML format.
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
    }
}
