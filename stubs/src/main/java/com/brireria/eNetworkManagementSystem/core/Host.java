/*
 * Runs one named job of the ApacheServer plug-in from the command line, collects the lines it
 * prints, and serves as the core the plug-in reaches. run splits args into options (each "-name
 * value" pair, and "-single" as a flag) and job words. It builds the managed object's parameters
 * from the plug-in's defaults, with %IP% replaced by the address and any command-line value of the
 * same code taking over, and stores them under the object id so
 * getManagedApplicationSpecificParameters can hand them back. pluginInitialize runs before the job
 * and pluginFinalize after it, so an exception thrown by a job leaves finalize unreached.
 */
package com.brireria.eNetworkManagementSystem.core;

import com.brireria.eNetworkManagementSystem.core.discovery.ApacheServer;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the host, the network management system that loads the plug-in: its core, with the
 * core database from settings and the parameters of one managed object, and a start that loads
 * the plug-in and runs one job by name, printing what comes back.
 * <p>
 * Usage: Host JOB [-address A] [-port P] [-user U] [-password W] [-id N] [-single], where JOB is
 * params, test, properties, sensor, "counter NAME" or discover. Settings: core.database.type and
 * core.database.url.
 */
public class Host implements ICoreModule {

    private static final Logger logger = Logger.getLogger(Host.class);
    private static final String DATABASE_URL = "jdbc:mariadb://localhost:3306/enms?user=enms&password=enms";

    private final Map<Long, Collection<ManagedObjectSpecificDataDTO>> managedObjects = new HashMap<Long, Collection<ManagedObjectSpecificDataDTO>>();

    public String getCoreDatabaseType() {
        return System.getProperty("core.database.type", "MySQL");
    }

    public Connection getCoreDatabaseConnection() {
        try {
            return DriverManager.getConnection(System.getProperty("core.database.url", DATABASE_URL));
        } catch (SQLException e) {
            logger.error("No core database connection: " + e.getMessage());
            // A failed connection is only logged and comes back as null.
            return null;
        }
    }

    public Collection<ManagedObjectSpecificDataDTO> getManagedApplicationSpecificParameters(Long managedObjectId) {
        return managedObjects.get(managedObjectId);
    }

    public static void main(String[] args) throws Throwable {
        for (String line : run(args)) {
            System.out.println(line);
        }
    }

