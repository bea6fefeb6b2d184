/*
 * Creates and restores password-encrypted vault backups, either as a plain file or embedded in an
 * image the user picks. The screen stays hidden until BiometricHelper reports success; only then
 * does initializeBackup wire the buttons. Each flow is a chain of picker results and dialogs.
 * Plain create goes from the password dialog to a create-document picker and then writeBackup.
 * Stealth create first picks a cover image. Restore opens a document, asks for the password and a
 * merge or overwrite choice, then reaches processDecryptedData. isStealthMode, currentPassword and
 * disguiseImageUri carry state between these asynchronous steps. A SINGLE_ITEM_JSON extra limits
 * the screen to exporting that one item.
 */
package com.zalmefen.passguardpro;

import android.content.Intent;
import android.net.Uri;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.BackupCrypto;
import com.zalmefen.passguardpro.utils.BiometricHelper;
import com.zalmefen.passguardpro.utils.StegoManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BackupActivity extends AppCompatActivity {

    private MaterialButton btnCreateBackup, btnRestoreBackup, btnCreateStealth, btnRestoreStealth;
    private VaultManager vaultManager;
    private Gson gson;
    private ActivityResultLauncher<Intent> createDocumentLauncher;
    private ActivityResultLauncher<Intent> openDocumentLauncher;

    // Stealth Backup
    private ActivityResultLauncher<Intent> pickDisguiseImageLauncher;
    private ActivityResultLauncher<Intent> openStealthImageLauncher;
    /**
     * Set by the image picker result; createDocumentLauncher takes the stealth path only while
     * this is non-null, and writeStealthBackup resets it.
     */
    private Uri disguiseImageUri = null;
    
    /**
     * Carries the password typed in the dialog across to the create-document result; both writers
     * reset it in their finally blocks.
     */
    private String currentPassword = null;
    /**
     * Set by each button before its flow starts, and read later by the create-document callback
     * and by confirmAndReadBackup to choose between the image and plain-file paths.
     */
    private boolean isStealthMode = false;
    /**
     * A non-null value means the screen exports only this item instead of the whole vault.
     */
    private VaultItem singleItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_backup);

        View root = findViewById(R.id.root_backup);
        if (root != null) {
            // The content is kept invisible until biometric authentication succeeds, so nothing is
            // shown before the user is verified.
            root.setVisibility(View.INVISIBLE);
        }

        // AndroidX requires registerForActivityResult to be called before the activity is started,
        // so the launchers are registered here rather than in the post-authentication callback.
        setupLaunchers(); // Initialize launchers early

        // Posting to the main looper runs authentication after onCreate returns.
        new Handler(Looper.getMainLooper()).post(() -> {
            BiometricHelper.authenticate(this, new BiometricHelper.BiometricCallback() {
                @Override
                public void onSuccess() {
                    if (root != null) root.setVisibility(View.VISIBLE);
                    initializeBackup();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(BackupActivity.this, "Authentication Required", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        });
    }

    private void initializeBackup() {
        View appBar = findViewById(R.id.app_bar_backup);
        View root = findViewById(R.id.root_backup);
        if (root != null) {
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                if (appBar != null) {
                    appBar.setPadding(0, systemBars.top, 0, 0);
                }
                v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
                return insets;
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar_backup);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation arrow finishes the activity directly rather than going through
        // onSupportNavigateUp.
        toolbar.setNavigationOnClickListener(v -> finish());

        vaultManager = new VaultManager(this);
        gson = new Gson();

        btnCreateBackup = findViewById(R.id.btn_create_backup);
        btnRestoreBackup = findViewById(R.id.btn_restore_backup);
        btnCreateStealth = findViewById(R.id.btn_create_stealth_backup);
        btnRestoreStealth = findViewById(R.id.btn_restore_stealth);

        // Single-item mode hides both restore buttons and relabels the create buttons, so only
        // export flows are reachable.
        if (getIntent().hasExtra("SINGLE_ITEM_JSON")) {
            String json = getIntent().getStringExtra("SINGLE_ITEM_JSON");
            singleItem = gson.fromJson(json, VaultItem.class);
            btnRestoreBackup.setVisibility(View.GONE);
            btnRestoreStealth.setVisibility(View.GONE);
            btnCreateBackup.setText("Backup Item to File");
            btnCreateStealth.setText("Backup Item to Image");
            if (getSupportActionBar() != null) getSupportActionBar().setTitle("Single Item Backup");
        }

        // Each button sets isStealthMode first, because the later picker callbacks and restore
        // dialog read it to choose their path.
        btnCreateBackup.setOnClickListener(v -> { isStealthMode = false; showPasswordDialog(true, null); });
        btnRestoreBackup.setOnClickListener(v -> { isStealthMode = false; restoreBackup(); });
        btnCreateStealth.setOnClickListener(v -> { isStealthMode = true; pickDisguiseImage(); });
        btnRestoreStealth.setOnClickListener(v -> { isStealthMode = true; restoreStealthBackup(); });
    }

    private void setupLaunchers() {
        createDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker, or one with no returned URI, ends the flow without
                    // writing anything.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null && currentPassword != null) {
                            // If no cover image URI is held, the write falls back to a plain
                            // encrypted file even in stealth mode.
                            if (isStealthMode && disguiseImageUri != null) {
                                writeStealthBackup(uri, currentPassword, disguiseImageUri);
                            } else {
                                writeBackup(uri, currentPassword);
                            }
                        }
                    }
                });

        openDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null) {
                            // Restoring passes the chosen URI into the password dialog with
                            // isCreating false, which routes on to confirmAndReadBackup.
                            showPasswordDialog(false, uri);
                        }
                    }
                });
        
        pickDisguiseImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                     // After a cover image is picked, the flow continues to the same password
                     // dialog as a plain backup; isStealthMode is already true, so the later save
                     // takes the image path.
                     if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                         disguiseImageUri = result.getData().getData();
                         if (disguiseImageUri != null) {
                             showPasswordDialog(true, null); // Proceed to password
                         }
                     }
                });

        openStealthImageLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        // Shares the restore password dialog with plain files; whether the URI is
                        // read as an image is decided later from isStealthMode.
                        if (uri != null) showPasswordDialog(false, uri);
                    }
                });
    }

    private void pickDisguiseImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        pickDisguiseImageLauncher.launch(intent);
    }

    private void restoreStealthBackup() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        openStealthImageLauncher.launch(intent);
    }

    /**
     * isCreating selects the title, the button label and the action: creating stores the password
     * and opens the save picker, while restoring sends the URI and password on. The uri argument
     * is used only when restoring.
     */
    private void showPasswordDialog(boolean isCreating, Uri uri) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPassword = view.findViewById(R.id.et_backup_password);

        if (!isCreating) {
            tvTitle.setText("Enter Backup Password");
        }

        new AlertDialog.Builder(this)
                .setView(view)
                .setPositiveButton(isCreating ? "Set Password" : "Decrypt", (dialog, which) -> {
                    String password = etPassword.getText().toString();
                    // An empty password shows a toast and the dialog closes, so the user must
                    // start the flow again.
                    if (password.isEmpty()) {
                        Toast.makeText(this, "Password cannot be empty", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isCreating) {
                        currentPassword = password;
                        startCreateDocumentIntent();
                    } else {
                        confirmAndReadBackup(uri, password);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The MIME type and suggested file name follow the mode: a JPEG name for image backups and an
     * .enc binary for plain ones.
     */
    private void startCreateDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (isStealthMode) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TITLE, "secure_photo_backup.jpg");
        } else {
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, "passguard_backup.enc");
        }
        createDocumentLauncher.launch(intent);
    }

    /**
     * Serialises the item list to JSON with Gson, encrypts that string with BackupCrypto under the
     * password, and writes the resulting string's bytes. In single-item mode the list holds just
     * that one item.
     */
    private void writeBackup(Uri uri, String password) {
        try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {

            List<VaultItem> items;
            if (singleItem != null) {
                items = new ArrayList<>();
                items.add(singleItem);
            } else {
                items = vaultManager.getItems();
            }

            String json = gson.toJson(items);
            String encryptedData = BackupCrypto.encrypt(json, password);
            outputStream.write(encryptedData.getBytes());
            Toast.makeText(this, "Encrypted backup created successfully", Toast.LENGTH_SHORT).show();
            // A whole-vault backup is what the dashboard's "last backup" counts (ms, app_prefs).
            if (singleItem == null) getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putLong("last_backup_time", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to create backup: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on both success and failure, so the password is never held after a write
            // attempt.
            currentPassword = null; // Clear the stored password
        }
    }

    /**
     * Builds the same encrypted string as writeBackup, but hands it to StegoManager.embedData with
     * the cover image so the output stream receives an image instead of raw ciphertext.
     */
    private void writeStealthBackup(Uri targetUri, String password, Uri disguiseUri) {
        try (OutputStream outputStream = getContentResolver().openOutputStream(targetUri)) {
            List<VaultItem> items;
            if (singleItem != null) {
                items = new ArrayList<>();
                items.add(singleItem);
            } else {
                items = vaultManager.getItems();
            }

            String json = gson.toJson(items);
            String encryptedData = BackupCrypto.encrypt(json, password);

            StegoManager.embedData(this, disguiseUri, encryptedData, outputStream);
            Toast.makeText(this, "Stealth Image Backup created!", Toast.LENGTH_LONG).show();
            // Only a whole-vault backup updates last_backup_time; single-item exports leave it
            // unchanged.
            if (singleItem == null) getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putLong("last_backup_time", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to create stealth backup", Toast.LENGTH_SHORT).show();
        } finally {
            // Both values are reset here, so the next stealth backup must pick a new cover image.
            currentPassword = null;
            disguiseImageUri = null;
        }
    }

    private void restoreBackup() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type is offered, since a plain backup can be saved under any name.
        intent.setType("*/*");
        openDocumentLauncher.launch(intent);
    }

    private void confirmAndReadBackup(Uri uri, String password) {
        String[] options = {"Merge with current data", "Overwrite all current data"};
        new AlertDialog.Builder(this)
                .setTitle("Restore Options")
                .setItems(options, (dialog, which) -> {
                    // Item index 1 is "Overwrite all current data"; index 0 means merge.
                    boolean shouldOverwrite = which == 1;
                    // isStealthMode still holds the value set by the restore button that started
                    // this flow, so it selects the matching reader.
                    if (isStealthMode) {
                        readStealthBackup(uri, password, shouldOverwrite);
                    } else {
                        readBackup(uri, password, shouldOverwrite);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void readStealthBackup(Uri uri, String password, boolean shouldOverwrite) {
        try {
            String encryptedData = StegoManager.extractData(this, uri);
            // A null result from extractData means no embedded data was found, so the flow stops
            // before any decryption.
            if (encryptedData == null) {
                Toast.makeText(this, "No stealth data found in this image", Toast.LENGTH_LONG).show();
                return;
            }
            processDecryptedData(encryptedData, password, shouldOverwrite);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Restore failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the file line by line and joins the lines without separators, so line breaks in the
     * stored text are dropped before decryption.
     */
    private void readBackup(Uri uri, String password, boolean shouldOverwrite) {
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            processDecryptedData(sb.toString(), password, shouldOverwrite);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to restore backup", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decryption and parsing both finish before anything is deleted, so a wrong password or
     * corrupt data leaves the vault untouched. Any exception in this method is reported as
     * "Incorrect password or invalid backup". In overwrite mode every current item is deleted by
     * id before the backup items are saved.
     */
    private void processDecryptedData(String data, String password, boolean shouldOverwrite) {
        try {
            String decryptedJson = BackupCrypto.decrypt(data, password);
            Type type = new TypeToken<List<VaultItem>>() {
            }.getType();
            List<VaultItem> items = gson.fromJson(decryptedJson, type);

            if (items == null) {
                Toast.makeText(this, "Invalid backup data", Toast.LENGTH_SHORT).show();
                return;
            }

            if (shouldOverwrite) {
                List<VaultItem> currentItems = vaultManager.getItems();
                for (VaultItem item : currentItems) {
                    vaultManager.deleteItem(item.getId());
                }
            }

            // count rises once per item passed to saveItem; for example, a backup of 3 items
            // reports "Restored 3 items successfully", whether merged or overwritten.
            int count = 0;
            for (VaultItem item : items) {
                vaultManager.saveItem(item);
                count++;
            }
            Toast.makeText(this, "Restored " + count + " items successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Incorrect password or invalid backup", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow falls back to normal back handling and reports the event as consumed.
        onBackPressed();
        return true;
    }
}
