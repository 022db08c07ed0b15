package com.brireria.eNetworkManagementSystem.module;

/**
 * Stand-in for the host's interface of a module that the host hands its core before probing.
 */
public interface CoreReferenceRequired {

    void setCoreReference(ICoreModule coreReference);
}
