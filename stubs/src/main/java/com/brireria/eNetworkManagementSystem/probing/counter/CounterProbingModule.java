package com.brireria.eNetworkManagementSystem.probing.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;

import java.util.Map;

/**
 * Stand-in for the host's interface of a counter, which reads a statistic of a managed object.
 */
public interface CounterProbingModule {

    /**
     * @param params the managed object's parameters by code, and the counter's own parameters
     * @return the statistic's value
     */
    String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout) throws Throwable;

    CredentialType getCredentialType();

    String validateParam(String paramName, Object paramValue);

    Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);
}
