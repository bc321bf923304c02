package com.vallazo.ui;

import java.io.IOException;

/**
 * Indicates that there was an I/O problem generally related to the user
 * interface loading.
 */
public final class UiIOException extends IOException {

    /**
     * Creates an exception with no message.
     */
    public UiIOException() {
    }

    /**
     * Creates the exception with the specific message.
     * 
     * @param message
     *            Description of the problem.
     */
    public UiIOException(String message) {
        // The message is kept by IOException and returned by getMessage.
        super(message);
    }
}
