package com.telmelor.restowner;

/**
 * Registered by MainApplication; no battery or network module is in this app, so it creates none.
 */
public class BatteryAndNetworkPackage extends ModulePackage {
    /**
     * Passes no factories, so every React context gets an empty module list.
     */
    public BatteryAndNetworkPackage() {
        super();
    }
}
