// Stand-in for React Native's ReactNativeHost: holds the app's one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

/**
 * Unlike React Native's ReactNativeHost, this class is not abstract and needs no packages or
 * bundle settings.
 */
public class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager instanceManager;

  public ReactNativeHost(Application application) {
    this.application = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (instanceManager == null) instanceManager = new ReactInstanceManager(application);
    return instanceManager;
  }
}
