// Stand-in for the car's vendor device numbers (android.hardware.bydauto).
package android.hardware.bydauto;

public class BYDAutoConstants {
  public static final int BYDAUTO_DEVICE_STATISTIC = 1008;
  public static final int BYDAUTO_DEVICE_CHARGING = 1012;
}
