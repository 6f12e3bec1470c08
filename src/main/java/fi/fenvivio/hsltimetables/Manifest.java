/*
 * Holds one permission name as a string constant in a nested class.
 */
package fi.fenvivio.hsltimetables;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "fi.example.hsltimetables.permission.C2D_MESSAGE";
  }
}
