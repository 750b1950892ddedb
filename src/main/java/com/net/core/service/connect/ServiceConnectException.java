/*
 * Checked exception that forwards any message and cause unchanged to Exception; callers must catch
 * or declare it.
 */
package com.net.core.service.connect;

public class ServiceConnectException extends Exception {
    public ServiceConnectException() {
    }

    public ServiceConnectException(String message) {
        super(message);
    }

    public ServiceConnectException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceConnectException(Throwable cause) {
        super(cause);
    }
}
