package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * Unchecked, so onRun and init can throw it without declaring it. Gradle shows its message.
 */
public class TaskException extends RuntimeException {

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }

} // TaskException
