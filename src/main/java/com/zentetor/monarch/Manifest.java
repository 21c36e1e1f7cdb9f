package com.zentetor.monarch;

public final class Manifest {
  public static final class permission {
    /**
     * Permission string declared under the application id com.zentetor.halo.
     */
    public static final String C2D_MESSAGE = "com.zentetor.halo.permission.C2D_MESSAGE";
  }
}
