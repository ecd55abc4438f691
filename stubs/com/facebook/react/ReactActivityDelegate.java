// Stand-in for React Native's ReactActivityDelegate: asks the application's ReactNativeHost's
// ReactInstanceManager for the JS context and to run the main component.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    ReactInstanceManager manager =
        ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
    if (!manager.hasStartedCreatingInitialContext()) manager.createReactContextInBackground();
    manager.runApplication(getMainComponentName());
  }
}
