package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.util.Collection;

/**
 * Stand-in for the host's interface of a plug-in that tests the connection to its server.
 */
public interface PluginConnectionTestProvider {

    String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters);
}
