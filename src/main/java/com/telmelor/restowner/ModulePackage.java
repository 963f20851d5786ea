package com.telmelor.restowner;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A ReactPackage that creates the given native modules for each React context; the packages that
 * MainApplication registers are each one of these.
 */
public class ModulePackage implements ReactPackage {

    /**
     * The factories are kept in the order given, and the module list follows that order.
     */
    private final Function<ReactApplicationContext, NativeModule>[] moduleFactories;

    @SafeVarargs
    ModulePackage(Function<ReactApplicationContext, NativeModule>... moduleFactories) {
        this.moduleFactories = moduleFactories;
    }

    /**
     * Each call builds fresh modules, so no module is shared between contexts. With no factories
     * the list is empty.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (Function<ReactApplicationContext, NativeModule> factory : moduleFactories) {
            modules.add(factory.apply(reactContext));
        }
        return modules;
    }
}
