/*
 * Builds Settings from a view intent, as an activity opened by a link would, through
 * Settings.update. It checks the parsed values, the warnings and what reaches the crash log. It
 * also tests the static parsers for value lists and parameter strings, and the version comparison.
 * Warnings are plain sentences that name the setting in upper case and the host of the upload URL.
 */
package com.lannefen.aurigmauploader.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** How the settings are read from a link, and the parsers and comparison they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private static Settings fromLink(String link) {
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        Settings settings = new Settings(activity);
        settings.update(activity);
        return settings;
    }

    @Test
    public void linkValuesAreReadWhateverTheKeysCaseAndTheLinksForm() {
        // The keys differ in case from one another, the link has no host, and fields is
        // percent-encoded; a link that carries an upload URL is not standalone.
        Settings settings = fromLink("lannefen:?UploadURL=Example.com/Up&MaxImageCount=3&multiselection=TRUE"
                + "&fields=a%3D1");
        assertFalse(settings.isStandalone());
        assertFalse(settings.hasWarning());
        assertEquals("http://Example.com/Up", settings.getUploadUrl());
        assertEquals("Example.com", settings.getUploadUrlDomain());
        assertEquals(3, settings.getMaxImageCount());
        // A count that the link leaves out is unlimited.
        assertEquals(Integer.MAX_VALUE, settings.getMaxVideoCount());
        assertTrue(settings.isMultiselection());
        // Percent-encoding is decoded, so a%3D1 becomes a=1.
        assertEquals("a=1", settings.getFields());

        // A link with a host and path is read the same way, and an https URL is kept as given.
        settings = fromLink("lannefen://open?uploadurl=https://host/u&redirectdelay=5");
        assertEquals("https://host/u", settings.getUploadUrl());
        assertEquals(5, settings.getRedirectDelay());
    }

    @Test
    public void linkWarningsNameTheSettingAndTheSite() {
        // Without an upload URL the site name in the warning is empty, leaving a space before the
        // full stop.
        assertEquals("The setting UPLOADURL is required. Please tell the administrator of .",
                fromLink("lannefen:?maximagecount=2").getWarning());
        assertEquals("The setting MAXIMAGECOUNT has an invalid value. Please tell the administrator of host.",
                fromLink("lannefen:?uploadurl=http://host/u&maximagecount=abc").getWarning());
        assertTrue(fromLink("lannefen:?uploadurl=http://host/u&minvideocount=-1").getWarning().contains("MINVIDEOCOUNT"));
        // Turning images off with the video mode left at its default leaves nothing to upload;
        // setting videomode to source in the same link removes the warning.
        assertEquals("Neither photos nor videos may be uploaded to host. Please tell its administrator.",
                fromLink("lannefen:?uploadurl=http://host/u&imagemode=off").getWarning());
        assertFalse(fromLink("lannefen:?uploadurl=http://host/u&imagemode=off&videomode=source").hasWarning());
    }

    @Test
    public void theLicenceKeyAndCookiesOfALinkStayOutOfCrashReports() {
        fromLink("lannefen:?uploadurl=http://host/u&licensekey=KEY-123&cookies=sid%3DC-456");
        // The link's settings are logged under this tag, but neither the licence key nor the
        // cookie value may appear in any message; the final check makes sure something was logged,
        // so the loop did not pass on nothing.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            assertFalse(item.msg, item.msg.contains("KEY-123") || item.msg.contains("C-456"));
        }
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }

    @Test
    public void parseValueStringSplitsOnSemicolonsAndUnquotes() {
        // Entries are trimmed, single or double quotes are removed, a backslash escapes a quote,
        // and a semicolon inside quotes stays in the value.
        assertEquals(Arrays.asList("source", "mode=thumbnail,size=50", "it's", "a;b"),
                Settings.parseValueString("source; 'mode=thumbnail,size=50' ;'it\\'s';\"a;b\""));
        // Empty and null input both give an empty list.
        assertTrue(Settings.parseValueString("").isEmpty());
        assertTrue(Settings.parseValueString(null).isEmpty());
    }

    @Test
    public void parseParamStringPairsNamesWithValues() {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        // Spaces around = are trimmed, quotes are removed, and a separator inside quotes stays in
        // the value.
        Settings.parseParamString("mode = thumbnail, size='64x48', note=\"a,b\"", names, values, ",");
        assertEquals(Arrays.asList("mode", "size", "note"), names);
        assertEquals(Arrays.asList("thumbnail", "64x48", "a,b"), values);

        // The second call's lists hold only its own two pairs, so the lists are cleared before
        // they are filled.
        Settings.parseParamString("user=ann;id=7", names, values, ";");
        assertEquals(Arrays.asList("user", "id"), names);
        assertEquals(Arrays.asList("ann", "7"), values);
    }

    @Test
    public void compareVersionsComparesNumbersPartByPart() {
        assertEquals(0, Settings.compareVersions("1.0", "1.0"));
        // Parts compare as numbers, so 9 is below 10.
        assertEquals(-1, Settings.compareVersions("1.9", "1.10"));
        assertEquals(1, Settings.compareVersions("2", "1.5"));
        // A longer version with a non-zero extra part is greater.
        assertEquals(1, Settings.compareVersions("1.0.1", "1.0"));
        // A missing part is not treated as zero: 1 is lower than 1.0.
        assertEquals(-1, Settings.compareVersions("1", "1.0"));
    }
}
