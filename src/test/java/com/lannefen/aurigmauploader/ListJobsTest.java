/*
 * Drives the upload list under Robolectric through its jobs other than uploading: capture with the
 * system camera or the app's own camera, hardware key shortcuts, multiselection in the grid,
 * keeping the list across restarts, session timeouts, the item limit and the offline state. Each
 * test launches the activity from LINK plus extra query parameters. It acts through menu clicks,
 * key events or activity results, and reads the outcome from the status text, the options menu,
 * the latest dialog or the started intents. setUp runs before each test, so every launch sees a
 * camera and a media double backed by that test's temporary folder.
 */
package com.lannefen.aurigmauploader;

import static com.lannefen.aurigmauploader.StartTest.dialogMessage;
import static com.lannefen.aurigmauploader.TestSupport.actionMode;
import static com.lannefen.aurigmauploader.TestSupport.addItems;
import static com.lannefen.aurigmauploader.TestSupport.clickActionItem;
import static com.lannefen.aurigmauploader.TestSupport.clickMenu;
import static com.lannefen.aurigmauploader.TestSupport.idle;
import static com.lannefen.aurigmauploader.TestSupport.jpeg;
import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.optionsMenu;
import static com.lannefen.aurigmauploader.TestSupport.status;
import static com.lannefen.aurigmauploader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.GridView;

