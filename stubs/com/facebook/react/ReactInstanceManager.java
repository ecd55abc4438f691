// Stand-in for React Native's ReactInstanceManager. There is no JS engine here: the "JS context"
// is a plain context, made anew on each request, and the host records what it was asked to run
// (the main component, the headless tasks) so that a run can show it.
package com.facebook.react;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
  private final Context application;
  private volatile Context currentReactContext;
  public volatile int contextsCreated;
  public volatile String component;
  public final List<HeadlessJsTaskConfig> tasks = new CopyOnWriteArrayList<>();

  ReactInstanceManager(Context application) {
    this.application = application;
  }

  public Context getCurrentReactContext() {
    return currentReactContext;
  }

  public boolean hasStartedCreatingInitialContext() {
    return currentReactContext != null;
  }

  public synchronized void createReactContextInBackground() {
    currentReactContext = new ContextWrapper(application);
    contextsCreated++;
  }

  void runApplication(String mainComponentName) {
    component = mainComponentName;
  }

  void startTask(HeadlessJsTaskConfig config) {
    if (!hasStartedCreatingInitialContext()) createReactContextInBackground();
    tasks.add(config);
  }
}
