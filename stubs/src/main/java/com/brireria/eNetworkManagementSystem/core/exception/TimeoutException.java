package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * Stand-in for the host's probe time-out.
 */
public class TimeoutException extends Exception {

    private static final long serialVersionUID = 1L;
}
