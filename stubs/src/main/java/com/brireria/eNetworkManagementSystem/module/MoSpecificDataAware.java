package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.util.Collection;

/**
 * Stand-in for the host's interface of a plug-in that gives the parameters of its managed objects.
 */
public interface MoSpecificDataAware {

    /**
     * @return the default parameters; the value "%IP%" stands for the managed object's address
     */
    Collection<ManagedObjectSpecificDataDTO> getMoSpecificData();
}
