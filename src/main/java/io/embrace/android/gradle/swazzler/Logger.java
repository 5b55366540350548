package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * Writes through Gradle's logging, so --info and --debug choose what is shown.
 */
public class Logger {

    private final org.gradle.api.logging.Logger logger;

    private Logger(Class<?> clazz) {
        this.logger = Logging.getLogger(clazz);
    }

    public static Logger newLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warn(message);
    }

} // Logger
