/*
 * Launches the list without a link and with links that lack or break required values, then checks
 * the status text, the menu state and the dialog each start shows. dialogMessage is shared with
 * the other tests: it reads the text of the latest dialog and asserts that the dialog is still
 * showing.
 */
package com.lannefen.aurigmauploader;

import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.optionsMenu;
import static com.lannefen.aurigmauploader.TestSupport.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, standalone and from links. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static String dialogMessage() {
        // getLatestDialog gives null when no dialog was made, so callers use this only after a
        // start that must raise one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void standaloneShowsTheEmptyListAndItsMenu() throws Exception {
        UploadListActivity activity = launch(null).get();

        assertEquals(activity.getString(R.string.status_text_empty), status(activity));
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.item_add).isEnabled());
        assertTrue(menu.findItem(R.id.item_upload).isVisible());
        assertFalse(menu.findItem(R.id.item_upload).isEnabled());
        assertTrue(menu.findItem(R.id.item_settings).isVisible());
        // A standalone start raises no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void linkWithoutUploadUrlWarnsOfIt() {
        launch("lannefen:?licensekey=00000-00000-00000-00000-00000-000000");

        // The warning names the missing UPLOADURL parameter.
        assertTrue(dialogMessage(), dialogMessage().contains("UPLOADURL"));
    }

    @Test
    public void linkWithoutValidLicenceKeyShowsTheLicenceErrorAndKeepsUploadDisabled() throws Exception {
        // Without a licence key the start shows the licence dialog, keeps Upload disabled and
        // hides Settings. A malformed key gives the invalid-key message instead.
        UploadListActivity activity = launch("lannefen:?uploadurl=http://127.0.0.1:8080/upload").get();
        assertEquals(activity.getString(R.string.message_license_none), dialogMessage());
        assertFalse(optionsMenu(activity).findItem(R.id.item_upload).isEnabled());
        assertFalse(optionsMenu(activity).findItem(R.id.item_settings).isVisible());

        activity = launch("lannefen:?uploadurl=http://127.0.0.1:8080/upload&licensekey=not-a-key").get();
        assertEquals(activity.getString(R.string.message_license_invalid), dialogMessage());
        assertFalse(optionsMenu(activity).findItem(R.id.item_upload).isEnabled());
    }

    @Test
    public void linkNeedingANewerVersionAsksForAnUpdateBeforeTheLicence() {
        // This link also has no licence key, yet the update message is the one shown, so the
        // version check comes before the licence check.
        UploadListActivity activity = launch("lannefen:?uploadurl=http://127.0.0.1:8080/upload&minimumversion=1.0.1").get();
        assertEquals(activity.getString(R.string.message_min_version), dialogMessage());
    }
}
