// Stand-in for React Native's Arguments: createMap gives a working map.
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {
  /**
   * A plain HashMap backs this map, not React Native's native WritableNativeMap.
   */
  public static WritableMap createMap() {
    HashMap<String, Object> values = new HashMap<>();
    return new WritableMap() {
      @Override
      public void putInt(String key, int value) {
        values.put(key, value);
      }

      @Override
      public int getInt(String key) {
        return (Integer) values.get(key);
      }

      @Override
      public String toString() {
        return values.toString();
      }
    };
  }
}
