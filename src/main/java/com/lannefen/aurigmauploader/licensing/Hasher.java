/*
 * Folds a string into a 36-bit value, mixing in one key per character.
 */
package com.lannefen.aurigmauploader.licensing;

/**
 * Keyed hash of a text, 36 bits wide: the key checks need the bits above 24 for the check digits of
 * group 4 and the low 24 bits for group 5 and the licensed object hashes.
 */
final class Hasher {
  private static final long MASK = 0xFFFFFFFFFL;

  private Hasher() { }

  /**
   * An empty value gives 0; keys must not be empty for a non-empty value, or i % 0 throws
   * ArithmeticException.
   */
  static long getHash(String value, long[] keys) {
    long hash = 0;
    for (int i = 0; i < value.length(); i++) {
      // Each character is mixed with the key at its position, cycling through the keys.
      hash = (hash * 31 + value.charAt(i) + keys[i % keys.length]) & MASK;
      // The mask after the left shift keeps the value within 36 bits.
      hash = (hash ^ (hash >>> 17) ^ (hash << 7)) & MASK;
    }
    return hash;
  }
}