    /**
     * Loads the plug-in, makes the managed object and runs the job that args name.
     *
     * @return the lines the job prints
     */
    public static List<String> run(String... args) throws Throwable {
        Map<String, String> options = new HashMap<String, String>();
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-single")) {
                options.put("single", "true");
            } else if (args[i].startsWith("-")) {
                // "-port 8080" stores port=8080 and skips the value; an option given last with no
                // value throws ArrayIndexOutOfBoundsException.
                options.put(args[i].substring(1), args[++i]);
            } else {
                words.add(args[i]);
            }
        }
        String address = options.containsKey("address") ? options.get("address") : "127.0.0.1";
        Long id = Long.valueOf(options.containsKey("id") ? options.get("id") : "1");
        List<String> out = new ArrayList<String>();

        Host core = new Host();
        out.add("pluginInitialize: " + ApacheServer.pluginInitialize());
        ApacheServer plugin = new ApacheServer(core, null, null);

        // The managed object's parameters are the plug-in's defaults, with the object's address
        // for %IP% and the values given on the command line.
        ManagedObjectDTO managedObject = new ManagedObjectDTO();
        managedObject.setId(id);
        Collection<ManagedObjectSpecificDataDTO> parameters = plugin.getMoSpecificData();
        Map<String, Object> params = new HashMap<String, Object>();
        for (ManagedObjectSpecificDataDTO parameter : parameters) {
            String value = parameter.getValue().replace("%IP%", address);
            if (options.containsKey(parameter.getCode())) {
                value = options.get(parameter.getCode());
            }
            parameter.setValue(value);
            params.put(parameter.getCode(), value);
        }
        core.managedObjects.put(id, parameters);

        String job = words.isEmpty() ? "" : words.get(0);
        if (job.equals("params")) {
            out.add("device class: " + plugin.getDeviceClass());
            out.add("device type: " + plugin.getDeviceType());
            out.add("jar file: " + plugin.getJarFile());
            for (ManagedObjectSpecificDataDTO parameter : parameters) {
                out.add("parameter " + parameter.getDataOrder() + " " + parameter.getName() + " = " + (parameter.isDisplayAsPassword() ? "********" : parameter.getValue())
                        + (parameter.getConfig() == null ? "" : " (" + parameter.getConfig() + ")"));
            }
            for (Map.Entry<String, Map<String, SensorProbingModule>> category : plugin.getSensorManager().getModules().entrySet()) {
                for (Map.Entry<String, SensorProbingModule> sensor : category.getValue().entrySet()) {
                    describe("sensor " + category.getKey() + "/" + sensor.getKey(), sensor.getValue(), sensor.getValue().getCredentialType(), sensor.getValue().validateParam("host", address), id, address, out);
                }
            }
            for (Map.Entry<String, Map<String, CounterProbingModule>> category : plugin.getCounterManager().getModules().entrySet()) {
                for (Map.Entry<String, CounterProbingModule> counter : category.getValue().entrySet()) {
                    describe("counter " + category.getKey() + "/" + counter.getKey(), counter.getValue(), counter.getValue().getCredentialType(), counter.getValue().validateParam("statistic", "0"), id, address, out);
                }
            }
        } else if (job.equals("test")) {
            out.add(plugin.testConnection(parameters));
        } else if (job.equals("properties")) {
            for (Object property : plugin.loadManagedObjectPropertiesData(managedObject)) {
                out.add(Arrays.deepToString((Object[]) property));
            }
        } else if (job.equals("sensor")) {
            for (Map<String, SensorProbingModule> category : plugin.getSensorManager().getModules().values()) {
                for (Map.Entry<String, SensorProbingModule> sensor : category.entrySet()) {
                    if (sensor.getValue() instanceof CoreReferenceRequired) {
                        ((CoreReferenceRequired) sensor.getValue()).setCoreReference(core);
                    }
                    out.add(sensor.getKey() + ": " + sensor.getValue().probe(new DeviceDTO(), id, params, 10000, false, options.containsKey("single")) + " ms");
                }
            }
        } else if (job.equals("counter")) {
            // The statistic is named as in the counter's definition, and handed on as its index
            // there; a name that is not one of its choices is handed on as it is.
            String name = words.get(1);
            for (Map<String, CounterProbingModule> category : plugin.getCounterManager().getModules().values()) {
                for (Map.Entry<String, CounterProbingModule> counter : category.entrySet()) {
                    Map<String, Object> counterParams = new HashMap<String, Object>(params);
                    counterParams.put("statistic", name);
                    for (ProbingObjectParameterDefinitionDTO parameter : ((SelfDescribing) counter.getValue()).getDefinition("en", id, address, true).getParameters()) {
                        // A definition value of "requests;bytes" with name "bytes" gives index 1,
                        // so "1" is passed on as the statistic; only a parameter named statistic
                        // is used.
                        int index = Arrays.asList(parameter.getValue().split(";")).indexOf(name);
                        if (parameter.getName().equals("statistic") && index >= 0) {
                            counterParams.put("statistic", String.valueOf(index));
                        }
                    }
                    out.add(counter.getKey() + " " + name + ": " + counter.getValue().probeStatistics(new DeviceDTO(), id, counterParams, 10000));
                }
            }
        } else if (job.equals("discover")) {
            ApacheServer discovered = plugin.discoverDevice(address);
            out.add("discovered: " + discovered.getPluginName() + " (" + discovered.getDeviceClass() + ")");
        } else {
            throw new IllegalArgumentException("Unknown job \"" + job + "\": params, test, properties, sensor, counter NAME or discover");
        }
        out.add("pluginFinalize: " + ApacheServer.pluginFinalize());
        return out;
    }

    private static void describe(String title, Object module, CredentialType credentialType, String validation, Long id, String address, List<String> out) {
        out.add(title + ": credential " + credentialType + ", validateParam " + validation);
        if (module instanceof SelfDescribing) {
            ProbingObjectDefinitionDTO definition = ((SelfDescribing) module).getDefinition("en", id, address, true);
            out.add("  definition: name " + definition.getName() + ", type " + definition.getType());
            for (ProbingObjectParameterDefinitionDTO parameter : definition.getParameters()) {
                out.add("  parameter " + parameter.getName() + " (" + parameter.getType() + (parameter.isRequired() ? ", required" : "") + "): " + parameter.getValue());
            }
        }
    }
}
