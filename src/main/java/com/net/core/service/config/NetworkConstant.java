/*
 * Defines one shared constant, the status string "0", named as the success status.
 */
package com.net.core.service.config;

public class NetworkConstant {
    public static final String SUCCESS_STATUS = "0";
}
