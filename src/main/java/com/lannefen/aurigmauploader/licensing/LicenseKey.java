/*
 * Adds product checks to BaseLicenseKey and interprets its type and flag bits. initialize also
 * rejects keys for another product id or version, and trial keys with no expiration date. validate
 * turns the key type into a LicenseError code for a host name; the host-bound types compare the
 * low 24 bits of a Hasher hash of a normalized name, a domain suffix or a resolved IP with the
 * key's object hash.
 */
package com.lannefen.aurigmauploader.licensing;

import java.util.Date;
import java.util.Locale;

final class LicenseKey extends BaseLicenseKey {
  
  private final static long HASHES[] = { 
    0L,
    0L,
    0L,
    0L,
    0L,
    0L 
  };
  private static final int IU_ID = 121;
  private static final int IU_VERSION = 255;
  private static final int IU_PRO_LICENSE_FLAG = 1;
  private static final int IU_PREMIUM_LICENSE_FLAG = 4;
  private static final int IU_DEVELOPMENT_LICENSE_FLAG = 0x40;
  private static final int IU_STAGING_LICENSE_FLAG = 0x80;

  LicenseKey() {
    super(HASHES);
  }
  
  @Override
  protected synchronized void initialize(String licenseKey) 
      throws WrongLicenseKeyException {
    super.initialize(licenseKey);
    if ((mProductId != IU_ID) || (mProductVersion != IU_VERSION))
      throw new WrongLicenseKeyException(licenseKey);
    if ((mType == LicenseType.Trial) && (mExpirationDate == 0))
      throw new WrongLicenseKeyException(licenseKey);
  }
  
  int validate(String serverName) {
    int result;
    // Expiry is checked before the type, so an expired key of any type yields TrialExpired; an
    // unknown type yields NoKey.
    if (isExpired())
      result = LicenseError.TrialExpired;
    else
      switch (mType) {
        case LicenseType.Unbound: result = LicenseError.OK; break;
        case LicenseType.Domain: result = (int) validateDomain(serverName); break;
        case LicenseType.Ip: result = (int)validateIp(serverName); break;
        case LicenseType.DomainTree: result = (int)validateDomainTree(serverName); break;
        case LicenseType.Trial: result = LicenseError.TrialKey; break;
      default:
          result = LicenseError.NoKey;
      }
    return result;
  }
  
  boolean isProEdition() {
    return ((mFlags & IU_PRO_LICENSE_FLAG) != 0);
  }
  
  boolean isPremiumEdition() {
      return ((mFlags & IU_PREMIUM_LICENSE_FLAG) != 0);
  }
  
  boolean isStaging() {
    return ((mFlags & IU_STAGING_LICENSE_FLAG) != 0);
  }
  
  boolean isDevelopment() {
    return ((mFlags & IU_DEVELOPMENT_LICENSE_FLAG) != 0);
  }
  
  private int validateDomain(String serverName) {
    long hash = 
      Hasher.getHash(LicensingTools.normalizeHostName(serverName), 
                     mHashKeys) & 0xFFFFFF;

    return (hash == mLicensedObjectHash) ? LicenseError.OK : LicenseError.InvalidKey;
  }
  
  private int validateDomainTree(String serverName) {
    int result = (int)validateDomain(serverName);
   
    String str = serverName.toLowerCase(Locale.US);
    int pos = str.lastIndexOf('.');
    while ((pos > 0) && (result == LicenseError.InvalidKey))
    {
      String domainPart = str.substring(pos + (pos < str.length() - 1? 1 : 0));  // skip the dot unless it is the last character
      long hash = Hasher.getHash(domainPart, mHashKeys) & 0xFFFFFF;
      
      if (mLicensedObjectHash == hash)
        result = LicenseError.OK;
      else 
        pos = str.lastIndexOf('.', pos - 1);
    }
    
    return result;
  }
  
  private int validateIp(String serverName) {
    int result = LicenseError.InvalidKey;
    // Resolves the host to an IP string; an empty or null result yields InvalidKey.
    String host = LicensingTools.getHostIp(serverName);
    if ((host != null) && (host.length() > 0)) {
      long hash = Hasher.getHash(host, mHashKeys) & 0xFFFFFF;
      if (hash == mLicensedObjectHash)
        result = LicenseError.OK;
    }
    return result;
  }
  
  private boolean isExpired() {
    // A zero expiration date means the key never expires.
    return mExpirationDate > 0 && new Date().getTime() > mExpirationDate;
  }
}
