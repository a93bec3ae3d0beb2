/*
 * Parses a license key made of six hex groups (five of five digits and a last one of six) into bit
 * fields: product id, version, type, flags, a 24-bit licensed-object hash and two packed dates.
 * initialize resets every field, splits and integrity-checks the key, then unpacks it. On any
 * failure it resets the fields again and throws WrongLicenseKeyException, so the fields hold
 * either all values from one accepted key or zeros. The hash keys come from the subclass and are
 * used both here and for host checks.
 */
package com.lannefen.aurigmauploader.licensing;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BaseLicenseKey {
  
  protected long mExpirationDate;
  protected long mMaintenanceExpirationDate;
  protected long mLicensedObjectHash;
  protected int mProductId;
  protected int mProductVersion;
  protected int mType;
  protected int mFlags;
  /**
   * Hash keys supplied by the subclass and passed to Hasher for every hash computed from this key.
   */
  protected final long[] mHashKeys;
  
  private final static int LICENSE_KEY_GROUP_COUNT = 6;
  private final static Pattern KEY_FORMAT = 
      Pattern.compile("^([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{5})-([\\p{XDigit}]{6})$");
      
  BaseLicenseKey(final long[] hashKeys) {
    mHashKeys = hashKeys;
    reset();
  }
  
  void reset() {
    mProductId = 0;
    mProductVersion = 0;
    mType = 0;
    mFlags = 0;
    mLicensedObjectHash = 0;
    mExpirationDate = 0;
    mMaintenanceExpirationDate = 0;
  }
  
  protected synchronized void initialize(String licenseKey) 
      throws WrongLicenseKeyException {
    reset();
    try {
      int[] keyParts = splitToNumbers(licenseKey);
      
      // The first group holds the product id in bits 12–19, the version in bits 4–11 and the type
      // in bits 0–3; for example 0x12345 gives id 0x12, version 0x34 and type 5.
      mProductId = (keyParts[0] & 0xFF000) >> 12;
      mProductVersion = (keyParts[0] & 0x00FF0) >> 4;
      mType = keyParts[0] & 0x0000F;
      // Flags are bits 8–15 of group 1; bits 16–19 are reserved and must be zero, which
      // verifyIntegrity enforces.
      mFlags = (keyParts[1] & 0xFF00) >> 8;
      // The object hash takes the low 8 bits of group 1 as its top byte and the upper 16 bits of
      // group 2 below them.
      mLicensedObjectHash = ((keyParts[1] & 0x000000FF) << 16) | 
        ((keyParts[2] & 0xFFFF0) >> 4);
      // The expiration date is 16 bits: the low 4 bits of group 2 followed by the top 12 bits of
      // group 3. The maintenance date below uses the low 8 bits of group 3 and the top 8 bits of
      // group 4.
      int date = ((keyParts[2] & 0x0000F) << 12) | 
        ((keyParts[3] & 0xFFF00) >> 8);
      mExpirationDate = intToDate(date);
      date = ((keyParts[3] & 0x000FF) << 8) | ((keyParts[4] & 0xFF000) >> 12);
      mMaintenanceExpirationDate = intToDate(date);
    } catch (WrongLicenseKeyException e) {
      reset();
      throw e;
    } catch (Exception e) {
      reset();
      throw new WrongLicenseKeyException(licenseKey);
    }
  }
  
  private int[] splitToNumbers(String licenseKey) 
      throws WrongLicenseKeyException {
    try {
      Matcher matcher = KEY_FORMAT.matcher(licenseKey);
      // The pattern always has six groups, so matches() alone decides whether the shape is
      // accepted.
      if (!matcher.matches() || matcher.groupCount() != LICENSE_KEY_GROUP_COUNT)
        throw new WrongLicenseKeyException(licenseKey);

      int[] numbers = new int[LICENSE_KEY_GROUP_COUNT];
      for (int i = 0; i < LICENSE_KEY_GROUP_COUNT; ++i)
        numbers[i] = Integer.parseInt(
            matcher.group(i + 1), 16);

      verifyIntegrity(licenseKey, numbers);

      return numbers;
    } catch (WrongLicenseKeyException e) {
      throw e;
    } catch (Exception e) {
      throw new WrongLicenseKeyException(licenseKey);
    }
  }
  
  private void verifyIntegrity(String licenseKey, int[] numbers)
      throws WrongLicenseKeyException {
    // The first 26 characters cover the first four groups, their dashes and the first two digits
    // of group 5, which is everything except the check digits. Upper-casing makes lower-case hex
    // hash the same way.
    long hash = Hasher.getHash(
        licenseKey.substring(0, 26).toUpperCase(Locale.US), mHashKeys);
    // Bits 24 and up of the hash must equal the low 12 bits of group 4, and the low 24 bits must
    // equal the six-digit group 5.
    long hashHi = (hash >> 24);
    long hashLo = (hash & 0x00FFFFFF);

    if (((numbers[4] & 0x00000FFF) != hashHi) || (numbers[5] != hashLo))
      throw new WrongLicenseKeyException(licenseKey);

    int reservedFlags = numbers[1] & 0x000F0000;
    if (reservedFlags != 0)
      throw new WrongLicenseKeyException(licenseKey);
  }
  
  /**
   * Unpacks a 16-bit date: day in bits 11–15, month in bits 7–10, and the year as an offset from
   * 1998 in bits 0–6. For example 0x298C gives day 5, month 3 and year 2010. An all-zero date
   * returns 0, meaning no date. The time of day is taken from the current clock.
   */
  private long intToDate(int date) {
    long result;
    int day = date >> 11 & 0x1F;
    int month = date >> 7 & 0xF;
    int year = (date & 0x7F) + 1998;
    if ((day == 0) && (month == 0) && (year == 1998))
      result = 0;
    else {
      Calendar c = Calendar.getInstance();
      c.set(year, month - 1, day);
      result = c.getTimeInMillis();
    }
    return result;
  }
  
}
