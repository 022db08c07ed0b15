package com.brireria.eNetworkManagementSystem.enums;

/**
 * Stand-in for the host's credential types.
 */
public enum CredentialType {
    NO_CREDENTIAL
}
