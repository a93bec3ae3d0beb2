/*
 * Drives CameraActivity through Robolectric. Each test starts the upload list from a link, opens
 * the camera from the Capture menu item, and hands it the surface callbacks and JPEG data a device
 * would supply. The tests check the photos taken and the result returned to the list, the flash
 * mode cycle, and tap-to-focus with the hiding of the square.
 */
package com.lannefen.aurigmauploader;

import static android.os.Looper.getMainLooper;
import static com.lannefen.aurigmauploader.TestSupport.click;
import static com.lannefen.aurigmauploader.TestSupport.clickMenu;
import static com.lannefen.aurigmauploader.TestSupport.idle;
import static com.lannefen.aurigmauploader.TestSupport.launch;
import static com.lannefen.aurigmauploader.TestSupport.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The app's own camera, started by Capture. The test acts as the device's camera and surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@SuppressWarnings("deprecation")
public class CameraTest {
    /**
     * Sets the upload URL and the two camera options the tests run with.
     */
    private static final String LINK = "lannefen:?uploadurl=http://127.0.0.1:8080/upload"
            + "&cameraadvancedmode=true&camerakeeptakenphotos=false";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Intent mStarted;
    private Camera mCamera;
    private ActivityController<CameraActivity> mController;

    private CameraActivity openCamera(UploadListActivity list) throws Exception {
        clickMenu(list, R.id.item_capture);
        // Kept so the camera's result can later be delivered to the list as the answer to this
        // intent.
        mStarted = shadowOf(list).getNextStartedActivity();
        mController = Robolectric.buildActivity(CameraActivity.class, mStarted).setup();
        CameraActivity camera = mController.get();
        SurfaceHolder holder = ((SurfaceView) camera.findViewById(R.id.camera_surfaceView)).getHolder();
        // Called by hand in place of the surface; mCamera is read only after it.
        camera.surfaceCreated(holder);
        mCamera = ReflectionHelpers.getField(camera, "mCamera");
        Camera.Parameters parameters = mCamera.getParameters();
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-picture");
        // The flash test expects auto right after opening, which this setting provides.
        parameters.setFlashMode("auto");
        camera.surfaceChanged(holder, 0, 480, 640);
        return camera;
    }

    private void shoot(CameraActivity camera) throws Exception {
        Thread.sleep(5);
        // Delivers a small JPEG file's bytes through the activity's own picture callback, as a
        // device would after a shot.
        File shot = TestSupport.jpeg(folder.newFile(), 60, 40, 6);
        camera.jpegCallback.onPictureTaken(Files.readAllBytes(shot.toPath()), mCamera);
        // Lets work the callback posted finish before files and thumbnails are checked.
        idle();
    }

    private static int photos() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Lannefen").listFiles((dir, name) -> name.endsWith(".jpg"));
        // listFiles gives null when the folder doesn't exist, counted as no photos.
        return files == null ? 0 : files.length;
    }

    private static UploadListActivity launchWithCamera() {
        // The device must report a camera before the list starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return launch(LINK).get();
    }

    @Test
    public void shotsComeBackToTheListOnDoneAndAreDeletedOnBack() throws Exception {
        UploadListActivity list = launchWithCamera();
        CameraActivity camera = openCamera(list);
        // Opening the camera has created a .nomedia file in its photo folder.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Lannefen/.nomedia").isFile());
        shoot(camera);
        shoot(camera);
        assertEquals(2, ((LinearLayout) camera.findViewById(R.id.camera_thumbnail_layout)).getChildCount());
        assertEquals(2, photos());

        click(camera.findViewById(R.id.camera_showtakenPictures));
        assertTrue(camera.isFinishing());
        assertEquals(CameraActivity.RESULT_ADVANCE_CAMERA_OK, shadowOf(camera).getResultCode());
        assertEquals(2, shadowOf(camera).getResultIntent().getStringArrayListExtra(CameraActivity.EXTRAS).size());
        // The result is delivered by hand, as the system would, and the list then reports two
        // files.
        shadowOf(list).receiveResult(mStarted, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        assertTrue(status(list), status(list).startsWith("2 files"));

        camera = openCamera(list);
        shoot(camera);
        assertEquals(3, photos());
        // Back cancels this session: the list gets RESULT_ADVANCE_CAMERA_CANCELED, one photo is
        // deleted so 3 drop to 2, and the list still reports two files.
        camera.onBackPressed();
        assertEquals(CameraActivity.RESULT_ADVANCE_CAMERA_CANCELED, shadowOf(camera).getResultCode());
        shadowOf(list).receiveResult(mStarted, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        idle();
        assertEquals(2, photos());
        assertTrue(status(list).startsWith("2 files"));
    }

    @Test
    public void theFlashButtonCyclesAutoOnOff() throws Exception {
        CameraActivity camera = openCamera(launchWithCamera());
        assertEquals("auto", mCamera.getParameters().getFlashMode());

        // Each tap moves the mode one step, auto to on to off to auto, and shows the button for
        // the new mode.
        click(camera.findViewById(R.id.camera_flashAuto));
        assertEquals("on", mCamera.getParameters().getFlashMode());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_flashon).getVisibility());
        // A new surface size must keep the chosen flash mode.
        camera.surfaceChanged(((SurfaceView) camera.findViewById(R.id.camera_surfaceView)).getHolder(), 0, 480, 640);
        assertEquals("on", mCamera.getParameters().getFlashMode());
        click(camera.findViewById(R.id.camera_flashon));
        assertEquals("off", mCamera.getParameters().getFlashMode());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_flashoff).getVisibility());
        click(camera.findViewById(R.id.camera_flashoff));
        assertEquals("auto", mCamera.getParameters().getFlashMode());
        assertFalse(camera.findViewById(R.id.camera_flashon).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aTapFocusesOnItsPointClampedToTheCameraArea() throws Exception {
        CameraActivity camera = openCamera(launchWithCamera());
        // The tap's area is read back from the parameters, which report support for one focus
        // area.
        shadowOf(mCamera.getParameters()).setMaxNumFocusAreas(1);
        ViewGroup content = (ViewGroup) camera.findViewById(android.R.id.content);
        // The focus square is the last view added to the content frame.
        View square = content.getChildAt(content.getChildCount() - 1);
        assertTrue(square instanceof CameraExtras.DrawingfocusRect);

        // A tap at (0, 0): x and y map to 0*2000/width - 1000 = -1000, so the area -1100..-900 is
        // clamped to -1000..-900 on both axes.
        camera.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(new Rect(-1000, -1000, -900, -900), mCamera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(View.VISIBLE, square.getVisibility());
        // A successful focus result starts the hide; one second of looper time passes the 700 ms
        // DISAPPEAR_DELAY, so the square is hidden.
        shadowOf(mCamera).invokeAutoFocusCallback(true, mCamera);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, square.getVisibility());
        // Destroys the activity so it doesn't outlive the test.
        mController.destroy();
    }
}
