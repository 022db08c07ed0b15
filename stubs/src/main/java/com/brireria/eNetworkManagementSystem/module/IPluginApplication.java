package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

import java.util.Collection;

/**
 * Stand-in for the host's interface of a plug-in application.
 */
public interface IPluginApplication {

    String getDeviceClass();

    String getDeviceType();

    String getJarFile();

    Plugin discoverDevice(String undiscoveredDeviceIP);

    Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject);
}
