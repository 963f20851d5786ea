// Stand-in for React Native's Arguments: makes the maps and arrays that go to JavaScript; here
// they are plain Java collections, printed as Java prints them ({key=value}, [a, b]).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public void putString(String key, String value) {
            put(key, value);
        }
    }

    static class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
        @Override
        public void pushString(String value) {
            add(value);
        }
    }
}
