/*
 * Shows an animated splash screen, then opens either the main screen or the activation screen,
 * depending on license state. onCreate binds the views and calls startSplashSequence, which posts
 * timed steps on one main-thread handler: a message fade, a logo fade at 500 ms, a typing effect
 * from 1200 ms, a badge fade at 1800 ms, and finally navigateToMain. navigateToMain asks
 * LicenseManager where to go and passes a non-launcher intent's action, data, type and extras on
 * to the next screen. onDestroy clears every pending post.
 */
package com.zalmefen.passguardpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalmefen.passguardpro.utils.LicenseManager;

public class SplashActivity extends AppCompatActivity {
    /**
     * Milliseconds before leaving the splash when started with ACTION_MAIN; any other start uses
     * 1500 instead.
     */
    private static final int SPLASH_DURATION = 4000; // 4 Seconds
    private static final long CHARACTER_DELAY = 80; // Typing speed

    private TextView tvSecurityMsg, tvAppName, tvInitStatus;
    private ImageView ivLogo;
    /**
     * Bound to the main looper so every posted step runs on the UI thread and may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CharSequence appNameText;
    /**
     * Length of the app-name prefix shown on the next typing step; only typingRunnable reads and
     * advances it.
     */
    private int charIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_splash);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_splash), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        tvSecurityMsg = findViewById(R.id.tv_security_msg);
        tvAppName = findViewById(R.id.tv_app_name);
        ivLogo = findViewById(R.id.iv_logo);
        tvInitStatus = findViewById(R.id.tv_init_status);

        appNameText = getString(R.string.app_name);
        tvAppName.setText(""); // Start empty for typing effect

        startSplashSequence();
    }

    private void startSplashSequence() {
        // 1. Security Message Fade
        tvSecurityMsg.animate().alpha(1.0f).setDuration(1000).start();

        // 2. Logo Fade (500ms delay)
        handler.postDelayed(() -> {
            ivLogo.animate().alpha(1.0f).setDuration(1000).start();
        }, 500);

        // 3. Start Typing Effect on App Name (1200ms delay)
        handler.postDelayed(() -> {
            handler.post(typingRunnable);
        }, 1200);

        // 4. Show Initialization Badge (1800ms delay)
        handler.postDelayed(() -> {
            tvInitStatus.animate().alpha(1.0f).setDuration(800).start();
        }, 1800);

        int delay = SPLASH_DURATION;
        // A null action also fails the ACTION_MAIN test here, so it gets the short delay, while
        // navigateToMain forwards nothing for a null action.
        if (getIntent() != null && !Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            delay = 1500; // Shorter delay when not launched from the launcher
        }

        // 5. Navigate to Next Screen after delay
        handler.postDelayed(this::navigateToMain, delay);
    }

    /**
     * Reveals the name one character per run and re-posts itself every CHARACTER_DELAY ms; the <=
     * test lets the full name show before it stops. For a name "Abc" it sets "", "A", "Ab", "Abc"
     * over four runs, the last 240 ms after the first, then posts nothing more.
     */
    private final Runnable typingRunnable = new Runnable() {
        @Override
        public void run() {
            if (charIndex <= appNameText.length()) {
                tvAppName.setText(appNameText.subSequence(0, charIndex++));
                handler.postDelayed(this, CHARACTER_DELAY);
            }
        }
    };

    private void navigateToMain() {
        // If the user left while the delay was pending, no next screen is started.
        if (isFinishing()) return;

        LicenseManager licenseManager = new LicenseManager(this);

        // Clock tampering only raises a warning; it does not change which screen is chosen below.
        if (licenseManager.isClockTampered()) {
            Toast.makeText(this, "System clock tampering detected!", Toast.LENGTH_LONG).show();
        }

        Intent nextIntent;
        if (licenseManager.isActivated() && !licenseManager.isExpired()) {
            nextIntent = new Intent(SplashActivity.this, MainActivity.class);
        } else {
            nextIntent = new Intent(SplashActivity.this, ActivationActivity.class);
        }

        Intent incoming = getIntent();
        // Only a non-launcher action is passed on, so shared or viewed content reaches the next
        // screen as if sent to it directly.
        if (incoming != null && incoming.getAction() != null && !Intent.ACTION_MAIN.equals(incoming.getAction())) {
            nextIntent.setAction(incoming.getAction());
            if (incoming.getData() != null) {
                // setDataAndType keeps both values, because Intent.setData clears the type and
                // setType clears the data.
                nextIntent.setDataAndType(incoming.getData(), incoming.getType());
            } else if (incoming.getType() != null) {
                nextIntent.setType(incoming.getType());
            }
            if (incoming.getExtras() != null) {
                nextIntent.putExtras(incoming.getExtras());
            }
            // Permission to read potential content URIs
            nextIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(nextIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending post, including a still-running typing loop, so no
        // step touches views after destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
