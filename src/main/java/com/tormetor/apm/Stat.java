package com.tormetor.apm;

/**
 * Describes a stat.
 */
public class Stat {

}
