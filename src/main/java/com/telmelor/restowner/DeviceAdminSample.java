/*
 * A device-admin receiver that shows a short toast when admin rights are granted or removed and
 * when the password changes. Before the user disables admin, it returns a warning text for the
 * system to show. It keeps no state.
 */
package com.telmelor.restowner;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DeviceAdminSample extends DeviceAdminReceiver {

    void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        showToast(context, "Admin receiver status enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return "Admin receiver status disable warning";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        showToast(context, "Admin receiver status disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "Admin receiver password changed");
    }
}
