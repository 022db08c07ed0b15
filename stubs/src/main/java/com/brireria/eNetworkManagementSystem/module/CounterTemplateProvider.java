package com.brireria.eNetworkManagementSystem.module;

/**
 * Stand-in for the host's interface of a plug-in that offers counter templates.
 */
public interface CounterTemplateProvider {
}
