/*
 * Supplies one DeviceInfoModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class DeviceInfoPackage extends ModulePackage {
    public DeviceInfoPackage() {
        super(DeviceInfoModule::new);
    }
}
