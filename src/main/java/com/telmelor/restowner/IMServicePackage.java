/*
 * Supplies one IMServiceModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class IMServicePackage extends ModulePackage {
    public IMServicePackage() {
        super(IMServiceModule::new);
    }
}
