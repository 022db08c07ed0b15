package com.brireria.eNetworkManagementSystem.probing;

import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;

/**
 * Stand-in for the host's interface of a module that describes itself.
 */
public interface SelfDescribing {

    ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters);
}
