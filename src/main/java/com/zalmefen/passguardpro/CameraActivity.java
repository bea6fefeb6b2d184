/*
 * Runs the older android.hardware.Camera API against a SurfaceView. The camera is opened in
 * onResume and released in onPause. The preview starts only when both the camera and the surface
 * exist, from whichever of openCamera and surfaceCreated comes second. A photo goes through the
 * JPEG callback of takePicture, and a video through a MediaRecorder that borrows the unlocked
 * camera; both end in importCapture, which imports on a worker thread and saves a VaultItem.
 * updateUi derives the button states from recorder, isVideoMode and flashOn, so each change to
 * these calls it.
 */
package com.zalmefen.passguardpro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.ShredderManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Zero-Trace Camera. Each photo or video is written to a temp file in the cache, imported with
 * MediaManager.importCapturedMedia (metadata stripped, encrypted), saved as a media VaultItem and
 * the temp file is deleted, so nothing reaches the gallery. The screen is portrait only.
 */
public class CameraActivity extends AppCompatActivity {

    private SurfaceView viewFinder;
    private ImageButton btnCapture;
    private ImageButton btnFlash;
    private Button btnModeToggle;
    private View btnSwitchCamera;
    private TextView tvRecordingTimer;
    private VaultManager vaultManager;
    private ActivityResultLauncher<String[]> permissionLauncher;
    private Camera camera;
    /**
     * Index of the opened camera, needed by CamcorderProfile.get to choose a recording profile for
     * that same camera.
     */
    private int cameraId;
    /**
     * Degrees the sensor image is rotated, from CameraInfo.orientation; it sets the preview
     * rotation, the JPEG rotation and the video orientation hint.
     */
    private int sensorOrientation;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Set while the viewfinder surface exists; startPreview does nothing without it.
     */
    private boolean surfaceReady = false;
    private boolean isVideoMode = false;
    private boolean flashOn = false;
    /**
     * Non-null only between a successful recorder.start and stopRecording, which is why updateUi
     * and capture use it as the "is recording" flag.
     */
    private MediaRecorder recorder;
    private File videoFile;
    /**
     * elapsedRealtime is monotonic, so the timer is not thrown off by changes to the wall clock.
     */
    private long recordingStart;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Whole seconds since the start; 125 seconds shows as "02:05". The runnable reposts
            // itself every second until stopRecording removes it.
            long seconds = (SystemClock.elapsedRealtime() - recordingStart) / 1000;
            tvRecordingTimer.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording and blanks the window in the
        // recent-apps view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_camera);
        vaultManager = new VaultManager(this);

        viewFinder = findViewById(R.id.viewFinder);
        btnCapture = findViewById(R.id.btn_capture);
        btnFlash = findViewById(R.id.btn_flash);
        btnModeToggle = findViewById(R.id.btn_mode_toggle);
        btnSwitchCamera = findViewById(R.id.btn_switch_camera);
        tvRecordingTimer = findViewById(R.id.tv_recording_timer);

