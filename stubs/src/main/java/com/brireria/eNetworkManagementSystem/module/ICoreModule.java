package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.sql.Connection;
import java.util.Collection;

/**
 * Stand-in for the host's core, which a plug-in and its modules reach through this reference.
 */
public interface ICoreModule {

    /**
     * @return the core database's type: "MySQL", "Oracle" or one containing "SQL Server"
     */
    String getCoreDatabaseType();

    /**
     * @return a new connection to the core database, which the caller closes; null when there is none
     */
    Connection getCoreDatabaseConnection();

    /**
     * @return the parameters of the managed object
     */
    Collection<ManagedObjectSpecificDataDTO> getManagedApplicationSpecificParameters(Long managedObjectId);
}
