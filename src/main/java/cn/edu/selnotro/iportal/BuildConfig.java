package cn.edu.selnotro.iportal;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
