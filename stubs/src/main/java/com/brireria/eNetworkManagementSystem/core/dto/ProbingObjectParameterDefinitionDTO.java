package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * Stand-in for the host's type that describes one parameter of a sensor or counter: its name,
 * its type, its value (for a "Collection", the choices separated by ";") and whether it is
 * required.
 */
public class ProbingObjectParameterDefinitionDTO {

    private final String name;
    private final String type;
    private final String value;
    private final boolean required;

    public ProbingObjectParameterDefinitionDTO(String name, String type, String value, boolean required) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isRequired() {
        return required;
    }
}
