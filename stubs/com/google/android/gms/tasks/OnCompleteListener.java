// Stand-in for Google Play services' OnCompleteListener (plain stand-in of the push service).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
