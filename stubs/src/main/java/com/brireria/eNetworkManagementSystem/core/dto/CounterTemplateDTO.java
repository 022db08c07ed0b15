package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * Stand-in for the host's counter template type; the plug-in offers no templates.
 */
public class CounterTemplateDTO {
}
