package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * Stand-in for the host's device type, handed to each probe.
 */
public class DeviceDTO {
}
