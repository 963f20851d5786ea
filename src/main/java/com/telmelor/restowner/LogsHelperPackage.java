/*
 * Supplies one LogsHelperModule to each React context through ModulePackage's factories.
 */
package com.telmelor.restowner;

public class LogsHelperPackage extends ModulePackage {
    public LogsHelperPackage() {
        super(LogsHelperModule::new);
    }
}