        viewFinder.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // The surface may appear before or after openCamera; whichever comes second starts
                // the preview.
                surfaceReady = true;
                startPreview();
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                // Clearing the flag stops later startPreview calls from attaching the camera to a
                // surface that no longer exists.
                surfaceReady = false;
            }
        });
        btnCapture.setOnClickListener(v -> capture());
        btnFlash.setOnClickListener(v -> {
            flashOn = !flashOn;
            applyFlash();
        });
        btnSwitchCamera.setOnClickListener(v -> switchCamera());
        btnModeToggle.setOnClickListener(v -> toggleMode());
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Only one permission is asked at a time: CAMERA here, RECORD_AUDIO from the video toggle.
        // A refusal closes the screen.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {
            // Any refused entry fails. The extra CAMERA check also covers an audio-only request
            // made while the camera grant is missing.
            if (result.containsValue(false) || !hasPermission(Manifest.permission.CAMERA)) {
                Toast.makeText(this, (result.containsKey(Manifest.permission.RECORD_AUDIO) ? "Microphone" : "Camera") + " permission is required", Toast.LENGTH_LONG).show();
                finish();
            } else if (result.containsKey(Manifest.permission.RECORD_AUDIO)) {
                toggleMode();
            }
        });
        // Without the grant, onResume skips opening the camera. onResume runs again when the
        // permission dialog closes and opens it then.
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
        }
        updateUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // camera == null avoids opening twice, for example when onResume follows a dialog that did
        // not pause it. A failed open closes the screen.
        if (camera == null && hasPermission(Manifest.permission.CAMERA) && !openCamera()) {
            Toast.makeText(this, "Camera unavailable", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * A running recording is stopped and saved; the camera is released for other apps.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (recorder != null) {
            // The recorder is stopped before the camera is released because it is still using that
            // camera.
            stopRecording();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens the first camera facing {@code facing}. The screen is portrait, so the preview turns by
     * the sensor orientation (mirrored for the front camera) and photos and videos are tagged with
     * it.
     */
    private boolean openCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera whose facing matches is used. If none matches, the loop ends and the
        // method returns false.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                continue;
            }
            try {
                camera = Camera.open(i);
            } catch (RuntimeException e) {
                return false;
            }
            cameraId = i;
            sensorOrientation = info.orientation;
            // The front camera's preview is mirrored, so its rotation is inverted. A front sensor
            // at 270 gives (360 - 270) % 360 = 90, and a back sensor at 90 gives 90; a sensor at 0
            // gives 0 either way.
            camera.setDisplayOrientation(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - sensorOrientation) % 360 : sensorOrientation);
            Camera.Parameters params = camera.getParameters();
            params.setRotation(sensorOrientation);
            // Continuous autofocus is set only where the device lists it; otherwise the camera
            // keeps its default focus mode.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            // A newly opened camera starts with default parameters, so the flash choice is applied
            // again; this is how flashOn survives switching cameras.
            applyFlash();
            startPreview();
            return true;
        }
        return false;
    }

    private void startPreview() {
        if (camera == null || !surfaceReady) {
            return;
        }
        try {
            camera.setPreviewDisplay(viewFinder.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Photos fire the flash, videos keep the torch on. A camera without that mode turns the switch
     * back off.
     */
    private void applyFlash() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // With flash off the mode is always OFF; with flash on it is TORCH in video mode and
            // ON in photo mode.
            String mode = !flashOn ? Camera.Parameters.FLASH_MODE_OFF : isVideoMode ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
            // getSupportedFlashModes returns null on a camera without a flash unit, which takes
            // the same path as an unsupported mode.
            List<String> modes = params.getSupportedFlashModes();
            if (modes != null && modes.contains(mode)) {
                params.setFlashMode(mode);
                camera.setParameters(params);
            } else if (flashOn) {
                flashOn = false;
                Toast.makeText(this, "Flash not available", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs even without an open camera, so the flash icon always matches flashOn.
        updateUi();
    }

    private void updateUi() {
        boolean recording = recorder != null;
        btnModeToggle.setText(isVideoMode ? "VIDEO" : "PHOTO");
        // Mode and camera cannot change while recording because the recorder holds the unlocked
        // camera.
        btnModeToggle.setEnabled(!recording);
        btnSwitchCamera.setEnabled(!recording);
        btnFlash.setImageResource(flashOn ? R.drawable.flashon : R.drawable.flashoff);
        btnCapture.setImageResource(recording ? android.R.drawable.ic_media_pause : isVideoMode ? android.R.drawable.presence_video_online : android.R.drawable.ic_menu_camera);
        tvRecordingTimer.setVisibility(recording ? View.VISIBLE : View.GONE);
    }

    private void toggleMode() {
        // Only entering video mode needs the microphone, because the recorder uses an audio
        // source; leaving video mode never asks.
        if (!isVideoMode && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            permissionLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
            return;
        }
        isVideoMode = !isVideoMode;
        // The mode decides between ON and TORCH, so the flash is applied again after every switch.
        applyFlash();
    }

    private void switchCamera() {
        if (camera == null) {
            return;
        }
        // The current camera is released before the other one is opened. If no camera faces the
        // other way, or it fails to open, the previous facing is restored and reopened.
        camera.release();
        camera = null;
        int previous = facing;
        facing = previous == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        if (!openCamera()) {
            Toast.makeText(this, "No other camera", Toast.LENGTH_SHORT).show();
            facing = previous;
            openCamera();
        }
    }

    /**
     * The capture button stays disabled from the shot until its import has finished.
     */
    private void capture() {
        if (camera == null) {
            return;
        }
        if (isVideoMode) {
            if (recorder == null) {
                startRecording();
            } else {
                stopRecording();
            }
            return;
        }
        btnCapture.setEnabled(false);
        try {
            camera.takePicture(null, null, (data, cam) -> {
                // The JPEG bytes go to the app's private cache directory, which the gallery does
                // not scan; the millisecond timestamp keeps names apart.
                File photo = new File(getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream fos = new FileOutputStream(photo)) {
                    fos.write(data);
                } catch (IOException e) {
                    // The import then finds no file and reports the failure.
                    photo.delete();
                }
                // The preview stops after each picture.
                cam.startPreview();
                importCapture(photo, false);
            });
        } catch (RuntimeException e) {
            btnCapture.setEnabled(true);
            Toast.makeText(this, "Capture failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If the recorder cannot start, the camera is reopened, because it was unlocked for the
     * recorder.
     */
    private void startRecording() {
        // The clip is written to the private cache like photos, so it never appears in the
        // gallery.
        videoFile = new File(getCacheDir(), "capture_" + System.currentTimeMillis() + ".mp4");
        recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before it is handed to the recorder. The setters follow
            // the order MediaRecorder requires: sources, then the profile, which fixes the output
            // format, then the output file, then prepare and start.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setOrientationHint(sensorOrientation);
            // Giving the recorder the viewfinder surface keeps the preview visible while
            // recording.
            recorder.setPreviewDisplay(viewFinder.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            // The partial file is removed, so only a clip that started successfully is ever
            // imported.
            videoFile.delete();
            camera.release();
            camera = null;
            openCamera();
            Toast.makeText(this, "Recording failed", Toast.LENGTH_SHORT).show();
            return;
        }
        // The timer starts only after recorder.start succeeded, so a failed start never shows it.
        recordingStart = SystemClock.elapsedRealtime();
        timerHandler.post(timerRunnable);
        updateUi();
    }

    private void stopRecording() {
        // The timer is removed first so it stops updating even if stop throws.
        timerHandler.removeCallbacks(timerRunnable);
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet; the empty clip is dropped.
            videoFile.delete();
        }
        // The recorder is released on both paths, and clearing it lets updateUi show the idle
        // state again.
        recorder.release();
        recorder = null;
        updateUi();
        // A clip deleted above is still passed on, so the failure is reported as for a photo that
        // could not be written.
        importCapture(videoFile, true);
    }

    /**
     * Runs on a worker thread, as MediaManager makes thumbnails with blocking Glide calls. The
     * temp file is shredded before the item is saved, whatever the import's outcome.
     */
    private void importCapture(File temp, boolean isVideo) {
        // Also disables the button for videos, which do not pass through the photo path in
        // capture.
        btnCapture.setEnabled(false);
        new Thread(() -> {
            Pair<String, String> paths = MediaManager.importCapturedMedia(this, temp, isVideo);
            ShredderManager.shredFile(temp);
            if (paths != null) {
                // The title has a month abbreviation, the day and a 24-hour time in the device
                // locale, after a "Camera Video" or "Camera Photo" prefix.
                String title = (isVideo ? "Camera Video " : "Camera Photo ") + new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(new Date());
                // paths.first is the stored media path and paths.second the thumbnail path; each
                // item gets a random UUID and the current time.
                vaultManager.saveItem(new VaultItem(UUID.randomUUID().toString(), title, paths.first, paths.second, isVideo, System.currentTimeMillis()));
            }
            runOnUiThread(() -> {
                btnCapture.setEnabled(true);
                // The toast depends only on whether the import returned paths, so a failed write,
                // import or recording all show "Capture failed".
                Toast.makeText(this, paths != null ? "Saved to vault" : "Capture failed", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }
}
