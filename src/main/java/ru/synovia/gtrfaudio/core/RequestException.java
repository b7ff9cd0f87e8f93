/*
 * Checked exception that keeps only its message; the two boolean arguments are not stored.
 */
package ru.synovia.gtrfaudio.core;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }

    public RequestException(String message, final boolean isForceError, final boolean isForceErrorByUser) {
        super(message);
    }
}
