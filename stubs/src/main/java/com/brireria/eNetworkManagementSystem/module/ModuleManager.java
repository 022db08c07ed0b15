package com.brireria.eNetworkManagementSystem.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's register of a plug-in's sensors or counters, which keeps each module
 * under its category and name.
 */
public class ModuleManager<T> {

    private final Map<String, Map<String, T>> modules = new LinkedHashMap<String, Map<String, T>>();

    public void add(String category, T module, String name) {
        Map<String, T> named = modules.get(category);
        if (named == null) {
            named = new LinkedHashMap<String, T>();
            modules.put(category, named);
        }
        named.put(name, module);
    }

    /**
     * @return each category with its modules by name, in the order they were added
     */
    public Map<String, Map<String, T>> getModules() {
        return modules;
    }
}