import com.lannefen.aurigmauploader.items.Gallery;
import com.lannefen.aurigmauploader.items.Item;
import com.lannefen.aurigmauploader.properties.Settings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs of the upload list: capture, multiselection, the session and the limits. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Base launch link carrying the upload URL and the '?' already, so tests append further
     * parameters with '&' only.
     */
    private static final String LINK = "lannefen:?uploadurl=http://127.0.0.1:8080/upload";

    /**
     * A fresh directory for each test holds the generated photos and backs the media double, and
     * JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Media double of the current test, used to write camera output and to add gallery entries.
     */
    private TestSupport.Media mMedia;

    @Before
    public void setUp() {
        // Declares the camera feature before any activity launches, so every test runs on a device
        // that reports a camera.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The double must exist before launch, because capture answers write into the files it
        // hands out.
        mMedia = TestSupport.Media.register(folder.getRoot());
    }

    /**
     * Builds count items from fresh 16 by 16 JPEG files, each in its own temp file. photos(3)
     * gives three distinct items, which the multiselection test waits to see as three grid
     * children.
     */
    private Item[] photos(int count) throws Exception {
        Item[] items = new Item[count];
        for (int i = 0; i < count; i++) {
            items[i] = Gallery.createItem(jpeg(folder.newFile(), 16, 16, 0));
        }
        return items;
    }

    /** Answers the camera app that the list started, as that app does after writing its file. */
    private Uri answerPhoto(Activity list, String action) throws Exception {
        // Takes the next started activity off the queue, so each call consumes exactly one capture
        // request. A call with no pending request gets null and fails on getAction.
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(action, camera.getAction());
        // The list chooses where the photo goes through EXTRA_OUTPUT. A file URI is written
        // straight to disk, and a content URI is written to the file the media double keeps for
        // it.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg("file".equals(output.getScheme()) ? new File(output.getPath()) : mMedia.file(output), 32, 24, 6);
        // The result has no data intent, as with a full-size system capture, so the list can only
        // find the photo through the output URI it chose itself.
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, null);
        // Runs the main looper so the new item reaches the status text before the caller reads it.
        idle();
        return output;
    }

    @Test
    public void captureWithTheSystemCameraIntoAHiddenFileEvenIfTheListIsMadeAgainMeanwhile() throws Exception {
        // With camerakeeptakenphotos=false the shot goes to a file path. The recreate between
        // starting the camera and receiving its result checks that the pending output URI survives
        // the activity being rebuilt.
        ActivityController<UploadListActivity> app = launch(LINK + "&camerakeeptakenphotos=false");
        clickMenu(app.get(), R.id.item_capture);
        app.recreate();
        UploadListActivity list = app.get();

        Uri output = answerPhoto(list, MediaStore.ACTION_IMAGE_CAPTURE);
        // The output must lie under Pictures/Lannefen/ even though a new instance receives the
        // answer.
        assertTrue(output.getPath(), output.getPath().contains("Pictures/Lannefen/"));
        assertTrue(status(list), status(list).startsWith("1 files"));
    }

    @Test
    public void captureIntoTheMediaStoreAndAVideoFromTheSubmenu() throws Exception {
        // With videomode=source, clicking capture opens a submenu with a video entry and starts no
        // activity yet.
        UploadListActivity list = launch(LINK + "&videomode=source").get();
        clickMenu(list, R.id.item_capture);
        assertTrue(optionsMenu(list).findItem(R.id.subitem_video).isVisible());
        assertNull(shadowOf(list).peekNextStartedActivity());

        clickMenu(list, R.id.subitem_photo);
        // A cancelled capture must leave the media double empty, so nothing is inserted before the
        // camera reports success.
        Intent cancelled = shadowOf(list).getNextStartedActivity();
        shadowOf(list).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        assertTrue(mMedia.images.isEmpty());
        clickMenu(list, R.id.subitem_photo);
        // Through the submenu, the photo entry uses the still-image camera action instead of
        // ACTION_IMAGE_CAPTURE.
        answerPhoto(list, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        assertTrue(status(list), status(list).startsWith("1 files"));

        clickMenu(list, R.id.subitem_video);
        Intent camera = shadowOf(list).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // The video comes back as a media store URI in the result data rather than at a location
        // the list chose, and it raises the count from 1 to 2.
        Uri video = mMedia.add(folder.newFile("clip.mp4"), true, 1, "Camera");
        shadowOf(list).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(video));
        idle();
        assertTrue(status(list), status(list).startsWith("2 files"));
    }

    @Test
    public void aShotOfTheAppsCameraKeptInTheMediaStoreIsAddedEvenWhereItsFileTakesNoExifTag() throws Exception {
        // cameraadvancedmode=true routes capture to the app's CameraActivity, which answers with
        // its own result code and lists of URIs and orientations.
        UploadListActivity list = launch(LINK + "&cameraadvancedmode=true&camerakeeptakenphotos=true").get();
        clickMenu(list, R.id.item_capture);
        // A GIF has no EXIF block, so this checks that the shot is still added when its file
        // cannot take the orientation tag.
        File gif = folder.newFile("shot.gif");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "gif", gif);
        Uri shot = mMedia.add(gif, false, 1, "Camera");
        // The two extras are parallel lists: the orientation at index 0 belongs to the URI at
        // index 0.
        Intent result = new Intent()
                .putStringArrayListExtra(CameraActivity.EXTRAS, new ArrayList<String>(Arrays.asList(shot.toString())))
                .putStringArrayListExtra(CameraActivity.EXTRAS_ORIENT, new ArrayList<String>(Arrays.asList("6")));
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(),
                CameraActivity.RESULT_ADVANCE_CAMERA_OK, result);
        idle();
        assertTrue(status(list), status(list).startsWith("1 files"));
    }

    @Test
    public void cameraAndVolumeKeysStartACaptureAndALongVolumeUpVibrates() throws Exception {
        UploadListActivity list = launch(null).get();
        // The camera key and volume down each start the system capture at once, and each answer
        // adds one photo, giving 2 files.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        answerPhoto(list, MediaStore.ACTION_IMAGE_CAPTURE);
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        answerPhoto(list, MediaStore.ACTION_IMAGE_CAPTURE);
        assertTrue(status(list), status(list).startsWith("2 files"));

        // A plain volume-up press starts nothing. Only the long-press flag, here with repeat count
        // 1, leads to a capture.
        list.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertNull(shadowOf(list).peekNextStartedActivity());
        list.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1, 0, 0, 0,
                KeyEvent.FLAG_LONG_PRESS));
        // The long press also vibrates for 200 ms, read from the shadow of the activity's
        // vibrator, and then starts the capture that the next answerPhoto consumes, making 3
        // files.
        Vibrator vibrator = (Vibrator) list.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        answerPhoto(list, MediaStore.ACTION_IMAGE_CAPTURE);
        assertTrue(status(list), status(list).startsWith("3 files"));
    }

    @Test
    public void multiselectionSelectsAllDeselectsAllAndRemovesTheSelected() throws Exception {
        UploadListActivity list = launch(null).get();
        addItems(list, photos(3));
        final GridView grid = (GridView) list.findViewById(R.id.grid);
        // getChildAt gives null for children not yet laid out, so the test polls until all three
        // exist.
        waitFor(() -> grid.getChildCount() == 3);

        // A long click opens the action mode with the pressed item selected, and the subtitle
        // shows the selection count as text.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(list.getString(R.string.am_selected_items), actionMode(list).getTitle());
        assertEquals("1", actionMode(list).getSubtitle());
        clickActionItem(list, R.id.item_selectall);
        assertEquals("3", actionMode(list).getSubtitle());
        // Deselecting all ends the action mode instead of leaving it open with a count of 0.
        clickActionItem(list, R.id.item_deselectall);
        assertNull(actionMode(list));

        // Once the action mode is open, a plain click toggles selection rather than opening the
        // preview. Items 1 and 2 give a count of 2, and removing them leaves 1 of 3 and closes the
        // mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals("2", actionMode(list).getSubtitle());
        clickActionItem(list, R.id.item_remove);
        assertTrue(status(list), status(list).startsWith("1 files"));
        assertNull(actionMode(list));
    }

    @Test
    public void theListOutlivesTheAppAndARotationForTheSameLinkButNotForANewOne() throws Exception {
        ActivityController<UploadListActivity> app = launch(null);
        addItems(app.get(), photos(1));
        // The list made without a link is not carried into a linked start: the next launch shows
        // an empty list.
        app.pause().stop().destroy();

        app = launch(LINK);
        assertEquals(app.get().getString(R.string.status_text_empty), status(app.get()));
        addItems(app.get(), photos(2));
        app.pause().stop().destroy();

        // Reopening with the same link restores its two items, and a recreate keeps them as well.
        app = launch(LINK);
        assertTrue(status(app.get()), status(app.get()).startsWith("2 files"));
        app.recreate();
        idle();
        assertTrue(status(app.get()), status(app.get()).startsWith("2 files"));
        addItems(app.get(), photos(1));
        assertTrue(status(app.get()), status(app.get()).startsWith("3 files"));

        // A new intent with a different link clears the list and applies that link's settings,
        // here a maximum of 5 images.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "&maximagecount=5")));
        idle();
        assertEquals(app.get().getString(R.string.status_text_empty), status(app.get()));
        assertEquals(5, new Settings(app.get()).getMaxImageCount());
    }

    @Test
    public void aSessionOpenedAgainWithoutALinkAfterItsTimeoutIsCleared() throws Exception {
        // The 1100 ms sleep must outlast the session timeout set by sessiontimeout=1. A later
        // launch without a link then shows the timeout dialog and an empty list.
        ActivityController<UploadListActivity> app = launch(LINK + "&sessiontimeout=1");
        addItems(app.get(), photos(1));
        app.pause().stop().destroy();
        Thread.sleep(1100);

        UploadListActivity list = launch(null).get();
        assertEquals(list.getString(R.string.message_session_timeout), dialogMessage());
        assertEquals(list.getString(R.string.status_text_empty), status(list));
    }

    @Test
    public void addAndCaptureStopAtTheMaximumCount() throws Exception {
        // With maximagecount=1 and one item in the list, Add shows the limit dialog and capture
        // starts no activity.
        UploadListActivity list = launch(LINK + "&maximagecount=1").get();
        addItems(list, photos(1));

        clickMenu(list, R.id.item_add);
        assertEquals(list.getString(R.string.message_max_limit), dialogMessage());
        clickMenu(list, R.id.item_capture);
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void withoutANetworkTheNoInternetDialogShowsAndUploadStaysDisabled() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network before launch makes the start show the no-internet dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UploadListActivity list = launch(null).get();
        assertEquals(list.getString(R.string.message_no_internet), dialogMessage());

        // Setting a standalone upload URL and adding an item rules out a missing URL or an empty
        // list as the reason Upload stays disabled.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("local_uploadurl", "http://127.0.0.1:8080/upload").commit();
        addItems(list, photos(1));
        assertFalse(optionsMenu(list).findItem(R.id.item_upload).isEnabled());
    }
}
