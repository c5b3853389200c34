/*
 * Custom permission name required of senders of SplashActivity's broadcasts.
 */
package com.pridenor.temperature;

public final class Manifest {
  public static final class permission {
    public static final String bridge = "com.pridenor.temperature.andpermission.bridge";
  }
}
