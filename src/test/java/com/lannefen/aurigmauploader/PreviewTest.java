/*
 * Checks the preview screen that a tap on a list item opens. tap waits for the grid, clicks the
 * position and builds PreviewActivity from the started intent. The tests then read the pager,
 * remove an item and send the preview's result back, or start the video player from the play icon.
 * NATIVE graphics mode lets real bitmaps decode, so the preview image can get a drawable.
 */
package com.lannefen.aurigmauploader;

import static com.lannefen.aurigmauploader.TestSupport.addItems;
import static com.lannefen.aurigmauploader.TestSupport.idle;
import static com.lannefen.aurigmauploader.TestSupport.jpeg;
import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.status;
import static com.lannefen.aurigmauploader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.lannefen.aurigmauploader.items.Gallery;
import com.lannefen.aurigmauploader.items.Item;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Preview of the list's items: one at a time, removal, and the video player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Taps the item at the position on the list and opens the preview it starts. */
    private static PreviewActivity tap(UploadListActivity list, int position) throws Exception {
        final GridView grid = (GridView) list.findViewById(R.id.grid);
        // Polls until the child at the position exists, because clicking before layout would pass
        // a null view.
        waitFor(() -> grid.getChildCount() > position);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        // peek leaves the intent queued, so a test can take it later with getNextStartedActivity
        // when it returns the preview's result.
        Intent started = shadowOf(list).peekNextStartedActivity();
        // The position extra, read as -1 if absent, must equal the tapped index so the preview
        // opens on that item.
        assertEquals(position, started.getIntExtra("position", -1));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        idle();
        return preview;
    }

    @Test
    public void showsTheTappedItemAndReturnsTheListWithoutTheRemovedOne() throws Exception {
        UploadListActivity list = launch(null).get();
        addItems(list, Gallery.createItem(jpeg(folder.newFile("first.jpg"), 64, 48, 0)),
                Gallery.createItem(jpeg(folder.newFile("second.jpg"), 64, 48, 0)));
        assertTrue(status(list).startsWith("2 files"));

        final PreviewActivity preview = tap(list, 1);
        // The pager is the first child of the content view, and its current page must be the
        // tapped index 1.
        ViewPager pager = (ViewPager) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> ((ImageView) preview.findViewById(R.id.image_preview)).getDrawable() != null);

        // After item 1 is removed, back returns the remaining items in the items extra, which
        // holds only first.jpg.
        TestSupport.clickMenu(preview, R.id.item_remove);
        preview.onBackPressed();
        Intent result = shadowOf(preview).getResultIntent();
        ArrayList<Item> items = result.getParcelableArrayListExtra("items");
        assertEquals(1, items.size());
        assertEquals("first.jpg", items.get(0).getFile().getName());

        // Uses the intent that tap left queued as the request this result answers, bringing the
        // list to 1 file.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, result);
        idle();
        assertTrue(status(list), status(list).startsWith("1 files"));
    }

    @Test
    public void thePlayIconOfAVideoStartsThePlayerWithTheItemsUri() throws Exception {
        TestSupport.Media media = TestSupport.Media.register(folder.getRoot());
        // The item is created from this media entry's URI, which the player must receive
        // unchanged.
        Uri video = media.add(folder.newFile("clip.mp4"), true, 3, "Clips");
        UploadListActivity list = launch("lannefen:?uploadurl=http://127.0.0.1:8080/upload&videomode=source").get();
        addItems(list, Gallery.createItem(list.getContentResolver(), video, true));

        PreviewActivity preview = tap(list, 0);
        View play = preview.findViewById(R.id.icon_play);
        // The test waits until the play icon turns visible before clicking it.
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        play.performClick();

        Intent player = shadowOf(preview).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video, player.getData());
        // Building VideoActivity from the player intent checks that it starts from that URI
        // without failing.
        Robolectric.buildActivity(VideoActivity.class, player).setup();
    }
}
