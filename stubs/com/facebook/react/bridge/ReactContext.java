// Stand-in for React Native's ReactContext: the context that the native modules share. Events
// go to the JavaScript modules that the JavaScript side registered; native modules are found by
// name as JavaScript finds them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> mJSModules = new ConcurrentHashMap<>();
    private volatile Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSModules.get(jsInterface));
    }

    /** What plays the JavaScript side registers its modules here (RCTDeviceEventEmitter). */
    public <T> void registerJSModule(Class<T> jsInterface, T implementation) {
        mJSModules.put(jsInterface, implementation);
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    public void registerNativeModule(NativeModule module) {
        NativeModule existing = mNativeModules.get(module.getName());
        if (existing != null && !module.canOverrideExistingModule()) {
            throw new IllegalStateException("Native module " + module.getName()
                    + " tried to override " + existing.getClass().getName());
        }
        mNativeModules.put(module.getName(), module);
        module.initialize();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }
}
