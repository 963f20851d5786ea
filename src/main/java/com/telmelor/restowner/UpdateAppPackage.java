/*
 * Supplies one UpdateAppModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class UpdateAppPackage extends ModulePackage {
    public UpdateAppPackage() {
        super(UpdateAppModule::new);
    }
}
