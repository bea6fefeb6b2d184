/*
 * Runs the main screen of a password-vault app: a strength checker, a password generator and a
 * dashboard that summarises saved login entries, plus a drawer that opens the other screens. Many
 * drawer and dashboard actions first go through a BiometricHelper prompt and then start another
 * activity or show a read-only list. Vault access also goes through a PIN dialog when a duress PIN
 * is stored, and the PIN decides whether VaultActivity gets the fake or the real vault. The
 * app_prefs SharedPreferences file holds the shared state: settings read at startup, the
 * failed-attempt counter and self-destruct limit, the trusted SIM id and the session timestamps.
 * Encrypted files from VIEW or SEND intents or the import picker go through a password prompt,
 * decryption and a choice of import type before reaching VaultManager or MediaManager.
 */
package com.zalmefen.passguardpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalmefen.passguardpro.analyzer.PasswordAnalyzer;
import com.zalmefen.passguardpro.generator.PasswordGenerator;
import com.zalmefen.passguardpro.model.AnalysisResult;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.BiometricHelper;
import com.zalmefen.passguardpro.utils.ClipboardUtil;
import com.zalmefen.passguardpro.utils.Config;
import com.zalmefen.passguardpro.utils.IntruderManager;
import com.zalmefen.passguardpro.utils.LicenseManager;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.NetworkUtil;
import com.zalmefen.passguardpro.utils.SecureShareManager;
import com.zalmefen.passguardpro.utils.ShredderManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Backed by the app_prefs file and used across the class. It holds the settings toggles,
     * failed_attempts, destruct_limit, trusted_sim_id, last_backup_time and the two session access
     * strings, and performNuclearWipe clears all of it.
     */
    private SharedPreferences sharedPreferences;
    private IntruderManager intruderManager;
    private VaultManager vaultManager;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView ivMenu;
    private View headerLayout;
    private TextInputEditText etPassword;
    private MaterialButton btnAnalyze;
    private LinearLayout cardResult;
    private TextView tvStrength, tvScore, tvCrackTime, tvIssues, tvSuggestions;
    private TextView tvBreachWarning;
    private ProgressBar progressStrength;

    private SeekBar seekBarLength;
    private TextView tvLengthValue;
    private CheckBox cbUppercase, cbLowercase, cbNumbers, cbSymbols;
    private MaterialButton btnGenerate;
    private TextInputLayout layoutGenerated;
    private TextInputEditText etGeneratedPassword;

    // Sentinel Dashboard Views
    private LinearLayout qaScan, qaVault, qaAudit, qaImport;
    private TextView tvVaultScore, tvCompromisedCount, tvStaleCount, tvLastBackupDays, tvLastAccess;
    private TextView tvLicenseStatus, tvNetworkStatus;
    private LinearLayout layoutCompromised, layoutStale, layoutBackupStatus;

    /**
     * Created in onCreate before the first dashboard paint, because updateSentinelDashboard,
     * getCompromisedItems and analyzePassword all score passwords through it.
     */
    private PasswordAnalyzer analyzer;
    private PasswordGenerator generator;
    /**
     * Each launcher is registered once in onCreate, because ActivityResult registration has to
     * happen before the activity reaches the STARTED state.
     */
    private ActivityResultLauncher<Intent> vaultLauncher;
    private ActivityResultLauncher<String[]> filePickerLauncher;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    private ActivityResultLauncher<Intent> adminLauncher;
    /**
     * Set to true only in checkAppLock's success callback. It is an instance field, so it lasts
     * only as long as this activity object, and a fresh instance prompts again.
     */
    private boolean isAuthenticated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        intruderManager = new IntruderManager(this);
        
        // A missing key counts as enabled, so a new install gets FLAG_SECURE, which keeps the
        // window out of screenshots and non-secure displays until the setting is turned off.
        if (sharedPreferences.getBoolean("screenshot_protection", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, 
                                 WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The night mode is applied before setContentView so the first inflation of the layout
        // already uses the chosen theme. setDefaultNightMode applies to the whole process, so
        // other AppCompat activities follow it too.
        boolean isDarkMode = sharedPreferences.getBoolean("dark_mode", false);
        if (isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Edge-to-edge drawing puts content behind the system bars, which is why the insets
        // listener below has to pad views by hand.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        headerLayout = findViewById(R.id.headerLayout);

        // Example: with a density of 2.75 the 24dp padding is 66 px, so a top inset of 80 px gives
        // the header 146 px of top padding and 66 px on its other sides.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.drawer_layout), (v, windowInsets) -> {
            androidx.core.graphics.Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (headerLayout != null) {
                int padding = (int) (24 * getResources().getDisplayMetrics().density);
                headerLayout.setPadding(padding, systemBars.top + padding, padding, padding);
            }
            // The root gets top padding 0 so that only the header absorbs the status-bar inset and
            // its background runs under the bar. Returning the insets unchanged passes them on to
            // child views.
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return windowInsets;
        });

        // The order matters: initViews fills the view fields that setupListeners and
        // updateSentinelDashboard dereference, and vaultManager and analyzer must exist before the
        // dashboard is computed.
        vaultManager = new VaultManager(this);
        initViews();
        analyzer = new PasswordAnalyzer(this);
        generator = new PasswordGenerator();
        setupVaultLauncher();
        setupFilePicker();
        setupPermissionLauncher();
        setupAdminLauncher();
        setupListeners();
        
        // This paint reads last_access_str before updateLastAccessTime shifts it. onResume, which
        // runs right after onCreate, paints again with the shifted value.
        updateSentinelDashboard();
        updateLastAccessTime();
        verifySimStatus();
        checkAppLock();
        // This handles a launch by a VIEW or SEND intent. onNewIntent covers the same case when
        // the activity instance already exists.
        handleIncomingIntent(getIntent());
    }

    /**
     * When app lock is enabled and this instance has not yet authenticated, the whole drawer is
     * hidden until the biometric prompt succeeds. A failed prompt finishes the activity. INVISIBLE
     * keeps the layout measured, so revealing it does not relayout.
     */
    private void checkAppLock() {
        if (sharedPreferences.getBoolean("app_lock_enabled", false) && !isAuthenticated) {
            findViewById(R.id.drawer_layout).setVisibility(View.INVISIBLE);
            BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
                @Override
                public void onSuccess() {
                    isAuthenticated = true;
                    findViewById(R.id.drawer_layout).setVisibility(View.VISIBLE);
                }
                @Override
                public void onFailure() {
                    finish();
                }
            });
        }
    }

    /**
     * The result callback is empty, so any result from an activity started through this launcher
     * is dropped.
     */
    private void setupAdminLauncher() {
        adminLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {});
    }

    /**
     * The callback only reports the user's decision with a toast. Nothing is retried or remembered
     * here.
     */
    private void setupPermissionLauncher() {
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        Toast.makeText(this, "Permission granted.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * OpenDocument gives a null Uri when the user backs out of the picker, so only a chosen file
     * moves on to the password prompt.
     */
    private void setupFilePicker() {
        filePickerLauncher = registerForActivityResult(
            new ActivityResultContracts.OpenDocument(),
            uri -> {
                if (uri != null) {
                    promptForImportPassword(uri);
                }
            });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIncomingIntent(intent);
    }

    /**
     * A VIEW intent carries the file in its data Uri, while a SEND intent carries it as the
     * EXTRA_STREAM parcelable. Any other action, or a missing Uri, is ignored without a message.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent != null && (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEND.equals(intent.getAction()))) {
            Uri fileUri = null;
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                fileUri = intent.getData();
            } else {
                fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }

            if (fileUri != null) {
                promptForImportPassword(fileUri);
            }
        }
    }

    /**
     * Reuses the dialog_password layout, retitled, for the decryption password. Dialog buttons
     * dismiss the dialog by default, so an empty password shows a toast and the user has to start
     * the import again.
     */
    private void promptForImportPassword(Uri fileUri) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
        TextView tvTitle = dialogView.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPass = dialogView.findViewById(R.id.et_backup_password);
        tvTitle.setText("Import Protected Media");
        etPass.setHint("Enter Encryption Password");

        new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .setPositiveButton("Decrypt", (dialog, which) -> {
                    String password = etPass.getText().toString();
                    if (!password.isEmpty()) {
                        decryptAndImport(fileUri, password);
                    } else {
                        Toast.makeText(this, "Password required", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * A null or missing decrypted file is reported as a likely wrong password. Otherwise the
     * chosen index maps to a type: 0 is a photo, 1 is a video (which == 1 gives isVideo), and 2 is
     * a note handled as JSON.
     */
    private void decryptAndImport(Uri uri, String password) {
        File decryptedFile = SecureShareManager.decryptSharedFile(this, uri, password);
        if (decryptedFile != null && decryptedFile.exists()) {
            String[] options = {"Photo", "Video", "Secure Note"};
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Import as...")
                    .setItems(options, (dialog, which) -> {
                        if (which == 2) {
                            importNoteToVault(decryptedFile);
                        } else {
                            importToVault(decryptedFile, which == 1);
                        }
                    })
                    .show();
        } else {
            Toast.makeText(this, "Failed to decrypt. Wrong password?", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the whole decrypted file into a buffer sized by the file length and decodes it with
     * the platform default charset. Gson then maps the JSON onto a VaultItem.
     */
    private void importNoteToVault(File tempFile) {
        try {
            FileInputStream fis = new FileInputStream(tempFile);
            byte[] data = new byte[(int) tempFile.length()];
            fis.read(data);
            fis.close();
            String json = new String(data);
            
            // Gson returns null for empty input, and in that case nothing is saved and no toast
            // appears. The finally block below still removes the temporary file.
            VaultItem item = new com.google.gson.Gson().fromJson(json, VaultItem.class);
            if (item != null) {
                // A fresh UUID and the current time replace whatever the file carried, so the
                // imported entry gets its own id and counts as new for the stale check.
                item.setId(java.util.UUID.randomUUID().toString());
                item.setTimestamp(System.currentTimeMillis());
                vaultManager.saveItem(item);
                Toast.makeText(this, "Secure Note imported!", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to parse note data", Toast.LENGTH_SHORT).show();
        } finally {
            // This runs on success and on every failure path, so the decrypted plaintext file does
            // not outlive this method.
            if (tempFile.exists()) tempFile.delete();
        }
    }

    /**
     * MediaManager.importMedia runs on a background thread, and everything that touches views,
     * VaultManager or dialogs is posted back with runOnUiThread. The temporary file is removed on
     * every branch: it is shredded or deleted after a successful import, and deleted after a
     * failed one.
     */
    private void importToVault(File tempDecryptedFile, boolean isVideo) {
        new Thread(() -> {
            Uri fileUri = Uri.fromFile(tempDecryptedFile);
            android.util.Pair<String, String> paths = MediaManager.importMedia(this, fileUri, isVideo);
            runOnUiThread(() -> {
                if (paths != null && paths.first != null) {
                    // paths.first is required for a successful import, and both paths go into the
                    // item as they came back from importMedia, together with the video flag and
                    // the current time.
                    VaultItem item = new VaultItem(
                            java.util.UUID.randomUUID().toString(),
                            "Secure Shared " + (isVideo ? "Video" : "Photo"),
                            paths.first, paths.second, isVideo, System.currentTimeMillis());
                    vaultManager.saveItem(item);
                    Toast.makeText(this, "Imported successfully!", Toast.LENGTH_SHORT).show();

                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Secure Shredder")
                            .setMessage("Shared file imported. Would you like to MILITARY-GRADE SHRED the temporary shared file?")
                            .setCancelable(false)
                            .setPositiveButton("SHRED NOW", (dialog, which) -> {
                                // A false return produces no message, and the temporary file is
                                // left to whatever ShredderManager did with it.
                                boolean shredded = ShredderManager.shredFile(tempDecryptedFile);
                                if (shredded) {
                                    Toast.makeText(this, "Temporary file shredded successfully.", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton("No", (dialog, which) -> {
                                if (tempDecryptedFile.exists()) tempDecryptedFile.delete();
                            })
                            .show();
                } else {
                    Toast.makeText(this, "Import failed", Toast.LENGTH_SHORT).show();
                    if (tempDecryptedFile.exists()) tempDecryptedFile.delete();
                }
            });
        }).start();
    }

    /**
     * This runs on every return to the screen, including after VaultActivity closes, since
     * vaultLauncher ignores results. A missing or expired license sends the user to
     * ActivationActivity and closes this screen. Otherwise the remote check starts if there is a
     * network, and the dashboard is repainted.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LicenseManager lm = new LicenseManager(this);

        if (!lm.isActivated() || lm.isExpired()) {
            Intent intent = new Intent(this, ActivationActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (NetworkUtil.isNetworkAvailable(this)) {
                verifyLicenseRemotely(lm);
            }
            updateSentinelDashboard();
        }
    }

    /**
     * Skips the check when no verification URL is configured or air-gap mode is on. It is the same
     * pref key that the dashboard shows as the internet shield.
     */
    private void verifyLicenseRemotely(LicenseManager lm) {
        if (android.text.TextUtils.isEmpty(Config.VERIFY_URL)) return;

        // Air-Gap Check
        boolean isAirGapped = sharedPreferences.getBoolean("air_gap_mode", false);
        if (isAirGapped) return;

        // Network I/O runs on a plain background thread, and only the invalidation branch goes
        // back to the UI thread, because it starts an activity and finishes this one.
        new Thread(() -> {
            try {
                // The device id is trimmed and URL-encoded so that spaces or '&' in it cannot
                // break the device_id query parameter.
                String deviceId = URLEncoder.encode(lm.getDeviceId(this).trim(), "UTF-8");
                URL url = new URL(Config.VERIFY_URL + "?device_id=" + deviceId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connecting and reading each wait at most 15 s, so a stalled server leaves a
                // background thread blocked for up to about 30 s.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);

                // Any status other than 200 is ignored, and the locally stored license stays as it
                // is.
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    
                    org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                    // There are three cases. valid present and false revokes the license. valid
                    // true with expiry_date_ms stores the new expiry. A response with no valid key
                    // matches neither branch and changes nothing.
                    if (json.has("valid") && !json.getBoolean("valid")) {
                        runOnUiThread(() -> {
                            lm.invalidateLicense(); 
                            Toast.makeText(this, "License invalid or expired", Toast.LENGTH_LONG).show();
                            startActivity(new Intent(this, ActivationActivity.class));
                            finish();
                        });
                    } else if (json.optBoolean("valid", false) && json.has("expiry_date_ms")) {
                        // Persist the server-side expiry date
                        lm.saveLicense(json.getLong("expiry_date_ms"));
                    }
                }
            } catch (Exception e) {
                // Parse and network errors are only logged, so a failed check never locks the user
                // out.
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The ClipboardUtil check runs whenever the activity stops being visible, which includes
        // moving to another app or opening another screen.
        ClipboardUtil.clearIfOurs(this);
    }

    /**
     * Must run after setContentView. Any id missing from activity_main would leave a null field,
     * and setupListeners would then throw.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        ivMenu = findViewById(R.id.ivMenu);
        etPassword = findViewById(R.id.etPassword);
        btnAnalyze = findViewById(R.id.btnAnalyze);
        cardResult = findViewById(R.id.cardResult);
        tvStrength = findViewById(R.id.tvStrength);
        tvScore = findViewById(R.id.tvScore);
        tvCrackTime = findViewById(R.id.tvCrackTime);
        tvIssues = findViewById(R.id.tvIssues);
        tvSuggestions = findViewById(R.id.tvSuggestions);
        tvBreachWarning = findViewById(R.id.tvBreachWarning);
        progressStrength = findViewById(R.id.progressStrength);

        seekBarLength = findViewById(R.id.seekBarLength);
        tvLengthValue = findViewById(R.id.tvLengthValue);
        cbUppercase = findViewById(R.id.cbUppercase);
        cbLowercase = findViewById(R.id.cbLowercase);
        cbNumbers = findViewById(R.id.cbNumbers);
        cbSymbols = findViewById(R.id.cbSymbols);
        btnGenerate = findViewById(R.id.btnGenerate);
        layoutGenerated = findViewById(R.id.layoutGenerated);
        etGeneratedPassword = findViewById(R.id.etGeneratedPassword);

        // Dashboard views
        qaScan = findViewById(R.id.qaScan);
        qaVault = findViewById(R.id.qaVault);
        qaAudit = findViewById(R.id.qaAudit);
        qaImport = findViewById(R.id.qaImport);
        tvVaultScore = findViewById(R.id.tvVaultScore);
        tvCompromisedCount = findViewById(R.id.tvCompromisedCount);
        tvStaleCount = findViewById(R.id.tvStaleCount);
        tvLastBackupDays = findViewById(R.id.tvLastBackupDays);
        tvLastAccess = findViewById(R.id.tvLastAccess);
        tvLicenseStatus = findViewById(R.id.tvLicenseStatus);
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus);

        layoutCompromised = findViewById(R.id.layoutCompromised);
        layoutStale = findViewById(R.id.layoutStale);
        layoutBackupStatus = findViewById(R.id.layoutBackupStatus);
    }

    /**
     * The result is ignored. The dashboard is refreshed by onResume when VaultActivity closes
     * instead.
     */
    private void setupVaultLauncher() {
        vaultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {});
    }

    private void setupListeners() {
        // Each drawer item below routes to a helper. Every branch falls through to closing the
        // drawer, and returning true marks the item as handled.
        ivMenu.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();
            // Home is the current screen, so the branch is empty and only the drawer close below
            // happens.
            if (id == R.id.nav_home) {
            } else if (id == R.id.nav_vault) {
                // The argument order is triggerImport, isVideo, isDocument, isNote, isContact,
                // isCard, isFinance. All false opens the vault with no import extras.
                authenticateAndOpenVault(false, false, false, false, false, false, false);
            } else if (id == R.id.nav_audit) {
                authenticateAndRunAudit();
            } else if (id == R.id.nav_intruder_logs) {
                authenticateAndShowIntruderLogs();
            } else if (id == R.id.nav_documents) {
                // Documents sets triggerImport and isDocument. The other category entries below
                // follow the same pattern with their own flag.
                authenticateAndOpenVault(true, false, true, false, false, false, false);
            } else if (id == R.id.nav_notes) {
                authenticateAndOpenVault(true, false, false, true, false, false, false);
            } else if (id == R.id.nav_contacts) {
                authenticateAndOpenVault(true, false, false, false, true, false, false);
            } else if (id == R.id.nav_cards) {
                authenticateAndOpenVault(true, false, false, false, false, true, false);
            } else if (id == R.id.nav_finance) {
                authenticateAndOpenVault(true, false, false, false, false, false, true);
            } else if (id == R.id.nav_ghost_tunnel) {
                authenticateAndOpenGhostTunnel();
            } else if (id == R.id.nav_photos) {
                // Photos sets only triggerImport, so VaultActivity gets TRIGGER_IMPORT with every
                // type flag false.
                authenticateAndOpenVault(true, false, false, false, false, false, false);
            } else if (id == R.id.nav_videos) {
                authenticateAndOpenVault(true, true, false, false, false, false, false);
            } else if (id == R.id.nav_settings) {
                authenticateAndOpenSettings();
            } else if (id == R.id.nav_backup) {
                authenticateAndOpenBackup();
            } else if (id == R.id.nav_developer) {
                showDeveloperDialog();
            } else if (id == R.id.nav_guide) {
                startActivity(new Intent(this, UserGuideActivity.class));
            } else if (id == R.id.nav_privacy) {
                showPrivacyPolicyDialog();
            } else if (id == R.id.nav_rate) {
                Toast.makeText(this, "Please rate us 5 stars!", Toast.LENGTH_SHORT).show();
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });

        btnAnalyze.setOnClickListener(v -> analyzePassword());

        seekBarLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any change below 8, whether by drag or in code, snaps back to 8. setProgress
                // triggers this callback again with 8, so the label and generatePassword never see
                // a shorter length.
                if (progress < 8) {
                    seekBar.setProgress(8);
                    progress = 8;
                }
                tvLengthValue.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        btnGenerate.setOnClickListener(v -> generatePassword());
        // The copy icon at the end of the generated-password field does nothing while the field is
        // empty.
        layoutGenerated.setEndIconOnClickListener(v -> {
            String pass = etGeneratedPassword.getText().toString();
            if (!pass.isEmpty()) ClipboardUtil.copyToClipboard(this, pass, true);
        });

        // Scan and Vault both open the vault with no import, the same as the nav_vault drawer
        // item.
        qaScan.setOnClickListener(v -> authenticateAndOpenVault(false, false, false, false, false, false, false));
        qaVault.setOnClickListener(v -> authenticateAndOpenVault(false, false, false, false, false, false, false));
        qaAudit.setOnClickListener(v -> authenticateAndRunAudit());
        // Any MIME type is accepted, so the picker does not filter out encrypted files whose type
        // it cannot recognise.
        qaImport.setOnClickListener(v -> filePickerLauncher.launch(new String[]{"*/*"}));

        layoutCompromised.setOnClickListener(v -> authenticateAndShowCompromised());
        layoutStale.setOnClickListener(v -> authenticateAndShowStale());
        // The backup status row opens BackupActivity directly, with no biometric prompt.
        layoutBackupStatus.setOnClickListener(v -> startActivity(new Intent(this, BackupActivity.class)));
    }

    /**
     * Starts BackupActivity directly. No prompt is shown, despite the name.
     */
    private void authenticateAndOpenBackup() {
        startActivity(new Intent(this, BackupActivity.class));
    }

    /**
     * Starts SettingsActivity directly. No prompt is shown, despite the name.
     */
    private void authenticateAndOpenSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Here and in the helpers below, a failed prompt does nothing. Unlike the vault path, it does
     * not count toward the self-destruct limit or trigger an intruder photo.
     */
    private void authenticateAndOpenGhostTunnel() {
        BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                startActivity(new Intent(MainActivity.this, GhostTunnelActivity.class));
            }
            @Override
            public void onFailure() {}
        });
    }

    private void authenticateAndRunAudit() {
        BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                startActivity(new Intent(MainActivity.this, SecurityAuditActivity.class));
            }
            @Override
            public void onFailure() {}
        });
    }

    private void authenticateAndShowIntruderLogs() {
        BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                startActivity(new Intent(MainActivity.this, IntruderLogsActivity.class));
            }
            @Override
            public void onFailure() {}
        });
    }

    /**
     * The list is built inside the success callback, so vault passwords are read only after
     * authentication.
     */
    private void authenticateAndShowCompromised() {
        BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                showDetailsDialog("Compromised Passwords", getCompromisedItems());
            }
            @Override
            public void onFailure() {}
        });
    }

    private void authenticateAndShowStale() {
        BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
            @Override
            public void onSuccess() {
                showDetailsDialog("Stale Passwords (Older than 6 months)", getStaleItems());
            }
            @Override
            public void onFailure() {}
        });
    }

    /**
     * Only items of type 0, which the analyzer scores by their password, are checked. An item
     * counts when the analyzer marks its password as common. The dashboard counts compromised
     * items with the same rule.
     */
    private List<VaultItem> getCompromisedItems() {
        List<VaultItem> compromised = new ArrayList<>();
        for (VaultItem item : vaultManager.getItems()) {
            if (item.getType() == 0) {
                AnalysisResult result = analyzer.analyze(item.getPassword());
                if (result.isCommon()) compromised.add(item);
            }
        }
        return compromised;
    }

    private List<VaultItem> getStaleItems() {
        List<VaultItem> stale = new ArrayList<>();
        // The long literal is needed because 180 * 24 * 60 * 60 * 1000 = 15,552,000,000 overflows
        // int. An item is stale once its timestamp is more than that many milliseconds old.
        long sixMonths = 180L * 24 * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        for (VaultItem item : vaultManager.getItems()) {
            if (item.getType() == 0 && (now - item.getTimestamp() > sixMonths)) {
                stale.add(item);
            }
        }
        return stale;
    }

    /**
     * An empty list shows a toast instead of an empty dialog, so the dialog always has at least
     * one row.
     */
    private void showDetailsDialog(String title, List<VaultItem> items) {
        if (items.isEmpty()) {
            Toast.makeText(this, "No items found", Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.rv_dialog_layout, null);
        TextView tvTitle = dialogView.findViewById(R.id.tvDialogTitle);
        tvTitle.setText(title);

        RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        SimpleItemAdapter adapter = new SimpleItemAdapter(items);
        recyclerView.setAdapter(adapter);

        // create() is used instead of show() so the dialog reference exists for the OK button's
        // listener below.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_PassGuardPro_BlueDialog)
                .setView(dialogView)
                .create();

        dialogView.findViewById(R.id.btnDialogOk).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * A read-only adapter over a fixed list: rows show the title, the username and the password in
     * clear text. Copy is the only action.
     */
    private class SimpleItemAdapter extends RecyclerView.Adapter<SimpleItemAdapter.ViewHolder> {
        private final List<VaultItem> items;
        public SimpleItemAdapter(List<VaultItem> items) { this.items = items; }
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vault, parent, false);
            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            VaultItem item = items.get(position);
            holder.tvTitle.setText(item.getTitle());
            holder.tvUsername.setText(item.getUsername());
            // An empty or null username hides the row's username line entirely, so it takes no
            // space.
            holder.tvUsername.setVisibility(TextUtils.isEmpty(item.getUsername()) ? View.GONE : View.VISIBLE);
            holder.tvPassword.setText(item.getPassword());
            
            // The colours are set on every bind because item_vault rows may carry other styling
            // from their use elsewhere.
            holder.tvTitle.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_primary));
            holder.tvUsername.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_secondary));
            holder.tvPassword.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_primary));
            holder.ivCopy.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.text_secondary)));
            
            // Edit, delete and transfer are hidden so this dialog cannot change the vault.
            holder.ivEdit.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
            holder.ivTransfer.setVisibility(View.GONE);

            // The listener captures this row's item at bind time, so a recycled holder copies the
            // password of whichever item it was last bound to.
            holder.ivCopy.setOnClickListener(v -> ClipboardUtil.copyToClipboard(MainActivity.this, item.getPassword(), true));
        }
        @Override
        public int getItemCount() { return items.size(); }
        /**
         * The constructor casts itemView to CardView, so the root of item_vault must be a CardView
         * or this throws ClassCastException.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvUsername, tvPassword;
            ImageView ivCopy, ivEdit, ivDelete, ivTransfer;
            LinearLayout layoutPassword;
            CardView cardView;

            ViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvUsername = itemView.findViewById(R.id.tvUsername);
                tvPassword = itemView.findViewById(R.id.tvPassword);
                ivCopy = itemView.findViewById(R.id.ivCopy);
                ivEdit = itemView.findViewById(R.id.ivEdit);
                ivDelete = itemView.findViewById(R.id.ivDelete);
                ivTransfer = itemView.findViewById(R.id.ivTransfer);
                layoutPassword = itemView.findViewById(R.id.layoutPassword);
                cardView = (CardView) itemView;
                
                // The password block is forced visible and the card restyled once per holder,
                // because these do not change between binds.
                layoutPassword.setVisibility(View.VISIBLE);
                cardView.setCardBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.surface));
                cardView.setCardElevation(4f);
            }
        }
    }

    /**
     * Makes one pass over the vault items, scoring each type-0 password and counting the common
     * and stale ones. It then fills the backup, last-access, network and license views from prefs.
     */
    private void updateSentinelDashboard() {
        List<VaultItem> items = vaultManager.getItems();
        int compromised = 0, stale = 0, totalScore = 0, count = 0;
        long now = System.currentTimeMillis();
        // Same 180-day window as getStaleItems, kept as a long so the multiplication does not
        // overflow.
        long sixMonths = 180L * 24 * 60 * 60 * 1000;

        for (VaultItem item : items) {
            if (item.getType() == 0) {
                count++;
                AnalysisResult result = analyzer.analyze(item.getPassword());
                totalScore += result.getScore();
                if (result.isCommon()) compromised++;
                if (now - item.getTimestamp() > sixMonths) stale++;
            }
        }

        // The score is the integer mean of the item scores, and an empty vault shows 100. Example:
        // scores 90 and 40 give 65, which updateScoreColor shows as medium.
        int finalScore = (count == 0) ? 100 : (totalScore / count);
        tvVaultScore.setText(finalScore + "%");
        updateScoreColor(finalScore);
        tvCompromisedCount.setText(String.valueOf(compromised));
        tvCompromisedCount.setTextColor(ContextCompat.getColor(MainActivity.this, compromised > 0 ? R.color.strength_weak : R.color.text_primary));
        tvStaleCount.setText(String.valueOf(stale));
        tvStaleCount.setTextColor(ContextCompat.getColor(MainActivity.this, stale > 0 ? R.color.strength_medium : R.color.text_primary));

        long lastBackupTime = sharedPreferences.getLong("last_backup_time", 0);
        // A missing last_backup_time reads as 0, which is treated as never backed up and shown in
        // the weak colour.
        if (lastBackupTime == 0) {
            tvLastBackupDays.setText("Never");
            tvLastBackupDays.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.strength_weak));
        } else {
            long diff = now - lastBackupTime;
            // Integer division gives whole days: a backup 36 hours ago shows as 1d, and the text
            // turns red from 16d on.
            long days = diff / (1000 * 60 * 60 * 24);
            tvLastBackupDays.setText(days + "d");
            // Flag as red if older than 15 days
            tvLastBackupDays.setTextColor(ContextCompat.getColor(MainActivity.this, days > 15 ? R.color.strength_weak : R.color.text_primary));
        }

        // Session status
        String lastAccessStr = sharedPreferences.getString("last_access_str", "First Time");
        tvLastAccess.setText("Last Vault Access: " + lastAccessStr);

        // Air-Gap / Internet Shield
        boolean isAirGapOn = sharedPreferences.getBoolean("air_gap_mode", false);
        // These texts only reflect the air_gap_mode flag. The same flag is what stops
        // verifyLicenseRemotely from connecting.
        if (isAirGapOn) {
            tvNetworkStatus.setText("🛡️ INTERNET SHIELD: BLOCKING ALL CONNECTIONS");
            tvNetworkStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.strength_very_strong));
        } else {
            tvNetworkStatus.setText("📡 NETWORK: LICENSE SYNC ONLY");
            tvNetworkStatus.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.text_secondary));
        }

        updateLicenseStatus();
    }

    /**
     * Shows one of three states, derived from LicenseManager's stored expiry time in milliseconds:
     * lifetime, a countdown, or expired.
     */
    private void updateLicenseStatus() {
        LicenseManager lm = new LicenseManager(this);
        long expiry = lm.getExpiryDate();
        long now = System.currentTimeMillis();
        long diff = expiry - now;

        // Check if license is effectively permanent
        if (expiry > 253370764800000L) {
            tvLicenseStatus.setText("LICENSE: LIFETIME ACCESS 🏆");
            tvLicenseStatus.setTextColor(ContextCompat.getColor(this, R.color.gold));
            tvLicenseStatus.setTypeface(null, android.graphics.Typeface.BOLD);
        } else if (diff > 0) {
            tvLicenseStatus.setTypeface(null, android.graphics.Typeface.NORMAL);
            // Example: diff = 90,000,000 ms gives days 1, hours 25 % 24 = 1 and minutes 1,500 % 60
            // = 0. That shows "1d 1h" in red, because days < 3.
            long days = diff / (1000 * 60 * 60 * 24);
            long hours = (diff / (1000 * 60 * 60)) % 24;
            long minutes = (diff / (1000 * 60)) % 60;
            
            String timeStatus;
            // The unit pair shrinks as expiry nears: days and hours, then hours and minutes, then
            // minutes alone. The last case shows "0m" in the final minute.
            if (days > 0) {
                timeStatus = String.format(Locale.getDefault(), "LICENSE EXPIRES IN: %dd %dh", days, hours);
            } else if (hours > 0) {
                timeStatus = String.format(Locale.getDefault(), "LICENSE EXPIRES IN: %dh %dm", hours, minutes);
            } else {
                timeStatus = String.format(Locale.getDefault(), "LICENSE EXPIRES IN: %dm", minutes);
            }
            
            tvLicenseStatus.setText(timeStatus);
            
            // Visual urgency if under 3 days
            if (days >= 3) {
                tvLicenseStatus.setTextColor(ContextCompat.getColor(this, R.color.strength_very_strong));
            } else {
                tvLicenseStatus.setTextColor(ContextCompat.getColor(this, R.color.strength_weak));
            }
        } else {
            tvLicenseStatus.setText("LICENSE EXPIRED");
            tvLicenseStatus.setTextColor(ContextCompat.getColor(this, R.color.strength_weak));
        }
    }

    /**
     * Each launch moves the previous launch's timestamp into last_access_str. On the very first
     * launch no current_session_access exists yet, so last_access_str becomes "Just Now".
     */
    private void updateLastAccessTime() {
        // Current access becomes "last access" on next launch
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());
        String currentAccess = sdf.format(new java.util.Date());
        
        // Shift current to last
        String savedCurrent = sharedPreferences.getString("current_session_access", "Just Now");
        // The two keys are written in separate apply() calls. Both are queued before this method
        // returns, so later reads in this process see both values.
        sharedPreferences.edit().putString("last_access_str", savedCurrent).apply();
        sharedPreferences.edit().putString("current_session_access", currentAccess).apply();
    }

    /**
     * The bands are below 50 weak, below 80 medium, and 80 or more very strong.
     */
    private void updateScoreColor(int score) {
        int colorRes;
        if (score < 50) colorRes = R.color.strength_weak;
        else if (score < 80) colorRes = R.color.strength_medium;
        else colorRes = R.color.strength_very_strong;
        
        tvVaultScore.setTextColor(ContextCompat.getColor(MainActivity.this, colorRes));
    }

    /**
     * The dialog layout is inflated and an OK button is added to it in code before the dialog is
     * shown.
     */
    private void showDeveloperDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_developer, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this, R.style.Theme_PassGuardPro_BlueDialog)
                .setView(dialogView)
                .create();
        
        // Add an OK button programmatically
        MaterialButton btnOk = new MaterialButton(this);
        btnOk.setText("OK");
        btnOk.setTextColor(ContextCompat.getColor(this, R.color.primary));
        btnOk.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
        // The cast binds to density alone, so a density of 2.75 becomes 2 and the radius is 24 px.
        btnOk.setCornerRadius((int) getResources().getDisplayMetrics().density * 12);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, not dp, so they look smaller on denser screens.
        params.setMargins(48, 0, 48, 48);
        btnOk.setLayoutParams(params);
        
        // The root of dialog_developer must be a ViewGroup whose first child is also a ViewGroup.
        // The button is appended to that child.
        ViewGroup root = (ViewGroup) ((ViewGroup) dialogView).getChildAt(0);
        root.addView(btnOk);

        btnOk.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Returns either a marker string or the ids of the active subscriptions, each followed by '|'.
     * Example: subscriptions 1 and 3 give "1|3|", so the order and count of SIMs both affect the
     * comparison.
     */
    private String getSimId() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return "PERMISSION_DENIED";
        }
        try {
            android.telephony.SubscriptionManager sm = (android.telephony.SubscriptionManager) getSystemService(android.content.Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<android.telephony.SubscriptionInfo> sis = sm.getActiveSubscriptionInfoList();
            if (sis == null || sis.isEmpty()) return "NO_SIM";
            
            StringBuilder sb = new StringBuilder();
            for (android.telephony.SubscriptionInfo si : sis) {
                sb.append(si.getSubscriptionId()).append("|");
            }
            return sb.toString();
        } catch (Exception e) {
            return "NO_SIM";
        }
    }

    /**
     * Does nothing unless SIM guard is on. Missing permission or no SIM is never treated as a
     * mismatch, so the lock dialog appears only when a readable SIM set differs from the stored
     * one.
     */
    private void verifySimStatus() {
        if (!sharedPreferences.getBoolean("sim_guard_enabled", false)) return;
        
        String trustedSimId = sharedPreferences.getString("trusted_sim_id", "");
        String currentSimId = getSimId();
        
        if (currentSimId.equals("PERMISSION_DENIED") || currentSimId.equals("NO_SIM")) {
            return; 
        }

        // An unset trusted id reads as the empty string, which never equals a joined id because
        // each one ends with '|'.
        if (!currentSimId.equals(trustedSimId)) {
            showEmergencySimLock();
        }
    }

    /**
     * The dialog cannot be dismissed with back or by tapping outside. Both of its exits end in
     * either re-trusting the current SIMs after a biometric success, or a full wipe.
     */
    private void showEmergencySimLock() {
        new MaterialAlertDialogBuilder(this, R.style.Theme_PassGuardPro_BlueDialog)
                .setTitle("⚠️ SECURITY ALERT")
                .setMessage("Unauthorized SIM Detected! This device is locked. Verify your identity immediately or all data will be wiped.")
                .setCancelable(false)
                .setPositiveButton("VERIFY IDENTITY", (d, w) -> {
                    BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
                        @Override
                        public void onSuccess() {
                            // The id is read again at success time rather than reused from the
                            // check, and it becomes the new trusted value.
                            String newSimId = getSimId();
                            sharedPreferences.edit().putString("trusted_sim_id", newSimId).apply();
                            Toast.makeText(MainActivity.this, "New SIM Verified & Trusted", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure() {
                            performNuclearWipe();
                        }
                    });
                })
                .setNegativeButton("WIPE DATA", (d, w) -> performNuclearWipe())
                .show();
    }

    /**
     * Shows the stored PIN, if any, for editing. Save needs at least 4 characters. Disable stores
     * null, which switches authenticateAndOpenVault back to biometric-only unlocking.
     */
    private void showDuressSetupDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_duress_setup, null);
        TextInputEditText etPin = view.findViewById(R.id.et_duress_pin);
        
        String currentPin = vaultManager.getDuressPin();
        if (currentPin != null) {
            etPin.setText(currentPin);
        }

        new MaterialAlertDialogBuilder(this)
                .setView(view)
                .setPositiveButton("Save PIN", (d, w) -> {
                    String pin = etPin.getText().toString();
                    // The check counts characters, not digits. The input type comes from the
                    // dialog_duress_setup layout.
                    if (pin.length() < 4) {
                        Toast.makeText(this, "PIN must be at least 4 digits", Toast.LENGTH_SHORT).show();
                    } else {
                        vaultManager.setDuressPin(pin);
                        Toast.makeText(this, "Duress PIN saved. Entering this PIN will show fake vault.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Disable", (d, w) -> {
                    vaultManager.setDuressPin(null);
                    Toast.makeText(this, "Duress Mode disabled", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    private void showPrivacyPolicyDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.privacy_policy_title)
                .setMessage(androidx.core.text.HtmlCompat.fromHtml(getString(R.string.privacy_policy_content), androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * With no duress PIN stored, a biometric prompt opens the real vault. With one stored, a PIN
     * dialog comes first: the matching PIN opens the fake vault straight away, and any other entry
     * falls through to the biometric prompt for the real vault. Every success resets
     * failed_attempts.
     */
    private void authenticateAndOpenVault(boolean triggerImport, boolean isVideo, boolean isDocument, boolean isNote, boolean isContact, boolean isCard, boolean isFinance) {
        String duressPin = vaultManager.getDuressPin();
        
        if (duressPin == null) {
            BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
                @Override
                public void onSuccess() {
                    sharedPreferences.edit().putInt("failed_attempts", 0).apply();
                    openVault(triggerImport, isVideo, isDocument, isNote, isContact, isCard, isFinance, false);
                }
                @Override
                public void onFailure() {
                    handleFailedAttempt();
                }
            });
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
            TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
            TextInputEditText etPass = view.findViewById(R.id.et_backup_password);
            tvTitle.setText("Unlock Vault");
            etPass.setHint("Enter Vault PIN");
            // The number type with password variation gives a numeric keypad and masks the digits
            // as they are typed.
            etPass.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            new MaterialAlertDialogBuilder(this)
                    .setView(view)
                    .setPositiveButton("Unlock", (d, w) -> {
                        String enteredPin = etPass.getText().toString();
                        // A match opens the vault with useFake set to true, and no biometric
                        // prompt is shown.
                        if (enteredPin.equals(duressPin)) {
                            sharedPreferences.edit().putInt("failed_attempts", 0).apply();
                            openVault(triggerImport, isVideo, isDocument, isNote, isContact, isCard, isFinance, true);
                            Toast.makeText(this, "Vault Unlocked", Toast.LENGTH_SHORT).show();
                        } else {
                            BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
                                @Override
                                public void onSuccess() {
                                    sharedPreferences.edit().putInt("failed_attempts", 0).apply();
                                    openVault(triggerImport, isVideo, isDocument, isNote, isContact, isCard, isFinance, false);
                                }
                                @Override
                                public void onFailure() {
                                    handleFailedAttempt();
                                }
                            });
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Takes an intruder photo when enabled, even if self-destruct is off, because that check comes
     * first. A destruct_limit of 0 turns off counting. Example with a limit of 5: failure 3 warns
     * that 2 attempts remain, failure 4 warns that 1 remains, and failure 5 wipes.
     */
    private void handleFailedAttempt() {
        if (sharedPreferences.getBoolean("intruder_capture_enabled", false)) {
            captureIntruder("Failed Login Attempt");
        }

        int limit = sharedPreferences.getInt("destruct_limit", 0);
        if (limit == 0) return;

        int failed = sharedPreferences.getInt("failed_attempts", 0) + 1;
        sharedPreferences.edit().putInt("failed_attempts", failed).apply();

        if (failed >= limit) {
            performNuclearWipe();
        } else if (failed >= limit - 2) {
            Toast.makeText(this, "CRITICAL: " + (limit - failed) + " attempts remaining before SELF-DESTRUCT", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns without a message when camera permission is missing. Otherwise it opens the front
     * camera with the legacy Camera API, runs a preview and takes one JPEG. The callback saves it
     * to the intruder directory and logs it with the given details.
     */
    private void captureIntruder(String details) {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }

        android.hardware.Camera camera = null;
        try {
            camera = android.hardware.Camera.open(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
            // The legacy API needs a preview surface before takePicture. This SurfaceView is never
            // added to a layout, and serves only as the holder.
            android.view.SurfaceView dummy = new android.view.SurfaceView(this);
            camera.setPreviewDisplay(dummy.getHolder());
            camera.startPreview();
            
            camera.takePicture(null, null, (data, cam) -> {
                try {
                    // The file name carries the capture time in milliseconds, so repeated captures
                    // do not overwrite each other.
                    File file = new File(intruderManager.getIntruderDir(), "intruder_" + System.currentTimeMillis() + ".jpg");
                    java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
                    fos.write(data);
                    fos.close();
                    intruderManager.addLog(file.getAbsolutePath(), details);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The camera is released once the callback finishes, whether the write
                    // succeeded or not.
                    cam.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Failed before the picture: the camera would stay held.
            if (camera != null) camera.release();
        }
    }

    private void performNuclearWipe() {
        // commit, not apply: the process ends below, before an asynchronous write would land.
        sharedPreferences.edit().clear().commit();
        // Clears this file and the two other prefs files named here, then deletes the stored media
        // through MediaManager.
        getSharedPreferences("secure_vault_prefs", MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences("fake_vault_prefs", MODE_PRIVATE).edit().clear().commit();
        MediaManager.deleteAllMedia(this);
        
        Toast.makeText(this, "SECURITY TRIGGERED: Vault Wiped", Toast.LENGTH_LONG).show();
        // finishAffinity closes every activity in this task, then System.exit ends the process so
        // nothing keeps running with stale in-memory state.
        finishAffinity();
        System.exit(0);
    }

    /**
     * USE_FAKE_VAULT is always sent. The import extras are added only when at least one flag is
     * true, so a plain vault open carries no TRIGGER_IMPORT key.
     */
    private void openVault(boolean triggerImport, boolean isVideo, boolean isDocument, boolean isNote, boolean isContact, boolean isCard, boolean isFinance, boolean useFake) {
        Intent intent = new Intent(this, VaultActivity.class);
        intent.putExtra("USE_FAKE_VAULT", useFake);
        if (triggerImport || isVideo || isDocument || isNote || isContact || isCard || isFinance) {
            intent.putExtra("TRIGGER_IMPORT", true);
            intent.putExtra("IS_VIDEO", isVideo);
            intent.putExtra("IS_DOCUMENT", isDocument);
            intent.putExtra("IS_NOTE", isNote);
            intent.putExtra("IS_CONTACT", isContact);
            intent.putExtra("IS_CARD", isCard);
            intent.putExtra("IS_FINANCE", isFinance);
        }
        vaultLauncher.launch(intent);
    }

    /**
     * An empty input sets an error on the field and skips analysis, so the result card keeps
     * whatever it showed before.
     */
    private void analyzePassword() {
        String password = etPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.enter_password));
            return;
        }
        AnalysisResult result = analyzer.analyze(password);
        displayResult(result);
    }

    /**
     * Reveals the result card and fills it from one AnalysisResult. The breach warning is shown
     * only for common passwords, and empty issue or suggestion lists show "None".
     */
    private void displayResult(AnalysisResult result) {
        cardResult.setVisibility(View.VISIBLE);
        tvStrength.setText(getString(R.string.strength_label) + result.getStrengthLevel());
        tvScore.setText(getString(R.string.score_label) + result.getScore() + "/100");
        tvCrackTime.setText(getString(R.string.crack_time_label) + result.getCrackTime());
        progressStrength.setProgress(result.getScore());
        updateStrengthColor(result.getScore(), result.getStrengthLevel());
        tvBreachWarning.setVisibility(result.isCommon() ? View.VISIBLE : View.GONE);
        tvIssues.setText(formatList(result.getIssues()));
        tvSuggestions.setText(formatList(result.getSuggestions()));
    }

    private void updateStrengthColor(int score, String level) {
        int colorRes;
        // The Compromised level takes priority over the score. Otherwise the bands are below 40
        // weak, below 70 medium, below 90 strong and 90 or more very strong. Example: a score of
        // 85 is strong.
        if (level.equals("Compromised")) colorRes = R.color.strength_weak;
        else if (score < 40) colorRes = R.color.strength_weak;
        else if (score < 70) colorRes = R.color.strength_medium;
        else if (score < 90) colorRes = R.color.strength_strong;
        else colorRes = R.color.strength_very_strong;
        
        int color = ContextCompat.getColor(this, colorRes);
        tvStrength.setTextColor(color);
        progressStrength.setProgressTintList(ColorStateList.valueOf(color));
    }

    private String formatList(List<String> items) {
        if (items.isEmpty()) return "None";
        StringBuilder sb = new StringBuilder();
        // Each entry becomes a bulleted line, and the trim removes the newline after the last one.
        for (String item : items) sb.append("• ").append(item).append("\n");
        return sb.toString().trim();
    }

    /**
     * The length comes from the seek bar, which its listener keeps at 8 or more. At least one
     * character class must be ticked, or only a toast appears.
     */
    private void generatePassword() {
        int length = seekBarLength.getProgress();
        boolean useUpper = cbUppercase.isChecked();
        boolean useLower = cbLowercase.isChecked();
        boolean useDigits = cbNumbers.isChecked();
        boolean useSymbols = cbSymbols.isChecked();

        if (!useUpper && !useLower && !useDigits && !useSymbols) {
            Toast.makeText(this, "Select at least one option", Toast.LENGTH_SHORT).show();
            return;
        }

        String password = generator.generate(length, useUpper, useLower, useDigits, useSymbols);
        layoutGenerated.setVisibility(View.VISIBLE);
        etGeneratedPassword.setText(password);
    }
}
