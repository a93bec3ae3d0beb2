/*
 * Integer result codes for license checks; the verifier combines the results of several keys with
 * Math.min, so lower codes take precedence.
 */
package com.lannefen.aurigmauploader.licensing;

public interface LicenseError
{
    static final int OK = 0;
    static final int TrialKey = 1;
    static final int TrialExpired = 2;
    static final int InvalidKey = 3;
    static final int NoKey = 4;
    static final int DeniedHost = 5;
    static final int RequiresPremium = 100;
    static final int RequiresProImage = 10;
    static final int RequiresProVideo = 11;
    static final int RequiresProMultiselection = 12;
}
