// Stand-in for React Native's ReactInstanceManager. No JavaScript engine runs here: starting the
// instance makes the ReactApplicationContext and every package's native modules, registered by
// getName(), for whatever plays the JavaScript side to call.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private volatile ReactApplicationContext mCurrentReactContext;
    private String mAppKey;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    /** Makes the context and its modules once, then runs the given main component on it. */
    public synchronized void startReactApplication(String appKey) {
        if (mCurrentReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            for (ReactPackage reactPackage : mPackages) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    context.registerNativeModule(module);
                }
            }
            mCurrentReactContext = context;
        }
        mAppKey = appKey;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** The main component that the JavaScript side was asked to run. */
    public String getAppKey() {
        return mAppKey;
    }

    public void onHostResume(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.setCurrentActivity(activity);
        }
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentReactContext != null && mCurrentReactContext.getCurrentActivity() == activity) {
            mCurrentReactContext.setCurrentActivity(null);
        }
    }
}
