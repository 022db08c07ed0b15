package com.brireria.eNetworkManagementSystem.probing.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;

import java.util.Map;

/**
 * Stand-in for the host's interface of a sensor, which measures a managed object.
 */
public interface SensorProbingModule {

    /**
     * @param params the managed object's parameters by code
     * @return the measured value
     */
    Float probe(DeviceDTO device, Long parentMoId, Map<String, Object> params, Integer timeout, boolean discoveryLauncher, boolean acquireSingleSample) throws TimeoutException;

    CredentialType getCredentialType();

    String validateParam(String paramName, Object paramValue);

    Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);
}
