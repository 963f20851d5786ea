// Stand-in for React Native's autolinked PackageList. The one autolinked library this app relies
// on, React Native Firebase's app module, keeps its context through the provider that its
// manifest merges in, and has no native module of its own that the app calls; so the list starts
// empty and MainApplication adds its own packages to it.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * Empty, without the MainReactPackage that React Native's generated list always puts first.
     */
    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
