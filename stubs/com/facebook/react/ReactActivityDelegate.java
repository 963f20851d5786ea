// Stand-in for React Native's ReactActivityDelegate: starts the instance with the main component
// when the activity is created, and tells it which activity is current.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mMainComponentName != null) {
            getReactNativeHost().getReactInstanceManager().startReactApplication(mMainComponentName);
        }
    }

    protected void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(mActivity);
    }

    protected void onDestroy() {
        getReactNativeHost().getReactInstanceManager().onHostDestroy(mActivity);
    }
}
