/*
 * Supplies one StarPrintingImageModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class StarPrintImagePackage extends ModulePackage {
    public StarPrintImagePackage() {
        super(StarPrintingImageModule::new);
    }
}
