/*
 * Base that holds a plug-in's names and its sensor and counter managers; the core reference is
 * static, so each full constructor call replaces it for all instances.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.io.Serializable;

/**
 * Stand-in for the host's base class of a plug-in. The host has one core: the no-argument
 * constructor leaves the core reference that the host gave last.
 */
public abstract class Plugin implements Serializable {

    private static final long serialVersionUID = 1L;
    private static ICoreModule coreReference;

    protected final ModuleManager<SensorProbingModule> sensorManager = new ModuleManager<SensorProbingModule>();
    protected final ModuleManager<CounterProbingModule> counterManager = new ModuleManager<CounterProbingModule>();

    private String pluginName;
    private String pluginDescription;
    private String flashModule;
    private String flashLocaleModule;
    private String icon;
    private String smallIcon;

    public Plugin() {
    }

    public Plugin(String pluginName, String pluginDescription, String flashModule, String flashLocaleModule, String icon, String smallIcon, ICoreModule coreReference) {
        this.pluginName = pluginName;
        this.pluginDescription = pluginDescription;
        this.flashModule = flashModule;
        this.flashLocaleModule = flashLocaleModule;
        this.icon = icon;
        this.smallIcon = smallIcon;
        Plugin.coreReference = coreReference;
    }

    public String getPluginName() {
        return pluginName;
    }

    public ICoreModule getCoreReference() {
        return coreReference;
    }

    public ModuleManager<SensorProbingModule> getSensorManager() {
        return sensorManager;
    }

    public ModuleManager<CounterProbingModule> getCounterManager() {
        return counterManager;
    }
}
