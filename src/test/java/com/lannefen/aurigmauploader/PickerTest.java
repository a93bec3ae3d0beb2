/*
 * Runs the gallery picker that the list starts from Add, fed by a media double that holds one
 * album of three photos. openAlbum clicks Add, builds PickerActivity from the recorded intent,
 * waits for the album grid and opens the album. The tests then pick by tap, by multiselection or
 * by checking a whole album, and returnResult hands the picker's result back to the list. mStarted
 * carries the request intent between the two helpers, so openAlbum must run before returnResult.
 */
package com.lannefen.aurigmauploader;

import static com.lannefen.aurigmauploader.TestSupport.clickActionItem;
import static com.lannefen.aurigmauploader.TestSupport.idle;
import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.status;
import static com.lannefen.aurigmauploader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.widget.GridView;

import com.lannefen.aurigmauploader.items.Gallery;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Add from the gallery: the picker's albums and items, picked one or several at a time. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Link with multiselection on, used by the tests that long-click in the picker.
     */
    private static final String LINK = "lannefen:?uploadurl=http://127.0.0.1:8080/upload&multiselection=true";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Intent the list started for the picker, saved by openAlbum so that returnResult answers that
     * same request.
     */
    private Intent mStarted;

    /** Opens the picker from Add with an album of three photos, and opens the album. */
    private ActivityController<PickerActivity> openAlbum(UploadListActivity list) throws Exception {
        TestSupport.Media media = TestSupport.Media.register(folder.getRoot());
        for (int i = 0; i < 3; i++) {
            // All three files are added with the same album values (7, "Trip"), so the album grid
            // shows a single album counting 3.
            media.add(TestSupport.jpeg(folder.newFile("trip" + i + ".jpg"), 40, 30, 0), false, 7, "Trip");
        }
        TestSupport.clickMenu(list, R.id.item_add);
        mStarted = shadowOf(list).getNextStartedActivity();
        // The list asks the picker to show images through the show_image extra.
        assertTrue(mStarted.getBooleanExtra("show_image", false));
        ActivityController<PickerActivity> picker = Robolectric.buildActivity(PickerActivity.class, mStarted).setup();
        final GridView grid = (GridView) picker.get().findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("3", ((android.widget.TextView) grid.getChildAt(0).findViewById(R.id.album_count)).getText());

        // Opening the album swaps the grid to its three items and puts the album name in the
        // status.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals("Trip", status(picker.get()));
        return picker;
    }

    private void returnResult(UploadListActivity list, Activity picker) {
        // Replays the picker's result code and intent into the list as the answer to mStarted,
        // then idles so the status updates.
        shadowOf(list).receiveResult(mStarted, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    @Test
    public void picksTwoPhotosOfAnAlbumInMultiselection() throws Exception {
        UploadListActivity list = launch(LINK).get();
        PickerActivity picker = openAlbum(list).get();
        GridView grid = (GridView) picker.findViewById(R.id.grid);

        // The long click selects item 0 and the click adds item 2. Picking then finishes the
        // picker with RESULT_OK, and the list counts 2 files.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals("2", TestSupport.actionMode(picker).getSubtitle());
        clickActionItem(picker, R.id.item_pick);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnResult(list, picker);
        assertTrue(status(list), status(list).startsWith("2 files"));
    }

    @Test
    public void aTapPicksOneItemAndBackLeadsToTheAlbums() throws Exception {
        UploadListActivity list = launch(null).get();
        PickerActivity picker = openAlbum(list).get();
        GridView grid = (GridView) picker.findViewById(R.id.grid);

        // Back inside an album returns to the album grid instead of finishing the picker.
        picker.onBackPressed();
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(picker.getString(R.string.picker_albums), status(picker));
        assertTrue(!picker.isFinishing());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitFor(() -> grid.getChildCount() == 3);
        // Without action mode, one tap picks that item and ends the picker, which adds exactly one
        // file.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        returnResult(list, picker);
        assertTrue(status(list), status(list).startsWith("1 files"));
    }

    @Test
    public void theLoadedGalleryComesBackWholeFromAParcel() throws Exception {
        PickerActivity picker = openAlbum(launch(null).get()).get();
        Parcel parcel = Parcel.obtain();
        // The loaded gallery is read from the private field mGallery and sent through a parcel.
        // The position is rewound to 0 before reading, and the copy must still hold the album's 3
        // items.
        parcel.writeParcelable(ReflectionHelpers.<Gallery>getField(picker, "mGallery"), 0);
        parcel.setDataPosition(0);
        Gallery copy = parcel.readParcelable(Gallery.class.getClassLoader());
        assertEquals(3, copy.get(0).getCount());
    }

    @Test
    public void aCheckedAlbumGivesAllItsItemsAndTheLimitSkipsWhatIsTooMany() throws Exception {
        UploadListActivity list = launch(LINK + "&maximagecount=1").get();
        PickerActivity picker = openAlbum(list).get();
        picker.onBackPressed();
        GridView grid = (GridView) picker.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 1);

        // A long click on the album checks it whole. With maximagecount=1 only one of its three
        // photos is added, and the toast reports the 2 that were left out.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        clickActionItem(picker, R.id.item_pick);
        returnResult(list, picker);

        assertTrue(status(list), status(list).startsWith("1 files"));
        assertEquals(String.format(list.getString(R.string.message_files_not_added), 2),
                ShadowToast.getTextOfLatestToast());
    }
}
