// Stand-in for React Native's HeadlessJsTaskService: when started, hands getTaskConfig's config
// to the host, which records the task that it would run.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config != null) {
      ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().startTask(config);
    }
    return START_NOT_STICKY;
  }

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
