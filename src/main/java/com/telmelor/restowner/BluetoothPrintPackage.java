/*
 * Supplies one BluetoothPrintModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class BluetoothPrintPackage extends ModulePackage {
    public BluetoothPrintPackage() {
        super(BluetoothPrintModule::new);
    }
}
