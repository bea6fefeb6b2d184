/*
 * Shows the app's settings screen behind a biometric check and keeps each control in step with the
 * "app_prefs" SharedPreferences store. onCreate hides the root view, registers the result
 * launchers, then asks for authentication. Only on success are the views bound, filled from stored
 * values and given listeners, in that order. Most switches write their key straight back on
 * change. Device admin, camera and phone-state changes go through system screens whose results
 * return to launcher callbacks. The more sensitive entries ask for authentication again before
 * opening a dialog, and each dialog writes its own keys when confirmed.
 */
package com.zalmefen.passguardpro;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.zalmefen.passguardpro.utils.BiometricHelper;
import com.zalmefen.passguardpro.utils.DeviceAdminManager;
import com.zalmefen.passguardpro.utils.VaultManager;

/**
 * View references and launchers are fields because one method binds them while listeners and
 * launcher callbacks set up in other methods use them.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Opened in initializeSettings, so it stays null until authentication succeeds. The launcher
     * callbacks that use it only run after a request started from a listener, and listeners exist
     * only after that point.
     */
    private SharedPreferences sharedPreferences;
    private SwitchCompat switchDarkMode, switchUsbShield, switchAppLock, switchScreenshot, switchUninstall;
    private SwitchCompat switchIntruder, switchAirGap;
    private TextView tvCurrentCurrency;
    private TextView tvTunnelIdentity;
    private View layoutCurrency, layoutTunnelIdentity, layoutDisguise, layoutVolumePattern, layoutSimGuard, layoutDestruct, layoutDuress;
    /**
     * Holds the duress PIN. It is created with the other state after authentication.
     */
    private VaultManager vaultManager;

    /**
     * Whatever the admin screen returns, its callback re-reads the real admin state instead of
     * trusting the switch.
     */
    private ActivityResultLauncher<Intent> adminLauncher;

    /**
     * Camera request used when Intruder Capture is switched on without the permission.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * READ_PHONE_STATE request used by the SIM Guard dialog.
     */
    private ActivityResultLauncher<String> phoneStatePermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars. The insets listener in initializeSettings adds the
        // padding that keeps the toolbar and content clear of them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);

        View root = findViewById(R.id.root_settings);
        if (root != null) {
            // INVISIBLE keeps the layout measured but shows nothing until onSuccess makes it
            // visible.
            root.setVisibility(View.INVISIBLE);
        }

        // registerForActivityResult must run before the activity is started, so the launchers are
        // registered here and not after authentication, which finishes later.
        setupLaunchers();

        // Posting to the main looper starts the prompt only after onCreate has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
                                             @Override
                                             public void onSuccess() {
                                                 if (root != null) root.setVisibility(View.VISIBLE);
                                                 initializeSettings();
                                             }

                                             @Override
                                             public void onFailure() {
                                                 Toast.makeText(SettingsActivity.this, "Authentication Required", Toast.LENGTH_SHORT).show();
                                                 // Closing the screen on failure means
                                                 // initializeSettings never runs, so no setting can
                                                 // be read or changed.
                                                 finish();
                                             }
                                         }
            );
        });
    }

    private void initializeSettings() {
        View appBar = findViewById(R.id.app_bar_settings);
        View root = findViewById(R.id.root_settings);

        if (root != null) {
            // The top inset goes onto the app bar and the side and bottom insets onto the root.
            // For example, a 24 px status bar gives the app bar a top padding of 24 while the
            // root's top padding stays 0.
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                if (appBar != null) appBar.setPadding(0, systemBars.top, 0, 0);
                v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        vaultManager = new VaultManager(this);
        Toolbar toolbar = findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(v -> finish());

        // Order matters: views are bound, then filled, then given listeners. If loadSettings ran
        // after setupListeners, each setChecked would fire its listener, rewriting prefs, opening
        // the admin screen or showing the air-gap notice.
        initViews();
        loadSettings();
        setupListeners();
    }

    private void initViews() {
        switchDarkMode = findViewById(R.id.switch_dark_mode);
        switchUsbShield = findViewById(R.id.switch_usb_shield);
        switchAppLock = findViewById(R.id.switch_app_lock);
        switchScreenshot = findViewById(R.id.switch_screenshot);
        switchUninstall = findViewById(R.id.switch_uninstall);
        switchIntruder = findViewById(R.id.switch_intruder);
        switchAirGap = findViewById(R.id.switch_air_gap);

        layoutCurrency = findViewById(R.id.layout_currency);
        tvCurrentCurrency = findViewById(R.id.tv_current_currency);

        layoutTunnelIdentity = findViewById(R.id.layout_tunnel_identity);
        tvTunnelIdentity = findViewById(R.id.tv_tunnel_identity);

        layoutDisguise = findViewById(R.id.layout_disguise);
        layoutVolumePattern = findViewById(R.id.layout_volume_pattern);
        layoutSimGuard = findViewById(R.id.layout_sim_guard);
        layoutDestruct = findViewById(R.id.layout_destruct);
        layoutDuress = findViewById(R.id.layout_duress);
    }

    private void setupLaunchers() {
        adminLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> updateUninstallSwitch()
        );

        // A grant stores true and checks the switch. That setChecked re-enters the Intruder
        // listener, which now finds the permission granted and writes true again. A denial
        // unchecks the switch, and its listener stores false.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                sharedPreferences.edit().putBoolean("intruder_capture_enabled", true).apply();
                switchIntruder.setChecked(true);
            } else {
                switchIntruder.setChecked(false);
                Toast.makeText(this, "Camera permission required for Intruder Capture", Toast.LENGTH_SHORT).show();
            }
        });

        // The SIM Guard switch is reset after the request; the user enables it again once granted
        phoneStatePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        });
    }

    private void loadSettings() {
        // Every switch defaults to off except screenshot protection, which defaults to on.
        switchDarkMode.setChecked(sharedPreferences.getBoolean("dark_mode", false));
        switchUsbShield.setChecked(sharedPreferences.getBoolean("usb_forensic_shield", false));
        switchAppLock.setChecked(sharedPreferences.getBoolean("app_lock_enabled", false));
        switchScreenshot.setChecked(sharedPreferences.getBoolean("screenshot_protection", true));
        switchIntruder.setChecked(sharedPreferences.getBoolean("intruder_capture_enabled", false));

        switchAirGap.setChecked(sharedPreferences.getBoolean("air_gap_mode", false));

        // Symbol and name form the same label the currency dialog shows, e.g. "€" and "EUR" give
        // "€ (EUR)".
        tvCurrentCurrency.setText(sharedPreferences.getString("currency_symbol", "$") + " (" + sharedPreferences.getString("currency_name", "USD") + ")");

        tvTunnelIdentity.setText(sharedPreferences.getString("tunnel_nickname", "Anonymous Phone"));

        // The uninstall switch mirrors the system's device admin state, not a stored preference.
        updateUninstallSwitch();
    }

    private void updateUninstallSwitch() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        android.content.ComponentName adminComponent = new android.content.ComponentName(this, DeviceAdminManager.class);
        // Called from loadSettings and from the admin launcher result. After the listener is
        // attached this setChecked may fire it, but the listener acts only when the switch and the
        // real admin state differ, and here they match.
        switchUninstall.setChecked(dpm.isAdminActive(adminComponent));
    }

    private void setupListeners() {
        switchDarkMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharedPreferences.edit().putBoolean("dark_mode", isChecked).apply();
            // AppCompat applies the night mode to running activities, so this screen can be
            // recreated. That runs onCreate and its authentication again.
            AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        });

        switchUsbShield.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharedPreferences.edit().putBoolean("usb_forensic_shield", isChecked).apply();
            Toast.makeText(this, isChecked ? "USB Forensic Shield Active" : "USB Forensic Shield Disabled", Toast.LENGTH_SHORT).show();
        });

        switchAppLock.setOnCheckedChangeListener((buttonView, isChecked) ->
                sharedPreferences.edit().putBoolean("app_lock_enabled", isChecked).apply());

        switchScreenshot.setOnCheckedChangeListener((buttonView, isChecked) -> {
            sharedPreferences.edit().putBoolean("screenshot_protection", isChecked).apply();
            if (isChecked) {
                // FLAG_SECURE is set on this activity's window only.
                getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                        android.view.WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
            }
        });

        switchUninstall.setOnCheckedChangeListener((buttonView, isChecked) -> {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            android.content.ComponentName adminComponent = new android.content.ComponentName(this, DeviceAdminManager.class);
            // Action is taken only when the switch and the actual admin state disagree. Activation
            // itself happens on the system screen, and if the user declines, the result callback
            // unchecks the switch again.
            if (isChecked && !dpm.isAdminActive(adminComponent)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Protects PassGuard Pro from unauthorized uninstallation.");
                adminLauncher.launch(intent);
            } else if (!isChecked && dpm.isAdminActive(adminComponent)) {
                // Deactivation happens at once, with no confirmation step.
                dpm.removeActiveAdmin(adminComponent);
            }
        });

        switchIntruder.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Without the permission nothing is stored here; the camera launcher callback
                // stores the result once the user answers.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(Manifest.permission.CAMERA);
                } else {
                    sharedPreferences.edit().putBoolean("intruder_capture_enabled", true).apply();
                }
            } else {
                sharedPreferences.edit().putBoolean("intruder_capture_enabled", false).apply();
            }
        });

        switchAirGap.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference is written before the notice is shown, so dismissing the dialog does
            // not undo it.
            sharedPreferences.edit().putBoolean("air_gap_mode", isChecked).apply();
            if (isChecked) {
                new MaterialAlertDialogBuilder(this)
                        .setTitle("Internet Shield Active 🛡️")
                        .setMessage("PassGuard Pro is now physically blocked from using your internet. You can confirm this by checking your phone's 'Data Usage' settings—it will show 0.0 KB for this app. We only use net for a 1-second license check when this shield is OFF.")
                        .setPositiveButton("I UNDERSTAND", null)
                        .show();
            } else {
                Toast.makeText(this, "Internet Shield Disabled: License Sync Enabled", Toast.LENGTH_SHORT).show();
            }
        });

        layoutCurrency.setOnClickListener(v -> showCurrencySelectionDialog());
        // These entries each ask for a fresh authentication before their dialog opens. Currency
        // and disguise open without one.
        layoutTunnelIdentity.setOnClickListener(v -> authenticateAndRun(this::showTunnelIdentityDialog));
        layoutDisguise.setOnClickListener(v -> startActivity(new Intent(this, AppDisguiseActivity.class)));
        layoutVolumePattern.setOnClickListener(v -> authenticateAndRun(this::showVolumePatternDialog));
        layoutSimGuard.setOnClickListener(v -> authenticateAndRun(this::showSimGuardDialog));
        layoutDestruct.setOnClickListener(v -> authenticateAndRun(this::showSelfDestructDialog));
        layoutDuress.setOnClickListener(v -> authenticateAndRun(this::showDuressSetupDialog));
    }

    /**
     * Runs action only when authentication succeeds. On failure it shows a toast and the screen
     * stays as it was.
     */
    private void authenticateAndRun(Runnable action) {
        BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                action.run();
            }

            @Override
            public void onFailure() {
                Toast.makeText(SettingsActivity.this, "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSelfDestructDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_self_destruct, null);
        TextView tvLimit = view.findViewById(R.id.tv_destruct_limit);
        android.widget.SeekBar seekBar = view.findViewById(R.id.seekbar_destruct);

        // A limit of 0 means disabled, and the label uses the same rule.
        int currentLimit = sharedPreferences.getInt("destruct_limit", 0);
        seekBar.setProgress(currentLimit);
        tvLimit.setText(currentLimit == 0 ? "Disabled" : String.valueOf(currentLimit));

        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                tvLimit.setText(progress == 0 ? "Disabled" : String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            }
        });

        // The dialog is created before the button is added so the button's click handler can
        // dismiss it.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_PassGuardPro_BlueDialog)
                .setView(view)
                .create();

        com.google.android.material.button.MaterialButton btnOk = new com.google.android.material.button.MaterialButton(this);
        btnOk.setText("SAVE SETTING");
        btnOk.setTextColor(ContextCompat.getColor(this, R.color.primary));
        btnOk.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
        // The cast applies to density before the multiplication, so a density of 2.75 gives 2 × 12
        // = 24 px.
        btnOk.setCornerRadius((int) getResources().getDisplayMetrics().density * 12);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not scaled by density.
        params.setMargins(48, 0, 48, 48);
        btnOk.setLayoutParams(params);

        // The cast requires dialog_self_destruct's root view to be a LinearLayout. The button is
        // appended as its last child.
        android.widget.LinearLayout root = (android.widget.LinearLayout) view;
        root.addView(btnOk);

        btnOk.setOnClickListener(v -> {
            int newLimit = seekBar.getProgress();
            sharedPreferences.edit().putInt("destruct_limit", newLimit).apply();

            // "failed_attempts" is reset to 0 on every save, even when the limit is unchanged.
            sharedPreferences.edit().putInt("failed_attempts", 0).apply();
            Toast.makeText(this, "Self-Destruct updated", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showVolumePatternDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_volume_pattern, null);
        SwitchCompat switchPattern = view.findViewById(R.id.switch_volume_pattern);
        android.widget.LinearLayout layoutSetup = view.findViewById(R.id.layout_pattern_setup);
        TextView tvCurrentPattern = view.findViewById(R.id.tv_current_pattern);

        boolean isEnabled = sharedPreferences.getBoolean("volume_pattern_enabled", false);
        switchPattern.setChecked(isEnabled);
        layoutSetup.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        // The stored pattern only decides the label. This dialog never writes it.
        String savedPattern = sharedPreferences.getString("volume_pattern", "");
        if (!savedPattern.isEmpty()) tvCurrentPattern.setText("Pattern Saved");

        // Toggling only shows or hides the setup area. Nothing is stored until the save button is
        // pressed.
        switchPattern.setOnCheckedChangeListener((buttonView, isChecked) ->
                layoutSetup.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_PassGuardPro_BlueDialog)
                .setView(view)
                .create();

        com.google.android.material.button.MaterialButton btnSave = new com.google.android.material.button.MaterialButton(this);
        btnSave.setText("SAVE SETTING");
        btnSave.setTextColor(ContextCompat.getColor(this, R.color.primary));
        btnSave.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
        btnSave.setCornerRadius((int) getResources().getDisplayMetrics().density * 12);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(48, 0, 48, 48);
        btnSave.setLayoutParams(params);

        android.widget.LinearLayout root = view.findViewById(R.id.root_volume_dialog);
        // The root is looked up by id, and if that id is absent the save button is not added.
        if (root != null) root.addView(btnSave);

        btnSave.setOnClickListener(v -> {
            // Save stores only the enabled flag, read from the switch's state at that moment.
            sharedPreferences.edit().putBoolean("volume_pattern_enabled", switchPattern.isChecked()).apply();
            Toast.makeText(this, "Volume settings updated", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void showSimGuardDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_sim_guard, null);
        SwitchCompat switchSim = view.findViewById(R.id.switch_sim_guard);
        TextView tvSimStatus = view.findViewById(R.id.tv_sim_status);

        boolean isEnabled = sharedPreferences.getBoolean("sim_guard_enabled", false);
        switchSim.setChecked(isEnabled);

        String trustedId = sharedPreferences.getString("trusted_sim_id", "");
        // The trusted id is shown only when the guard is on and an id is stored, cut to 10
        // characters before "...". A short id such as "1|" is shown whole.
        if (isEnabled && !trustedId.isEmpty()) {
            tvSimStatus.setText("Trusted SIM: " + trustedId.substring(0, Math.min(trustedId.length(), 10)) + "...");
        }

        switchSim.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    // Once the request is launched the switch is unchecked, because the callback
                    // does nothing with the answer. setChecked(false) re-enters this listener with
                    // false, which runs the disable branch: it stores the guard as off and shows
                    // "Not Enrolled".
                    phoneStatePermissionLauncher.launch(Manifest.permission.READ_PHONE_STATE);
                    switchSim.setChecked(false);
                } else {
                    // enableSimGuard stores the guard as on only when a SIM id was found, so the
                    // check below reads that outcome back.
                    enableSimGuard(true);
                    // With no SIM to trust the guard stays off, and so does the switch.
                    if (!sharedPreferences.getBoolean("sim_guard_enabled", false)) {
                        // Unchecking re-enters this listener and runs the disable branch as well.
                        switchSim.setChecked(false);
                        return;
                    }
                    // The "Unknown" fallback only applies if the id is missing; enableSimGuard has
                    // just written it.
                    String newId = sharedPreferences.getString("trusted_sim_id", "Unknown");
                    tvSimStatus.setText("Trusted SIM: " + newId.substring(0, Math.min(newId.length(), 10)) + "...");
                }
            } else {
                enableSimGuard(false);
                tvSimStatus.setText("Current SIM: Not Enrolled");
            }
        });

        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_PassGuardPro_BlueDialog)
                .setView(view)
                .create();

        com.google.android.material.button.MaterialButton btnOk = new com.google.android.material.button.MaterialButton(this);
        btnOk.setText("DONE");
        btnOk.setTextColor(ContextCompat.getColor(this, R.color.primary));
        btnOk.setBackgroundTintList(android.content.res.ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
        btnOk.setCornerRadius((int) getResources().getDisplayMetrics().density * 12);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(48, 0, 48, 48);
        btnOk.setLayoutParams(params);

        android.widget.LinearLayout root = view.findViewById(R.id.root_sim_dialog);
        if (root != null) root.addView(btnOk);

        // DONE only dismisses. Each toggle has already stored its result.
        btnOk.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void enableSimGuard(boolean enable) {
        if (enable) {
            String currentSimId = getSimId();
            // When a marker comes back, the prefs are left as they were, so any earlier trusted id
            // and enabled flag stay in place.
            if (!currentSimId.equals("NO_SIM") && !currentSimId.equals("PERMISSION_DENIED")) {
                sharedPreferences.edit()
                        .putBoolean("sim_guard_enabled", true)
                        .putString("trusted_sim_id", currentSimId)
                        .apply();
                Toast.makeText(this, "SIM Guard Enabled & SIM Trusted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Could not detect SIM. Please insert one.", Toast.LENGTH_LONG).show();
            }
        } else {
            // Disabling keeps "trusted_sim_id" stored.
            sharedPreferences.edit().putBoolean("sim_guard_enabled", false).apply();
            Toast.makeText(this, "SIM Guard Disabled", Toast.LENGTH_SHORT).show();
        }
    }

    // Builds an identifier from the active subscription ids, or a marker when none is available
    @android.annotation.SuppressLint("MissingPermission")
    private String getSimId() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "PERMISSION_DENIED";
        }
        try {
            android.telephony.SubscriptionManager sm = (android.telephony.SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            java.util.List<android.telephony.SubscriptionInfo> sis = sm.getActiveSubscriptionInfoList();
            if (sis != null && !sis.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (android.telephony.SubscriptionInfo si : sis) {
                    // Each subscription id is followed by "|", in list order. Ids 1 and 3 give
                    // "1|3|".
                    sb.append(si.getSubscriptionId()).append("|");
                }
                return sb.toString();
            }
            return "NO_SIM";
        } catch (Exception e) {
            // Any exception, including a null manager, ends up as "NO_SIM", so enableSimGuard
            // treats it as no SIM.
            return "NO_SIM";
        }
    }

    private void showDuressSetupDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_duress_setup, null);
        TextInputEditText etPin = view.findViewById(R.id.et_duress_pin);

        // An existing duress PIN is filled in so it can be seen and edited.
        String currentPin = vaultManager.getDuressPin();
        if (currentPin != null) etPin.setText(currentPin);

        new MaterialAlertDialogBuilder(this)
                .setView(view)
                .setPositiveButton("Save PIN", (dialog, which) -> {
                    // With no text object there is nothing to save, so the dialog closes without a
                    // change.
                    if (etPin.getText() == null) {
                        return;
                    }
                    String pin = etPin.getText().toString();
                    // Only length is checked: "123" is rejected with a toast and "1234" is saved.
                    if (pin.length() < 4) {
                        Toast.makeText(this, "PIN must be at least 4 digits", Toast.LENGTH_SHORT).show();
                    } else {
                        vaultManager.setDuressPin(pin);
                        Toast.makeText(this, "Duress PIN saved. Entering this PIN will show fake vault.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Disable", (dialog, which) -> {
                    // Disable passes null to VaultManager whatever the field contains.
                    vaultManager.setDuressPin(null);
                    Toast.makeText(this, "Duress Mode disabled", Toast.LENGTH_SHORT).show();
                })

                .show();
    }

    private void showTunnelIdentityDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_tunnel_identity, null);
        TextInputEditText etName = view.findViewById(R.id.et_tunnel_nickname);

        String currentName = sharedPreferences.getString("tunnel_nickname", "");
        etName.setText(currentName);

        new MaterialAlertDialogBuilder(this)
                .setView(view)
                .setPositiveButton("Save Identity", (dialog, which) -> {
                    if (etName.getText() == null) {
                        return;
                    }
                    // The name is trimmed and a blank entry is ignored, so the previous identity
                    // stays. For example, "  Home  " is saved as "Home".
                    String name = etName.getText().toString().trim();
                    if (!name.isEmpty()) {
                        sharedPreferences.edit().putString("tunnel_nickname", name).apply();
                        tvTunnelIdentity.setText(name);
                        Toast.makeText(this, "Identity Updated: " + name, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showCurrencySelectionDialog() {
        // The three arrays are parallel and indexed by the same position, so they must keep the
        // same length and order.
        String[] currencies = {"$ (USD)", "€ (EUR)", "£ (GBP)", "₹ (INR)", "¥ (JPY)", "₽ (RUB)", "₩ (KRW)", "৳ (BDT)", "R$ (BRL)"};
        String[] symbols = {"$", "€", "£", "₹", "¥", "₽", "₩", "৳", "R$"};
        String[] names = {"USD", "EUR", "GBP", "INR", "JPY", "RUB", "KRW", "BDT", "BRL"};

        new MaterialAlertDialogBuilder(this)
                .setTitle("Select Currency")
                .setItems(currencies, (dialog, which) -> {
                    // which is the tapped row. Row 8 stores "R$" and "BRL" and shows "R$ (BRL)".
                    sharedPreferences.edit()
                            .putString("currency_symbol", symbols[which])
                            .putString("currency_name", names[which])
                            .apply();
                    tvCurrentCurrency.setText(currencies[which]);
                    Toast.makeText(this, "Currency updated to " + names[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }
}
