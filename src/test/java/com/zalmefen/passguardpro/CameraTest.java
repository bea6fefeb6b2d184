/*
 * Checks CameraActivity and MediaManager's import of captured media against Robolectric's camera
 * shadows. Each test that opens the camera grants CAMERA and registers camera infos with
 * ShadowCamera; tearDown clears them, so the next test starts without cameras. The activity's
 * private camera field is read by reflection to inspect the opened Camera. The photo test waits
 * for the save toast, then checks the vault item, the cache and the photo grid. The video test
 * feeds ShadowMediaExtractor a track and compares the decrypted stored file with its samples.
 */
package com.zalmefen.passguardpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The Zero-Trace Camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
    }

    @After
    public void tearDown() {
        // ShadowCamera keeps the infos added by a test, so they are cleared here before the next
        // test registers its own.
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void capturedPhotoLandsInThePhotoVaultAndNoTempFileStays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only a back camera, id 0, with sensor orientation 90.
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.btn_capture).performClick();
        // Up to 100 rounds of 100 ms, about 10 s. Capture and saving finish off the main thread,
        // and the first toast marks the end.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        List<VaultItem> items = new VaultManager(app).getItems();
        assertEquals(1, items.size());
        assertTrue(items.get(0).getTitle().startsWith("Camera Photo "));
        assertTrue(new File(items.get(0).getMediaPath()).isFile());
        assertEquals("Saved to vault", ShadowToast.getTextOfLatestToast());
        // After the import, no file whose name starts with capture_ may remain in the cache.
        assertEquals(0, app.getCacheDir().listFiles((dir, name) -> name.startsWith("capture_")).length);

        // Opened with TRIGGER_IMPORT set, VaultActivity's rvVault grid must list exactly the one
        // captured photo.
        Intent photos = new Intent(app, VaultActivity.class).putExtra("TRIGGER_IMPORT", true);
        VaultActivity vaultScreen = Robolectric.buildActivity(VaultActivity.class, photos).setup().get();
        RecyclerView grid = vaultScreen.findViewById(R.id.rvVault);
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    /** A captured video goes in remuxed: its samples in a new container, without the original's metadata. */
    @Test
    public void capturedVideoIsStoredRemuxed() throws Exception {
        File video = new File(app.getCacheDir(), "capture_clip.mp4");
        // These bytes are not a real container. The extractor shadow supplies the track, and these
        // bytes must not reach the vault.
        Files.write(video.toPath(), "container with location metadata".getBytes(StandardCharsets.UTF_8));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 500_000); // extractors keep the bit rate as an integer
        byte[] samples = "the video samples".getBytes(StandardCharsets.UTF_8);
        // Registers the track under the file's path, so an extractor opened on that path yields
        // this format and these samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), format, samples);

        Pair<String, String> paths = MediaManager.importCapturedMedia(app, video, true);
        // The stored file must decrypt to exactly the samples, which shows it was rebuilt from the
        // track and not copied from the file.
        assertArrayEquals(samples, Files.readAllBytes(MediaManager.getDecryptedFile(app, paths.first).toPath()));
    }

    @Test
    public void missingFlashOrFrontCameraIsReportedAndTheBackCameraStays() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Camera open = ReflectionHelpers.getField(camera, "camera");
        // Leaves only FLASH_MODE_OFF supported, so the flash button has no other mode to switch
        // to.
        shadowOf(open.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        camera.findViewById(R.id.btn_flash).performClick();
        assertEquals("Flash not available", ShadowToast.getTextOfLatestToast());
        // With a single camera registered, switching must refuse with a toast.
        camera.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals("No other camera", ShadowToast.getTextOfLatestToast());
        // Read again after the switch attempt: the same camera must still be open, not released,
        // with its display orientation still 90.
        open = ReflectionHelpers.getField(camera, "camera");
        assertFalse(shadowOf(open).isReleased());
        assertEquals(90, shadowOf(open).getDisplayOrientation());
    }

    @Test
    public void frontCameraPreviewIsMirrored() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.btn_switch_camera).performClick();
        // The front camera, id 1, must be the last one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 90 for a front sensor at 270 equals (360 - 270) % 360, the mirrored form of that
        // orientation.
        assertEquals(90, shadowOf((Camera) ReflectionHelpers.getField(camera, "camera")).getDisplayOrientation());
    }

    /**
     * Builds the CameraInfo that ShadowCamera hands back for an id. Only facing and orientation
     * matter to these tests.
     */
    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    @Test
    public void refusedCameraPermissionSaysSoAndCloses() {
        // No permission is granted here, so the activity must request CAMERA during setup.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(camera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Answers the recorded request with a denial, as the system would after the user refuses.
        camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast());
        assertTrue(camera.isFinishing());
    }
}
