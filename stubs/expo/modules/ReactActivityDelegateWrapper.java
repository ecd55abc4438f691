// Stand-in for Expo's ReactActivityDelegateWrapper: forwards to the delegate that it wraps.
package expo.modules;

import android.app.Activity;
import android.os.Bundle;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(Activity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  @Override
  public String getMainComponentName() {
    return delegate.getMainComponentName();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This only forwards; Expo's wrapper also notifies its packages' activity lifecycle listeners.
    delegate.onCreate(savedInstanceState);
  }
}
