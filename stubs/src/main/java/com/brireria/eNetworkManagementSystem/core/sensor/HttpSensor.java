/*
 * Times an HTTP GET of the root page at the host and port params, as at least 1 ms; any failure,
 * including a non-200 status, becomes a VxGeneralException.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Stand-in for the host's HTTP sensor: the milliseconds a GET of the server's root page takes.
 */
public class HttpSensor implements SensorProbingModule {

    public Float probe(DeviceDTO device, Long parentMoId, Map<String, Object> params, Integer timeout, boolean discoveryLauncher, boolean acquireSingleSample) {
        GetMethod get = new GetMethod("http://" + params.get("host") + ":" + params.get("port") + "/");
        try {
            long start = System.currentTimeMillis();
            int returnCode = new HttpClient().executeMethod(get);
            if (returnCode != HttpStatus.SC_OK) {
                throw new Exception(HttpStatus.getStatusText(returnCode));
            }
            return Float.valueOf(Math.max(1, System.currentTimeMillis() - start));
        } catch (Exception e) {
            throw new VxGeneralException(e.getMessage(), e);
        } finally {
            get.releaseConnection();
        }
    }

    public CredentialType getCredentialType() {
        return CredentialType.NO_CREDENTIAL;
    }

    public String validateParam(String paramName, Object paramValue) {
        return "";
    }

    public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
        return null;
    }
}
