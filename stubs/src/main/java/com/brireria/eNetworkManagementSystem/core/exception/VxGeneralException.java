package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * Stand-in for the host's general, unchecked probing failure.
 */
public class VxGeneralException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public VxGeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
