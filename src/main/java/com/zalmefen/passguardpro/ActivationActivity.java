/*
 * Gates the app behind a licence granted by the server. onCreate reads the device id once and
 * wires the key button and the trial button, and both of them end in sendRequest. sendRequest
 * posts the id plus the caller's form fields on a worker thread. It then returns to the UI thread
 * either to open MainActivity or to show the server's text or the error text in tvStatus. setBusy
 * ties the progress bar and both buttons to a request in flight, and hides the trial button once
 * LicenseManager reports the trial as claimed.
 */
package com.zalmefen.passguardpro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalmefen.passguardpro.utils.Config;
import com.zalmefen.passguardpro.utils.LicenseManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Licence gate: shows the device id, activates a key or asks for a one-time trial at
 * Config.ACTIVATE_URL, and (standalone flavour) tells how to buy a key from the seller. A licence is
 * stored only when the server grants one.
 */
public class ActivationActivity extends AppCompatActivity {

    private LicenseManager licenseManager;
    /**
     * Read once in onCreate, so the value shown, copied to the clipboard, quoted in the purchase
     * dialog and posted to the server is always the same string.
     */
    private String deviceId;
    private EditText etPin;
    private View btnActivate, btnStartTrial;
    private TextView tvStatus;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_activation);

        // Under edge-to-edge the layout draws behind the status and navigation bars, so the root
        // is padded by their insets to keep the fields and buttons clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_activation), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        licenseManager = new LicenseManager(this);
        deviceId = licenseManager.getDeviceId(this);

        TextView tvDeviceId = findViewById(R.id.tvDeviceId);
        etPin = findViewById(R.id.etPin);
        btnActivate = findViewById(R.id.btnActivate);
        btnStartTrial = findViewById(R.id.btnStartTrial);
        tvStatus = findViewById(R.id.tvStatus);
        progressBar = findViewById(R.id.progressBar);

        tvDeviceId.setText(deviceId);
        // Tapping the id copies it, the same action as the purchase dialog's positive button.
        tvDeviceId.setOnClickListener(v -> copyDeviceId());
        // The Play purchase part (layoutGooglePlay) stays hidden in the layout: this standalone
        // build sells keys through the seller.
        findViewById(R.id.btnPurchase).setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.license_required)
                .setMessage(getString(R.string.contact_admin_msg) + "\n\nDevice ID: " + deviceId)
                .setPositiveButton("Copy Device ID", (d, w) -> copyDeviceId())
                .setNegativeButton("Close", null)
                .show());

        btnActivate.setOnClickListener(v -> {
            // The key is trimmed, so a key of only spaces counts as empty and gets the field error
            // without any request being sent.
            String key = etPin.getText().toString().trim();
            if (key.isEmpty()) {
                etPin.setError("Enter your license key");
                return;
            }
            // The key is URL-encoded so that characters such as '&' or '=' cannot split the form
            // body; "ab&c" is sent as "ab%26c".
            sendRequest("license_key=" + encode(key), false);
        });
        // The trial is asked for at most once: the flag is set as soon as the server answers.
        setBusy(false);
        btnStartTrial.setOnClickListener(v -> {
            // The claim flag is checked again at tap time because the button's visibility only
            // changes when setBusy next runs.
            if (!licenseManager.isTrialClaimed()) sendRequest("trial=1", true);
        });
    }

    private void copyDeviceId() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Device ID", deviceId));
        Toast.makeText(this, R.string.device_id_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Java requires every platform to support UTF-8, so the catch is not expected to run. Turning
     * the checked exception into an unchecked one lets the click lambdas and the worker thread
     * call encode without a try block.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * POSTs device_id plus the given form fields to Config.ACTIVATE_URL off the main thread. A 200
     * JSON answer with "valid": true and "expiry_date_ms" stores that licence and opens the main
     * screen (keeping any shared file Splash forwarded); anything else is shown in tvStatus.
     */
    private void sendRequest(String fields, boolean trial) {
        // Both buttons are disabled until the answer is shown, so a second request cannot start
        // while one is running.
        setBusy(true);
        tvStatus.setText(R.string.license_checking);
        new Thread(() -> {
            String status;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(Config.ACTIVATE_URL).openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) {
                    // The caller's fields are appended already encoded; a trial request sends a
                    // body such as "device_id=<encoded id>&trial=1".
                    os.write(("device_id=" + encode(deviceId.trim()) + "&" + fields).getBytes("UTF-8"));
                }

                // The body is read only for HTTP 200. Any other code, for example 403, becomes
                // "Server error: HTTP 403" without its body being read.
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);

                    org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                    if (trial) licenseManager.setTrialClaimed(true);
                    // Both the flag and the expiry are required; "valid": true without
                    // "expiry_date_ms" falls through to the message branch.
                    if (json.optBoolean("valid", false) && json.has("expiry_date_ms")) {
                        licenseManager.saveLicense(json.getLong("expiry_date_ms"));
                        runOnUiThread(() -> {
                            // Copying the launching intent keeps its action, data and extras, and
                            // setClass only changes the target, which is how a forwarded share
                            // reaches MainActivity.
                            startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
                            finish();
                        });
                        // Returning here skips the status update below, since the activity is
                        // finishing.
                        return;
                    }
                    status = json.optString("message", "License refused by the server");
                } else {
                    status = "Server error: HTTP " + conn.getResponseCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                status = "Network error: " + e.getMessage();
            }
            // status is assigned in several branches, so an effectively final copy is needed for
            // the lambda.
            String shown = status;
            runOnUiThread(() -> {
                setBusy(false);
                tvStatus.setText(shown);
            });
        }).start();
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnActivate.setEnabled(!busy);
        btnStartTrial.setEnabled(!busy);
        // Visibility is recomputed on every call, so the trial button disappears at the
        // setBusy(false) that follows a trial answer.
        btnStartTrial.setVisibility(licenseManager.isTrialClaimed() ? View.GONE : View.VISIBLE);
    }
}
