/*
 * Supplies one StarPrinterModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class StarPrinterPackage extends ModulePackage {
    public StarPrinterPackage() {
        super(StarPrinterModule::new);
    }
}
