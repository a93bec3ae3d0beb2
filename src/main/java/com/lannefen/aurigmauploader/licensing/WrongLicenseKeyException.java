/*
 * Checked exception whose message carries the rejected key text.
 */
package com.lannefen.aurigmauploader.licensing;

public class WrongLicenseKeyException extends Exception {

  public WrongLicenseKeyException(String licenseKey) {
    super("Wrong license key: " + licenseKey);
  }
}
