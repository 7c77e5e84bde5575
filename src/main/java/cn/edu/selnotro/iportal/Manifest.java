/*
 * Holds the app's custom push-message permission name as a string constant.
 */
package cn.edu.selnotro.iportal;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="cn.edu.selnotro.iportal.permission.JPUSH_MESSAGE";
  }
}
