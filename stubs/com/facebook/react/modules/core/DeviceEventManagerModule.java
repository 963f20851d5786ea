// Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JavaScript
// module that receives device events; the JavaScript side implements and registers it.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
