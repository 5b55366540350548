package io.embrace.android.gradle.swazzler;

/**
 * Unchecked, so it passes through Gson's fromJson untouched when a deserializer throws it.
 */
public class SwazzlerException extends RuntimeException {

    public SwazzlerException(String message) {
        super(message);
    }

} // SwazzlerException
