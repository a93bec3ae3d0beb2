/*
 * Drives the app under Robolectric the way a device would. It launches the upload list from the
 * launcher or from a link, and taps options-menu and action-mode items, reaching both through
 * reflection on the window and the activity. It also answers the picker with items. After each
 * step it runs the paused main looper, so posted work finishes before the test asserts. waitFor
 * adds real-time polling for work on background threads. jpeg writes real image files with
 * ImageIO, plus an optional Exif orientation. Media is an in-memory content provider registered
 * under the "media" authority, so the app's image and video queries, inserts and deletes see files
 * the test controls.
 */
package com.lannefen.aurigmauploader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.lannefen.aurigmauploader.items.Item;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device does around the app in the tests: the launcher or a link, the options panel,
 * background work, and a media store with real JPEG files.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Launches the upload list as the launcher does, or as a link does when one is given. */
    static ActivityController<UploadListActivity> launch(String link) {
        // A null link gives ACTION_MAIN, as the launcher sends; otherwise the intent is
        // ACTION_VIEW with the parsed URI, so the activity can read its settings from the link.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<UploadListActivity> controller =
                Robolectric.buildActivity(UploadListActivity.class, intent).setup();
        // setup() brings the activity to resumed, but anything posted to the main looper stays
        // queued until idled; idling here lets tests see the state after start-up work has run.
        idle();
        return controller;
    }

    static void idle() {
        // Runs every task already due on the paused main looper; tasks that background threads
        // post later need another call, which is why waitFor calls this on each pass.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds of wall time; the assertion fails the test instead of looping
        // forever when the condition never comes true.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time to post their results before the
            // looper is run again.
            Thread.sleep(10);
            idle();
        }
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /** The window's options menu, as the action bar shows it. */
    static Menu optionsMenu(Activity activity) throws Exception {
        Window window = activity.getWindow();
        // getPanelState is a non-public method of the window's runtime class, so it is looked up
        // on that class and made accessible; its panel state for the options panel holds, in the
        // field "menu", the menu the action bar draws.
        Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        getPanelState.setAccessible(true);
        Object state = getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
        Field menu = state.getClass().getDeclaredField("menu");
        menu.setAccessible(true);
        return (Menu) menu.get(state);
    }

    /** Taps an options menu item, or an item of its submenus. */
    static void clickMenu(Activity activity, int id) throws Exception {
        Menu menu = optionsMenu(activity);
        // findItem also searches submenus, which is why a submenu item's id works here too.
        android.view.MenuItem item = menu.findItem(id);
        // Going through onMenuItemSelected with the options panel feature takes the same path a
        // tap on the action bar takes.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** The action mode that the activity keeps in mMode. */
    static com.actionbarsherlock.view.ActionMode actionMode(Activity activity) {
        // Reads the private field by name; it is null while no action mode is open, so
        // clickActionItem needs an open mode.
        return ReflectionHelpers.getField(activity, "mMode");
    }

    /** Taps an item of the activity's action mode. */
    static void clickActionItem(Activity activity, int id) {
        ((MenuWrapper) actionMode(activity).getMenu()).unwrap().performIdentifierAction(id, 0);
        idle();
    }

    /** Adds items to the list through Add, answered as the picker answers. */
    static void addItems(Activity list, Item... items) throws Exception {
        clickMenu(list, R.id.item_add);
        // The Add item started the picker for a result; taking that intent lets the result below
        // be matched to its request.
        Intent picker = shadowOf(list).getNextStartedActivity();
        // The chosen items go back as a parcelable list under "selected_items", the extra the
        // list's result handling reads.
        Intent result = new Intent().putParcelableArrayListExtra("selected_items", new ArrayList<Item>(Arrays.asList(items)));
        // Delivers RESULT_OK with the picker's request code to the list, as if the picker had
        // finished.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK, result);
        idle();
    }

    static void click(View view) {
        // performClick runs the click listener at once; the idle afterwards runs whatever the
        // listener posted.
        view.performClick();
        idle();
    }

    /** Writes a real JPEG of the given size, with an Exif orientation tag when one is given. */
    public static File jpeg(File file, int width, int height, int orientation) throws IOException {
        // Creates missing parent folders, so a path under shared storage such as the pictures
        // folder can be used without preparing it first.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The left half gets one colour and the right half another, so the picture is not
                // one flat colour.
                image.setRGB(x, y, x < width / 2 ? 0x3366CC : 0xCC6633);
            }
        }
        ImageIO.write(image, "jpg", file);
        // An orientation of zero or less leaves the file without the tag; otherwise the tag is
        // written into the saved file in place, for example 6 in the autorotate test.
        if (orientation > 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * The device's media store: it answers the app's queries of images and videos, one album per
     * bucket, and gives an inserted entry a file where the camera writes.
     */
    static final class Media extends ContentProvider {
        /**
         * Column order of every stored row; query maps each requested column name to its index in
         * this array, so a projection may only use these names.
         */
        static final String[] COLUMNS = {"_id", "_data", "datetaken", "orientation", "bucket_id",
                "bucket_display_name"};

        /**
         * Rows are keyed by id and kept in insertion order, which is the order queries return them
         * in.
         */
        final Map<Long, Object[]> images = new LinkedHashMap<Long, Object[]>();
        final Map<Long, Object[]> videos = new LinkedHashMap<Long, Object[]>();
        /**
         * The folder where insert places new capture files; register sets it.
         */
        File folder;
        /**
         * Shared by images and videos, so ids are unique across both maps and rise from 1.
         */
        private long mNextId = 1;

        static Media register(File folder) {
            // Creates the provider under the "media" authority, the authority of the platform
            // media store URIs, so the app's resolver calls reach this object.
            Media media = Robolectric.buildContentProvider(Media.class).create("media").get();
            media.folder = folder;
            return media;
        }

        /** Adds an entry for a file that exists, and returns its content URI. */
        Uri add(File file, boolean video, long bucket, String album) {
            // The date taken is 1000 times the id, so dates rise in the order entries are added
            // (id 3 gets 3000); the orientation column is always 0.
            long id = mNextId++;
            (video ? videos : images).put(id, new Object[] {id, file.getAbsolutePath(), 1000L * id, 0, bucket, album});
            return ContentUris.withAppendedId(video ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }

        /** The file of an entry. */
        File file(Uri uri) {
            // The id must be present in the map that the URI selects.
            Object[] row = rows(uri).get(ContentUris.parseId(uri));
            return new File((String) row[1]);
        }

        private Map<Long, Object[]> rows(Uri uri) {
            // A URI with a "video" path segment selects the video rows; every other URI reads the
            // image rows.
            return uri.getPathSegments().contains("video") ? videos : images;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The last segment is either "media", meaning the whole table, or a single entry's id.
            String last = uri.getLastPathSegment();
            for (Object[] row : rows(uri).values()) {
                // Selection, its arguments and the sort order are ignored; every matching row
                // comes back in insertion order.
                if (last.equals("media") || last.equals(String.valueOf(row[0]))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row[Arrays.asList(COLUMNS).indexOf(projection[i])];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new entry's file is named from the id it is about to get (camera3.jpg when that
            // id is 3) and lies in folder, with bucket 99 and album "Camera"; nothing is written
            // to disk here.
            return add(new File(folder, "camera" + mNextId + (rows(uri) == videos ? ".mp4" : ".jpg")),
                    rows(uri) == videos, 99, "Camera");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Returns one when an entry was removed and zero for an unknown id; the file on disk
            // is left alone.
            return rows(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
