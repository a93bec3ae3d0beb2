/*
 * Parses converter strings with Converter and checks the mode, size, JPEG quality and autorotate
 * flag they yield, and what requiresProVersion reports for each. A string is either a bare mode
 * name or comma-separated name=value parameters.
 */
package com.lannefen.aurigmauploader.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Converter mode strings, their parameters, and which need the pro licence. */
@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    @Test
    public void aModeNameAloneGivesItsDefaults() {
        // The mode name matches regardless of case, here "Thumbnail".
        Converter thumbnail = new Converter("Thumbnail");
        assertEquals(Converter.Mode.THUMBNAIL, thumbnail.getMode());
        // A thumbnail defaults to 96 by 96 at quality 100 with no rotation.
        assertEquals(96, thumbnail.getWidth());
        assertEquals(96, thumbnail.getHeight());
        assertEquals(100, thumbnail.getQuality());
        assertFalse(thumbnail.getAutorotate());
        // An unknown mode name or an empty string gives OFF.
        assertEquals(Converter.Mode.OFF, new Converter("sepia").getMode());
        assertEquals(Converter.Mode.OFF, new Converter("").getMode());
    }

    @Test
    public void parametersSetSizeQualityAndRotation() {
        // Spaces after commas are accepted, and size takes width x height.
        Converter converter = new Converter("mode=thumbnail, size=120x80, jpegquality=70, autorotate=true");
        assertEquals(Converter.Mode.THUMBNAIL, converter.getMode());
        assertEquals(120, converter.getWidth());
        assertEquals(80, converter.getHeight());
        assertEquals(70, converter.getQuality());
        assertTrue(converter.getAutorotate());

        // A single number sets both sides, so size=64 gives a height of 64 too.
        assertEquals(64, new Converter("mode=thumbnail,size=64").getHeight());
        // A size that is not a number leaves the default 96.
        assertEquals(96, new Converter("mode=thumbnail,size=wide").getWidth());
        // For source the size is ignored and the width stays unbounded at Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, new Converter("mode=source,size=64").getWidth());
    }

    @Test
    public void onlyPlainSourceAndOffNeedNoProLicence() {
        // Plain source and off need no pro licence; adding autorotate or a quality, or choosing
        // any other mode, does.
        assertFalse(new Converter("source").requiresProVersion());
        assertFalse(new Converter("off").requiresProVersion());
        assertTrue(new Converter("mode=source,autorotate=true").requiresProVersion());
        assertTrue(new Converter("mode=source,jpegquality=90").requiresProVersion());
        assertTrue(new Converter("thumbnail").requiresProVersion());
        assertTrue(new Converter("low").requiresProVersion());
    }
}
