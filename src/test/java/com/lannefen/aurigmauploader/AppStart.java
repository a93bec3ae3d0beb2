/*
 * A Robolectric run that starts UploadListActivity with a launcher or link intent and lets its
 * main looper run. It then reports the status text, every options menu item's state and any
 * showing dialog, and renders the window to a PNG. NATIVE graphics mode makes the drawing produce
 * real pixels.
 */
package com.lannefen.aurigmauploader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Android host's part of a start: launches the upload list as the launcher does, or as a link
 * does with -Dapp.link=LINK, prints what the screen shows and saves it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty or unset app.link means a launcher start.
        String link = System.getProperty("app.link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        UploadListActivity activity =
                Robolectric.buildActivity(UploadListActivity.class, intent).setup().get();
        // Runs work the activity posted while starting, so status, menu and dialogs are settled
        // before they are read.
        shadowOf(getMainLooper()).idle();

        System.out.println("Started with " + intent);
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status_text)).getText());
        Menu menu = TestSupport.optionsMenu(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu: " + item.getTitle() + (item.isVisible() ? " visible" : " hidden")
                    + (item.isEnabled() ? " enabled" : " disabled"));
        }
        // Null when no dialog was created; one already closed is not reported.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }

        View window = activity.getWindow().getDecorView();
        // The window must have been laid out; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target folder must exist, or FileOutputStream throws.
        FileOutputStream out = new FileOutputStream("target/app-start.png");
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/app-start.png");
    }
}
