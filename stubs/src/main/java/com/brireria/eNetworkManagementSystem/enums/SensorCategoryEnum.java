package com.brireria.eNetworkManagementSystem.enums;

/**
 * Stand-in for the host's sensor categories.
 */
public enum SensorCategoryEnum {
    MODULE_SPECIFIC_SENSORS;

    public String getToken() {
        return name();
    }
}
