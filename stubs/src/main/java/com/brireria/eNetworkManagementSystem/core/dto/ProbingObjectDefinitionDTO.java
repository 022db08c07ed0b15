/*
 * Holds a sensor or counter description; the credential type has a setter but no getter.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialType;

import java.util.Collection;

/**
 * Stand-in for the host's type that describes a sensor or counter.
 */
public class ProbingObjectDefinitionDTO {

    private CredentialType credentialType;
    private String name;
    private String type;
    private Collection<ProbingObjectParameterDefinitionDTO> parameters;

    public void setCredentialType(CredentialType credentialType) {
        this.credentialType = credentialType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Collection<ProbingObjectParameterDefinitionDTO> getParameters() {
        return parameters;
    }

    public void setParameters(Collection<ProbingObjectParameterDefinitionDTO> parameters) {
        this.parameters = parameters;
    }
}
