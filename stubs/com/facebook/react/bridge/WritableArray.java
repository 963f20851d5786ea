// Stand-in for React Native's WritableArray: an array that goes over to JavaScript.
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);
}
