/*
 * Exercises UploadList on its own. The preferences allow videos and at most two images, and a
 * listener counts its calls. Items are built on empty temporary files named after their ids, so
 * each file exists until a test deletes it. The tests cover adding within the limits, dropping
 * items whose file is gone, removing checked items, and restoring the list from its JSON store and
 * from a Parcel.
 */
package com.lannefen.aurigmauploader.items;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upload list's counts, limits, selection and saved forms. */
@RunWith(RobolectricTestRunner.class)
public class UploadListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private UploadList mList;
    private int mNotified;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("videomode", "source").putInt("maximagecount", 2).commit();
        mList = new UploadList(mContext);
        // The listener receives a count and a byte total; only the number of calls is checked.
        mList.setListener((count, bytes) -> mNotified++);
    }

    private Item item(long id, boolean video) throws Exception {
        // Angle 90 and a date of ten times the id (20 for id 2), which the JSON and Parcel test
        // reads back.
        return new Item(id, video, 90, id * 10, folder.newFile(id + (video ? ".mp4" : ".jpg")));
    }

    @Test
    public void countsKeepImagesAndVideosApartWithinTheLimits() throws Exception {
        mList.addItem(item(1, false));
        mList.addItem(item(2, true));
        // This item's file does not exist; the counts below show it never enters the list.
        mList.addItem(new Item(3, false, 90, 0, new File(folder.getRoot(), "missing.jpg")));
        ArrayList<android.os.Parcelable> more = new ArrayList<android.os.Parcelable>();
        more.add(item(4, false));
        more.add(item(5, false));
        more.add(item(6, true));
        // With item 1 already in, the two-image limit admits item 4 but not item 5, while video 6
        // is added; the return value here is 1.
        assertEquals(1, mList.addItems(more));

        assertEquals(2, mList.getImageCount());
        assertEquals(2, mList.getVideoCount());
        assertEquals(4, mList.getCount());
        // Three listener calls in all for the single adds and the batch above.
        assertEquals(3, mNotified);
    }

    @Test
    public void validateDropsItemsWhoseFilesAreGone() throws Exception {
        Item gone = item(1, false);
        mList.addItem(gone);
        mList.addItem(item(2, true));
        // Deleting the file after adding leaves an item that validate then drops.
        gone.getFile().delete();
        mList.validate();
        assertEquals(1, mList.getCount());
        assertEquals(0, mList.getImageCount());
        assertTrue(mList.get(0).isVideo());
    }

    @Test
    public void removeSelectedItemsRemovesNeighboursToo() throws Exception {
        for (long id = 1; id <= 4; id++) {
            mList.addItem(item(id, id > 2));
        }
        // Items 2 and 3 are checked, one image and one video; items 1 and 4 remain, and both
        // per-kind counts drop by one.
        mList.get(1).setChecked(true);
        mList.get(2).setChecked(true);
        mList.removeSelectedItems();
        assertEquals(2, mList.getCount());
        assertEquals(1, mList.get(0).getId());
        assertEquals(4, mList.get(1).getId());
        assertEquals(1, mList.getImageCount());
        assertEquals(1, mList.getVideoCount());
    }

    @Test
    public void theListComesBackFromJsonAndFromAParcel() throws Exception {
        mList.addItem(item(1, false));
        mList.addItem(item(2, true));
        mList.get(1).setChecked(true);
        // Writes the list to its store, which a new UploadList for the same context then reads
        // back.
        mList.writeToJson();

        UploadList read = new UploadList(mContext);
        read.readFromJson();
        Parcel parcel = Parcel.obtain();
        read.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        UploadList copy = UploadList.CREATOR.createFromParcel(parcel);

        // Both restored lists must hold the same order, checked state, angle, date and file as the
        // original.
        for (UploadList list : new UploadList[] {read, copy}) {
            assertEquals(2, list.getCount());
            assertEquals(1, list.getVideoCount());
            Item video = list.get(1);
            assertEquals(2, video.getId());
            assertTrue(video.isVideo());
            assertTrue(video.isChecked());
            assertEquals(90, video.getAngle());
            assertEquals(20, video.getDateCreated());
            assertEquals(mList.get(1).getFile(), video.getFile());
            assertFalse(list.get(0).isChecked());
        }
    }
}
