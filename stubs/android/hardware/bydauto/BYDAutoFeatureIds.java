// Stand-in for the car's vendor feature ids (android.hardware.bydauto): flat ids and a nested group.
package android.hardware.bydauto;

public class BYDAutoFeatureIds {
  public static final int STATISTIC_TOTAL_MILEAGE = 0x0A00000A;
  public static final int STATISTIC_ELEC_PERCENTAGE = 0x0A00000B;

  public static class Statistic {
    public static final int TOTAL_MILEAGE = 0x0A00000A;
    public static final int ELEC_PERCENTAGE = 0x0A00000B;
  }
}
