// Stand-in for React Native's NativeModule: what a package hands over, found by its name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    boolean canOverrideExistingModule();
}
