/*
 * Opens the settings screen from the list's Settings item and checks what it writes back and what
 * it shows. openSettings asserts that the item is visible, clicks it and returns the started
 * intent, which the tests pass to Robolectric to build SettingsActivity. One test types a
 * standalone upload URL and sends the result back to the list. The other launches with a debug
 * link and reads that link's values from the preferences.
 */
package com.lannefen.aurigmauploader;

import static com.lannefen.aurigmauploader.TestSupport.addItems;
import static com.lannefen.aurigmauploader.TestSupport.clickMenu;
import static com.lannefen.aurigmauploader.TestSupport.idle;
import static com.lannefen.aurigmauploader.TestSupport.jpeg;
import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.optionsMenu;
import static com.lannefen.aurigmauploader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.lannefen.aurigmauploader.items.Gallery;
import com.lannefen.aurigmauploader.properties.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, opened from the list's Settings item. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Intent openSettings(UploadListActivity list) throws Exception {
        assertTrue(optionsMenu(list).findItem(R.id.item_settings).isVisible());
        clickMenu(list, R.id.item_settings);
        // Returns the started intent so the test can build the screen and later answer this
        // request.
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void standaloneUploadUrlIsTypedNormalizedAndEnablesUpload() throws Exception {
        UploadListActivity list = launch(null).get();
        Intent started = openSettings(list);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();

        final ListView preferences = settings.getListView();
        // Started without a link, the screen lists two preferences, and the first opens the upload
        // URL dialog.
        waitFor(() -> preferences.getChildCount() == 2);
        preferences.performItemClick(preferences.getChildAt(0), 0, 0);
        EditTextPreference url = (EditTextPreference) settings.findPreference("local_uploadurl");
        url.getEditText().setText(" 127.0.0.1:8080/upload ");
        ((AlertDialog) url.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings.finish();

        // Passes the screen's result code back to the list without data, as when a finished
        // settings screen returns.
        shadowOf(list).receiveResult(started, shadowOf(settings).getResultCode(), null);
        idle();
        assertEquals("http://127.0.0.1:8080/upload", new Settings(list).getUploadUrl());
        // The URL alone does not enable Upload, which turns on only once an item is in the list.
        assertFalse(optionsMenu(list).findItem(R.id.item_upload).isEnabled());
        addItems(list, Gallery.createItem(jpeg(folder.newFile("photo.jpg"), 16, 16, 0)));
        assertTrue(optionsMenu(list).findItem(R.id.item_upload).isEnabled());
    }

    @Test
    public void inDebugModeTheScreenShowsTheLinksValues() throws Exception {
        UploadListActivity list = launch("lannefen:?uploadurl=127.0.0.1:8080/upload&debugmode=true"
                + "&imagemode=source;thumbnail&cookies=session%3D42").get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openSettings(list)).setup().get();

        assertEquals("http://127.0.0.1:8080/upload", ((EditTextPreference) settings.findPreference("uploadurl")).getText());
        assertEquals("source;thumbnail", ((EditTextPreference) settings.findPreference("imagemode")).getText());
        assertEquals("session=42", ((EditTextPreference) settings.findPreference("cookies")).getText());
        assertTrue(((CheckBoxPreference) settings.findPreference("debugmode")).isChecked());
        // The link sets no multiselection, so its box stays unchecked.
        assertFalse(((CheckBoxPreference) settings.findPreference("multiselection")).isChecked());
    }
}
