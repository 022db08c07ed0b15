package com.brireria.eNetworkManagementSystem.enums;

/**
 * Stand-in for the host's counter categories.
 */
public enum CounterCategoryEnum {
    APPLICATION_COUNTERS;

    public String getToken() {
        return name();
    }
}
