// Stand-in for one of the car's vendor devices (android.hardware.bydauto), which only the car has.
// Its values are set by whoever runs it: a test, or the start command.
package android.hardware.bydauto;

import android.content.Context;

public class BYDAutoStatisticDevice {
  private static BYDAutoStatisticDevice instance;

  public volatile int totalMileage;
  public volatile double elecPercentage;
  public volatile boolean charging;
  public final int[] tyrePressure = new int[4];
  public volatile int tripResets;

  public static synchronized BYDAutoStatisticDevice getInstance(Context context) {
    if (instance == null) instance = new BYDAutoStatisticDevice();
    return instance;
  }

  public int getTotalMileageValue() {
    return totalMileage;
  }

  public double getElecPercentageValue() {
    return elecPercentage;
  }

  public boolean isCharging() {
    return charging;
  }

  public int getTyrePressureValue(int wheel) {
    return tyrePressure[wheel];
  }

  // An action, not a getter: a probe must never call it.
  public int resetTripMileage() {
    return ++tripResets;
  }
}
