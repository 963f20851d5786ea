/*
 * Supplies one WifiModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class WifiPackage extends ModulePackage {
    public WifiPackage() {
        super(WifiModule::new);
    }
}
