// Stand-in for React Native's WritableMap: the map handed to JS.
package com.facebook.react.bridge;

public interface WritableMap {
  void putInt(String key, int value);

  int getInt(String key);
}
