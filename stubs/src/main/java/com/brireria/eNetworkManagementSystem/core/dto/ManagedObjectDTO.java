package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * Stand-in for the host's managed object type.
 */
public class ManagedObjectDTO {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
