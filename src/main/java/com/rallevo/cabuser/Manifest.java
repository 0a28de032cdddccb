/*
 * Exposes the app's C2D_MESSAGE permission string as a compile-time constant.
 */
package com.rallevo.cabuser;

public final class Manifest {
  public static final class permission {
    /**
     * For receiving push notifications
     */
    public static final String C2D_MESSAGE = "com.rallevo.cabuser.permission.C2D_MESSAGE";
  }
}
