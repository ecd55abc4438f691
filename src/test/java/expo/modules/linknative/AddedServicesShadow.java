package expo.modules.linknative;

import android.os.IBinder;
import android.os.ServiceManager;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Robolectric's ServiceManager drops what addService registers; on the car, the system registers
 * "autoservice" that way and ShellReader looks it up with getService.
 */
@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class AddedServicesShadow extends ShadowServiceManager {
  private static final Map<String, IBinder> added = new ConcurrentHashMap<>();

  @Implementation
  protected static void addService(String name, IBinder service) {
    added.put(name, service);
  }

  @Implementation
  protected static IBinder getService(String name) {
    IBinder service = added.get(name);
    return service != null ? service : ShadowServiceManager.getService(name);
  }
}
