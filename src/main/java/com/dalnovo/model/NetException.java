/*
 * Checked exception passed to request failure callbacks, with an optional cause.
 */
package com.dalnovo.model;

public class NetException extends Exception {

    public NetException(String message) {
        super(message);
    }

    public NetException(String message, Throwable cause) {
        super(message, cause);
    }
}
