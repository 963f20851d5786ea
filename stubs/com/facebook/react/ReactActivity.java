// Stand-in for React Native's ReactActivity: an activity that hands its life cycle to the
// ReactActivityDelegate that the subclass creates.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Pause, back press and permission results are not passed to the delegate, as React Native's
 * ReactActivity does.
 */
public abstract class ReactActivity extends Activity {
    private ReactActivityDelegate mDelegate;

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDelegate = createReactActivityDelegate();
        mDelegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDelegate.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDelegate.onDestroy();
    }
}
