/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.net.core.service.config;

public class ServiceRemoteConfigException extends Exception {
    public ServiceRemoteConfigException() {
    }

    public ServiceRemoteConfigException(String message) {
        super(message);
    }

    public ServiceRemoteConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceRemoteConfigException(Throwable cause) {
        super(cause);
    }
}
