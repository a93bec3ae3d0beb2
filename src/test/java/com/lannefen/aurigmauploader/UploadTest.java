/*
 * Runs real uploads from the list activity against UploadServer, a local HTTP server started per
 * test on a free port and stopped afterwards. listFor stores the upload URL in preferences and
 * adds two photos through the picker, one written under the public pictures folder's Lannefen
 * folder. Each test then taps Upload and polls with waitFor for the list, dialog or started
 * activity that the background upload leads to.
 */
package com.lannefen.aurigmauploader;

import static com.lannefen.aurigmauploader.StartTest.dialogMessage;
import static com.lannefen.aurigmauploader.TestSupport.addItems;
import static com.lannefen.aurigmauploader.TestSupport.clickMenu;
import static com.lannefen.aurigmauploader.TestSupport.jpeg;
import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.status;
import static com.lannefen.aurigmauploader.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lannefen.aurigmauploader.items.Gallery;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import uploadserver.UploadServer;

/** Upload from the list's Upload item to the stand-in of the site's upload handler. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UploadServer mServer;

    @After
    public void stopServer() {
        // A test that fails before starting a server leaves the field null.
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The standalone list with two photos, one of them captured, and the given upload URL. */
    private UploadListActivity listFor(String uploadUrl) throws Exception {
        UploadListActivity list = launch(null).get();
        // commit writes synchronously, so the URL is stored before the first upload reads it.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("local_uploadurl", uploadUrl).commit();
        // The second photo lies under the pictures folder's Lannefen folder; the first test
        // expects this file to be gone after a successful upload.
        File captured = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Lannefen/1000.jpg");
        addItems(list, Gallery.createItem(jpeg(folder.newFile("photo.jpg"), 64, 48, 0)),
                Gallery.createItem(jpeg(captured, 32, 24, 0)));
        return list;
    }

    private String startServer(String redirect) throws Exception {
        // Port 0 asks for any free port, and received files go to a fresh folder; the second test
        // passes a redirect location that the app is then expected to open.
        mServer = new UploadServer(0, folder.newFolder("received"), redirect);
        mServer.start();
        // getPort gives the port actually bound once the server has started.
        return "http://127.0.0.1:" + mServer.getPort() + "/upload";
    }

    @Test
    public void sendsTheFilesAndClearsTheList() throws Exception {
        final UploadListActivity list = listFor(startServer(null));

        clickMenu(list, R.id.item_upload);
        // The upload dialog is showing straight after the tap, before the background upload has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.lannefen.aurigmauploader.gui.UploadDialog);
        // The status returns to the empty-list text once the uploaded items are removed, which
        // marks the end of the upload.
        waitFor(() -> status(list).equals(list.getString(R.string.status_text_empty)));

        // Files arrive in list order, and the first has the same length as the JPEG written for
        // it.
        assertEquals(2, mServer.getFiles().size());
        assertEquals("photo.jpg", mServer.getFiles().get(0).getName());
        assertEquals(new File(folder.getRoot(), "photo.jpg").length(), mServer.getFiles().get(0).length());
        assertEquals("1000.jpg", mServer.getFiles().get(1).getName());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Lannefen/1000.jpg").exists());
    }

    @Test
    public void aServerThatIsNotThereGivesTheErrorAndARedirectOpensItsLocation() throws Exception {
        // Binding port 0 and then closing the socket gives a port nothing listens on, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        final UploadListActivity list = listFor("http://127.0.0.1:" + socket.getLocalPort() + "/upload");
        clickMenu(list, R.id.item_upload);
        // The latest dialog's title may be null; the check repeats until the upload error title
        // shows.
        waitFor(() -> shadowOf(ShadowDialog.getLatestDialog()).getTitle() != null
                && shadowOf(ShadowDialog.getLatestDialog()).getTitle().equals(list.getString(R.string.title_upload_error)));
        assertTrue(dialogMessage(), dialogMessage().contains("Connect"));
        // After the failed upload both items are still in the list, so the status still counts two
        // files.
        assertTrue(status(list).startsWith("2 files"));

        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("local_uploadurl", startServer("http://127.0.0.1:9/done")).commit();
        clickMenu(list, R.id.item_upload);
        // The view intent is started only after the upload ends on its background thread, so the
        // test polls until one is queued.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:9/done", view.getDataString());
    }
}
