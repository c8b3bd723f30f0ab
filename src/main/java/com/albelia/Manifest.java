package com.albelia;

/**
 * Permission names start with the application id com.Drarora from BuildConfig.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Used for permission UA_DATA
     */
    public static final String UA_DATA="com.Drarora.permission.UA_DATA";
    /**
     * Used for permission C2D_MESSAGE
     */
    public static final String C2D_MESSAGE="com.Drarora.permission.C2D_MESSAGE";
  }
}
