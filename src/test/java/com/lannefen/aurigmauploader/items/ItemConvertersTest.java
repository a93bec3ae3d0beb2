/*
 * Wraps a real JPEG in an Item and sets the image mode preference to a list of converter strings.
 * It then checks the files applyConverters returns, one slot per converter. Sizes are read by
 * decoding only the image bounds, and orientation is read from Exif. Each conversion writes into a
 * new temporary folder.
 */
package com.lannefen.aurigmauploader.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.lannefen.aurigmauploader.TestSupport;
import com.lannefen.aurigmauploader.properties.Settings;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** What an item's converters make of its file: thumbnails, rotated and recompressed copies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemConvertersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File[] convert(String imageMode, File photo) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The Settings built below reads the converters from this preference, so the preference
        // must be written first.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imagemode", imageMode).commit();
        // Id 1, an image, with angle and date 0.
        Item item = new Item(1, false, 0, 0, photo);
        return item.applyConverters(folder.newFolder(), new Settings(context), context.getContentResolver());
    }

    private static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and builds no
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private static String orientation(File file) throws Exception {
        return new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION);
    }

    @Test
    public void aThumbnailFitsItsSizeBesideTheUntouchedSource() throws Exception {
        File photo = TestSupport.jpeg(folder.newFile("p.jpg"), 200, 100, 0);
        // Three converters give three slots: source returns the photo itself, off gives null, and
        // the thumbnail's name is built from the source name, the mode and its slot index 2.
        File[] files = convert("source;off;mode=thumbnail,size=50", photo);

        assertEquals(photo, files[0]);
        assertNull(files[1]);
        assertEquals("p.jpg_Thumbnail2.jpg", files[2].getName());
        // A 200 by 100 picture fitted into 50 by 50 keeps its 2:1 ratio, giving 50 by 25.
        assertEquals(50, size(files[2]).outWidth);
        assertEquals(25, size(files[2]).outHeight);
    }

    @Test
    public void autorotateTurnsThePixelsAndResetsTheOrientationWhileQualityAloneKeepsIt() throws Exception {
        File photo = TestSupport.jpeg(folder.newFile("p.jpg"), 60, 40, 6);
        // Exif orientation 6 calls for a quarter turn, so the 60 by 40 pixels come out 40 by 60
        // and the tag is reset to 1.
        File rotated = convert("mode=source,autorotate=true", photo)[0];
        assertEquals(40, size(rotated).outWidth);
        assertEquals(60, size(rotated).outHeight);
        assertEquals("1", orientation(rotated));

        // Quality alone gives a new file with the source's name in another folder; the pixel size
        // and the orientation tag 6 are kept unchanged.
        File recompressed = convert("mode=source,jpegquality=40", photo)[0];
        assertEquals("p.jpg", recompressed.getName());
        assertNotEquals(photo, recompressed);
        assertEquals(60, size(recompressed).outWidth);
        assertEquals("6", orientation(recompressed));
    }
}
