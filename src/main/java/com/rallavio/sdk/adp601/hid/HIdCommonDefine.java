/*
 * Holds one shared compile-time debug switch, set to false.
 */
package com.rallavio.sdk.adp601.hid;

public class HIdCommonDefine {
  public static final boolean debug = false;
}
