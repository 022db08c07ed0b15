package com.brireria.eNetworkManagementSystem.enums;

/**
 * Stand-in for the host's sensor types.
 */
public enum SensorTypeEnum {
    HTTP;

    public String getToken() {
        return name();
    }
}
