// Stand-in for React Native's ReactApplicationContext: the ReactContext of the application.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** Starts the activity for a result from the current activity; false when there is none. */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        android.app.Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }
}
