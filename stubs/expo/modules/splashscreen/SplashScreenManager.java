// Stand-in for Expo's SplashScreenManager: records the activity that the splash was registered on.
package expo.modules.splashscreen;

import android.app.Activity;

public class SplashScreenManager {
  public static volatile Activity registeredOn;

  public static void registerOnActivity(Activity activity) {
    registeredOn = activity;
  }
}
