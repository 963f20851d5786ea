/*
 * Supplies one UsbModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class UsbPackage extends ModulePackage {
    public UsbPackage() {
        super(UsbModule::new);
    }
}
