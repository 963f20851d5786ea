/*
 * Supplies one PrintAllOrdersModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class PrintAllPackage extends ModulePackage {
    public PrintAllPackage() {
        super(PrintAllOrdersModule::new);
    }
}
