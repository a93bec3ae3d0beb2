/*
 * Stores a site's upload URL and licence key string in preferences with the standalone flag off,
 * builds Settings from them, and passes the result to StandardLicenseVerifier.verify. The cases
 * cover empty and blank key lists, a key of the wrong shape, a well-formed key that still fails,
 * and a host that is refused whatever the keys.
 */
package com.lannefen.aurigmauploader.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lannefen.aurigmauploader.properties.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The licence verdicts that a site without a valid key gets. No key is made. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private static Settings site(String uploadUrl, String keys) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the Settings created next reads these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("local_isstandalone", false)
                .putString(Settings.UPLOAD_URL_KEY, uploadUrl)
                .putString(Settings.LICENSE_KEY_KEY, keys)
                .commit();
        return new Settings(context);
    }

    @Test
    public void keysThatAreMissingMalformedOrFailTheirCheckDigitsAreRejected() {
        String url = "http://uploads.example.com/upload";
        assertEquals(LicenseError.NoKey, StandardLicenseVerifier.verify(site(url, "")));
        // A list holding only a separator and spaces counts as no key at all.
        assertEquals(LicenseError.NoKey, StandardLicenseVerifier.verify(site(url, " ; ")));
        // A key of the wrong shape gives InvalidKey, not NoKey.
        assertEquals(LicenseError.InvalidKey, StandardLicenseVerifier.verify(site(url, "12345-67890")));
        String wellFormed = "79FF1-00ABC-12345-6789A-BCDEF-012345";
        assertEquals(LicenseError.InvalidKey, StandardLicenseVerifier.verify(site(url, wellFormed)));
        // An invalid first entry followed by a lowercased copy of the well-formed key still gives
        // InvalidKey.
        assertEquals(LicenseError.InvalidKey, StandardLicenseVerifier.verify(site(url, "bad;" + wellFormed.toLowerCase())));
        // The same key counts as neither a development nor a staging key.
        assertFalse(StandardLicenseVerifier.isDevelopment(wellFormed));
        assertFalse(StandardLicenseVerifier.isStaging(wellFormed));
    }

    @Test
    public void aDeniedHostIsRejectedWhateverTheKeys() {
        // The denied host is matched with a www prefix and mixed case, and this verdict comes even
        // with no key.
        assertEquals(LicenseError.DeniedHost,
                StandardLicenseVerifier.verify(site("http://www.MyPic.com.cn/upload", "")));
        // The denied name followed by another domain is a different host, so the check goes on to
        // the keys and finds none.
        assertEquals(LicenseError.NoKey,
                StandardLicenseVerifier.verify(site("http://mypic.com.cn.example.org/upload", "")));
    }
}
