/*
 * Static report hooks for exceptions and stats; both methods return without acting.
 */
package com.tormetor.apm;

public class Apm {
  public static void reportException(Exception e) {
  }

  public static void reportStat(Stat e) {
  }
}
