/*
 * Key type codes, stored in the low four bits of the first key group.
 */
package com.lannefen.aurigmauploader.licensing;

public interface LicenseType {
  static final int Unbound = 0;
  static final int Domain = 1;
  static final int Ip = 2;
  static final int DomainTree = 3;
  static final int Trial = 4;
}
