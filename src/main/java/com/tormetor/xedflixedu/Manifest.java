/*
 * Holds the C2D_MESSAGE permission name as a constant for code to reference.
 */
package com.tormetor.xedflixedu;

public final class Manifest {
  public final static class permission {
    public final static String C2D_MESSAGE = "com.tormetor.xedflixlive.permission.C2D_MESSAGE";
  }
}
