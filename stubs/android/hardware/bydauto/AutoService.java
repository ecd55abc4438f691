// Stand-in for the car's "autoservice" system binder, which only the car has: transaction 5 reads
// an int and 7 a float for (device, feature), replying status 0 and the value, or a non-zero
// status for what it doesn't know. Its values are set by whoever runs it; it is registered with
// ServiceManager.addService("autoservice", ...), as the car's system does.
package android.hardware.bydauto;

import android.os.Binder;
import android.os.Parcel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutoService extends Binder {
  public final Map<String, Integer> ints = new ConcurrentHashMap<>();
  public final Map<String, Float> floats = new ConcurrentHashMap<>();

  public static String key(int device, int feature) {
    return device + "/" + feature;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    String key = key(data.readInt(), data.readInt());
    Number value = code == 5 ? (Number) ints.get(key) : code == 7 ? (Number) floats.get(key) : null;
    if (value == null) {
      reply.writeInt(-1);
    } else {
      reply.writeInt(0);
      if (code == 5) reply.writeInt(value.intValue());
      else reply.writeFloat(value.floatValue());
    }
    return true;
  }
}
