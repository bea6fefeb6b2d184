/*
 * Runs one list screen over the vault store, narrowed by launch extras to a single kind of item:
 * passwords by default, or photos, videos, documents, notes, contacts, cards or finance entries.
 * It offers the add, import, view, export, share, backup, history and delete actions for that
 * kind. onCreate reads the mode flags, builds the views and the adapter, registers the result
 * launchers and loads items; onResume reloads, and onStop clears the clipboard and re-masks
 * passwords. The inner adapter binds rows per mode and sends taps and menu choices back to
 * activity methods, which mostly write through vaultManager and then call loadItems. Slow
 * decrypting, copying and zipping run on plain threads that post results back with runOnUiThread.
 */
package com.zalmefen.passguardpro;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.services.ShadowCardService;
import com.zalmefen.passguardpro.utils.BackupCrypto;
import com.zalmefen.passguardpro.utils.ClipboardUtil;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.QRUtils;
import com.zalmefen.passguardpro.utils.SecureShareManager;
import com.zalmefen.passguardpro.utils.ShredderManager;
import com.zalmefen.passguardpro.utils.StegoManager;
import com.zalmefen.passguardpro.utils.VaultManager;
import com.zalmefen.passguardpro.utils.ZipManager;

import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.time.TimeProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The extras read in onCreate form the launch contract. Without TRIGGER_IMPORT the screen lists
 * passwords. With it, IS_VIDEO, IS_DOCUMENT, IS_NOTE, IS_CONTACT, IS_CARD or IS_FINANCE picks the
 * kind, and none of them means photos. USE_FAKE_VAULT switches the store the screen reads and
 * writes.
 */
public class VaultActivity extends AppCompatActivity {

    /**
     * rvVault and tvEmpty swap visibility in loadItems: when the filtered list is empty the
     * placeholder text shows and the list is gone, otherwise the reverse.
     */
    private RecyclerView rvVault;
    private TextView tvEmpty;
    /**
     * Opens the add options for the current mode; enterSelectionMode hides it and
     * exitSelectionMode shows it again.
     */
    private FloatingActionButton fabAdd;
    private MaterialToolbar toolbar;
    /**
     * Holds the list as currently shown. Selection, bulk export, share and zip look items up in
     * adapter.items by id instead of asking vaultManager again, so they only see the current
     * mode's filtered items.
     */
    private VaultAdapter adapter;
    /**
     * Built in onCreate and switched to the fake vault there when the intent asks for it; every
     * save, delete, snapshot lookup and list load on this screen goes through it.
     */
    private VaultManager vaultManager;
    /**
     * Each launcher is registered in setupPickers during onCreate. registerForActivityResult must
     * be called before the activity is started, so these cannot be created lazily inside click
     * handlers.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;
    private ActivityResultLauncher<Intent> videoPickerLauncher;
    /**
     * The system photo picker launchers for gallery import, each allowing up to 50 items per pick;
     * the result handlers import every returned URI as photos or videos.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> multiPhotoPickerLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> multiVideoPickerLauncher;
    private ActivityResultLauncher<String[]> documentPickerLauncher;
    private ActivityResultLauncher<String[]> pgpPickerLauncher;
    private ActivityResultLauncher<Intent> createSingleBackupLauncher;
    private ActivityResultLauncher<Intent> pickSingleStealthImageLauncher;
    private ActivityResultLauncher<String> qrImagePickerLauncher;
    private ActivityResultLauncher<ScanOptions> qrScannerLauncher;
    private ActivityResultLauncher<IntentSenderRequest> shredLauncher;
    /**
     * Serializes items for the transfer screen, the note editor, QR codes and backup payloads, and
     * parses the JSON that a transfer PIN decrypts.
     */
    private Gson gson;
    /**
     * State carried across the single-item backup flow. startSingleItemBackup sets the item and
     * the stealth flag, the password dialog sets the password, and the stealth image picker sets
     * the disguise URI. The create-document callback then reads them all, and
     * clearSingleBackupState resets the password, item and disguise after each write.
     */
    private String singleBackupPassword = null;
    private VaultItem itemToBackup = null;
    private boolean isSingleStealthMode = false;
    private Uri singleDisguiseUri = null;
    /**
     * Mode flags, written only in onCreate. isPhotoMode is derived there and is true only when
     * none of the other six are set. All stay false when TRIGGER_IMPORT is absent, which loadItems
     * reads as the password list.
     */
    private boolean isPhotoMode = false;
    private boolean isVideoMode = false;
    private boolean isDocumentMode = false;
    private boolean isNoteMode =
            false;
    private boolean isContactMode = false;
    private boolean isCardMode = false;
    private boolean isFinanceMode = false;
    /**
     * Ids picked in selection mode. exitSelectionMode clears it, and so does every loadItems, so
     * any reload drops the current selection.
     */
    private Set<String> selectedItemIds = new HashSet<>();
    // Ids of password rows revealed by a tap, so rebinds keep them shown until the screen is left.
    private Set<String> revealedIds = new HashSet<>();
    /**
     * When true, row clicks toggle selection instead of opening the item, onCreateOptionsMenu
     * inflates the selection menu, and bind shows the row checkboxes.
     */
    private boolean isSelectionMode = false;
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread and may call
     * notifyDataSetChanged directly.
     */
    private Handler totpHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null while the one-second tick is scheduled. startTotpUpdates uses it as a guard against
     * posting a second loop, and stopTotpUpdates sets it back to null so a later start can post
     * again.
     */
    private Runnable totpRunnable;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE: block screenshots and recents previews
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        EdgeToEdge.enable(this);
        this.setContentView(R.layout.activity_vault);

        // The listener runs on each insets pass. The status bar height becomes the app bar's top
        // padding only, while the side and bottom bar sizes pad the root. The toolbar therefore
        // sits below the status bar and the list stays clear of the navigation bar.
        View appBar = findViewById(R.id.app_bar_vault);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_vault), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (appBar != null) {
                appBar.setPadding(0, systemBars.top, 0, 0);
            }
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        // The mode flags must be set before initViews and setupRecyclerView, which pick the title,
        // layout manager and row layout from them. Without TRIGGER_IMPORT every flag stays false,
        // which loadItems treats as the password list (type 0).
        if (this.getIntent()
                .hasExtra("TRIGGER_IMPORT")) {
            this.isVideoMode = this.getIntent()
                    .getBooleanExtra("IS_VIDEO", false);
            this.isDocumentMode = this.getIntent()
                    .getBooleanExtra("IS_DOCUMENT", false);
            this.isNoteMode =
                    this.getIntent()
                            .getBooleanExtra("IS_NOTE", false);
            this.isContactMode = this.getIntent()
                    .getBooleanExtra("IS_CONTACT", false);
            this.isCardMode = this.getIntent()
                    .getBooleanExtra("IS_CARD", false);
            this.isFinanceMode = this.getIntent()
                    .getBooleanExtra("IS_FINANCE", false);
            // Photo mode is the fallback. An intent with TRIGGER_IMPORT and no IS_* flag, or with
            // all of them false, opens the photo grid. IS_NOTE=true leaves isPhotoMode false.
            this.isPhotoMode = !this.isVideoMode && !this.isDocumentMode && !this.isNoteMode && !this.isContactMode && !this.isCardMode && !this.isFinanceMode;
        }

        this.vaultManager = new VaultManager(this);
        // The store is switched before the first loadItems, so the first list and every save from
        // this screen use the chosen vault. Without the extra, the manager keeps whatever it
        // picked when it was constructed.
        if (this.getIntent()
                .hasExtra("USE_FAKE_VAULT")) {
            boolean useFake = this.getIntent()
                    .getBooleanExtra("USE_FAKE_VAULT", false);
            this.vaultManager.useFakeVault(useFake);
        }

        this.gson = new Gson();
        // Order matters: initViews reads the flags, setupRecyclerView creates the adapter that
        // loadItems fills, and setupPickers registers the launchers while the activity is still
        // being created. onResume follows right after and loads the list a second time.
        this.initViews();
        this.setupRecyclerView();
        this.setupPickers();
        this.loadItems();
        // In photo and video modes startTotpUpdates returns at once, so those grids are not
        // rebound every second.
        this.startTotpUpdates();
    }

    protected void onStop() {
        super.onStop();
        // Runs whenever another activity covers this one, such as the note editor or the camera
        // screen, as well as when the app leaves view. A clipboard value this app copied is
        // removed, the refresh tick stops, and revealed passwords show masked on the next bind.
        ClipboardUtil.clearIfOurs(this);
        this.stopTotpUpdates();
        this.revealedIds.clear();
    }

    protected void onResume() {
        super.onResume();
        // Reloads what another screen (note editor, camera) saved while this one was hidden.
        this.loadItems();
        // After onCreate's start this call is ignored, because totpRunnable is still set. After
        // onStop has set it to null, this posts a fresh tick.
        this.startTotpUpdates();
    }

    private void initViews() {
        this.rvVault = this.findViewById(R.id.rvVault);
        this.tvEmpty = this.findViewById(R.id.tvEmpty);
        this.fabAdd = this.findViewById(R.id.fabAdd);
        this.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        // The navigation click finishes the screen. enterSelectionMode replaces this listener with
        // one that only leaves selection, and exitSelectionMode restores this behaviour.
        this.toolbar.setNavigationOnClickListener((v) -> {
            this.finish();
        });
        this.fabAdd.setOnClickListener((v) -> {
            this.showAddOptionsDialog();
        });
        // The same title chain appears in exitSelectionMode, which restores the title after the
        // selection count replaced it. A new mode needs its title in both places.
        if (this.isPhotoMode) {
            this.toolbar.setTitle("Secure Photos");
        } else if (this.isVideoMode) {
            this.toolbar.setTitle("Secure Videos");
        } else if (this.isDocumentMode) {
            this.toolbar.setTitle("Secure Documents");
        } else if (this.isNoteMode) {
            this.toolbar.setTitle("Secure Notes");
        } else if (this.isContactMode) {
            this.toolbar.setTitle("Shadow Contacts");
        } else if (this.isCardMode) {
            this.toolbar.setTitle("Shadow Wallet (NFC)");
        } else if (this.isFinanceMode) {
            this.toolbar.setTitle("Shadow Finance");
        } else {
            this.toolbar.setTitle(R.string.vault_title);
        }

    }

    private void setupRecyclerView() {
        // Photos and videos use a four-column grid and every other mode a vertical list. The
        // adapter's third argument tells onCreateViewHolder to inflate the grid cell layout for
        // those same two modes.
        if (!this.isPhotoMode && !this.isVideoMode) {
            this.rvVault.setLayoutManager(new LinearLayoutManager(this));
        } else {
            this.rvVault.setLayoutManager(new GridLayoutManager(this, 4));
        }

        // The adapter starts with an empty list; loadItems replaces it with the filtered items
        // right after.
        this.adapter = new VaultAdapter(new ArrayList<>(), this, this.isPhotoMode || this.isVideoMode);
        this.rvVault.setAdapter(this.adapter);
    }

    private void setupPickers() {
        // Serves Import from Storage in non-video modes and Import Encrypted (.pgp) in every mode.
        // URIs are gathered from ClipData when several were picked, else from getData. Three
        // picked files give three URIs and are imported as photos, while one file named backup.enc
        // goes to the password prompt instead.
        this.imagePickerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                List<Uri> uris = new ArrayList<>();
                // Pickers put a multi-selection in ClipData and may leave getData null, so
                // ClipData is read first. A single pick without ClipData falls back to getData.
                if (result.getData()
                        .getClipData() != null) {
                    int clipCount = result.getData()
                            .getClipData()
                            .getItemCount();

                    for (int i = 0; i < clipCount; ++i) {
                        uris.add(result.getData()
                                .getClipData()
                                .getItemAt(i)
                                .getUri());
                    }
                } else if (result.getData()
                        .getData() != null) {
                    uris.add(result.getData()
                            .getData());
                }

                // A canceled pick or an empty result changes nothing. Only a lone file is checked
                // for .pgp or .enc; among several, an encrypted file is imported as plain media.
                if (!uris.isEmpty()) {
                    if (uris.size() == 1 && this.isPgpFile(uris.get(0))) {
                        this.promptForImportPassword(uris.get(0));
                    } else {
                        this.importMultipleMedia(uris, false);
                    }
                }
            }

        });
        // Video counterpart of the launcher above, with the same URI gathering and .pgp/.enc
        // check, but media are imported with isVideo true. Only Import from Storage in video mode
        // launches it.
        this.videoPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                List<Uri> uris = new ArrayList<>();
                if (result.getData()
                        .getClipData() != null) {
                    int clipCount = result.getData()
                            .getClipData()
                            .getItemCount();

                    for (int i = 0; i < clipCount; ++i) {
                        uris.add(result.getData()
                                .getClipData()
                                .getItemAt(i)
                                .getUri());
                    }
                } else if (result.getData()
                        .getData() != null) {
                    uris.add(result.getData()
                            .getData());
                }

                if (!uris.isEmpty()) {
                    if (uris.size() == 1 && this.isPgpFile(uris.get(0))) {
                        this.promptForImportPassword(uris.get(0));
                    } else {
                        this.importMultipleMedia(uris, true);
                    }
                }
            }

        });
        // A null or empty list means the user chose nothing. One URI goes on to the title dialog
        // through importMultipleMedia, and several are imported in one batch as photos.
        this.multiPhotoPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(50), (uris) -> {
            if (uris != null && !uris.isEmpty()) {
                this.importMultipleMedia(uris, false);
            }

        });
        // Same handling as the photo picker, but the imported items are marked as videos.
        this.multiVideoPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(50), (uris) -> {
            if (uris != null && !uris.isEmpty()) {
                this.importMultipleMedia(uris, true);
            }

        });
        this.documentPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(), (uri) -> {
            if (uri != null) {
                try {
                    // Read and write access. Providers that do not offer persistable
                    // grants throw SecurityException, and the import still proceeds on the current
                    // grant.
                    this.getContentResolver()
                            .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // The import itself runs on a worker thread inside importDocumentWithProgress. The
                // source URI is kept for the default title, the extension and the shredder prompt.
                this.importDocumentWithProgress(uri);
            }

        });
        // Decodes a QR code from a picked image. A null result means no readable code and gets a
        // toast, while a decoded string goes to the PIN prompt as ciphertext.
        this.qrImagePickerLauncher = this.registerForActivityResult(new ActivityResultContracts.GetContent(), (uri) -> {
            if (uri != null) {
                String contents = QRUtils.decodeQRFromUri(this, uri);
                if (contents != null) {
                    this.promptForTransferPin(contents);
                } else {
                    Toast.makeText(this, "No valid QR code found", Toast.LENGTH_SHORT)
                            .show();
                }
            }

        });
        // The scanner returns null contents when the user backs out, so nothing is shown in that
        // case.
        this.qrScannerLauncher = this.registerForActivityResult(new ScanContract(), (result) -> {
            if (result.getContents() != null) {
                this.promptForTransferPin(result.getContents());
            }

        });
        // Receives the system delete-confirmation result started from the import title dialog.
        // Only RESULT_OK shows a toast; a refusal is silent.
        this.shredLauncher = this.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), (result) -> {
            if (result.getResultCode() == RESULT_OK) {
                Toast.makeText(this, "Original file SHREDDED.", Toast.LENGTH_SHORT)
                        .show();
            }

        });
        // Last step of a single-item backup. The user has created the target document, and the
        // password and item were stored in fields by earlier dialogs. If any of the three is
        // missing, nothing is written; the stealth branch also needs a disguise image chosen
        // earlier.
        this.createSingleBackupLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Uri uri = result.getData()
                        .getData();
                if (uri != null && this.singleBackupPassword != null && this.itemToBackup != null) {
                    if (this.isSingleStealthMode && this.singleDisguiseUri != null) {
                        this.writeSingleStealthBackup(uri, this.singleBackupPassword, this.singleDisguiseUri, this.itemToBackup);
                    } else {
                        this.writeSingleBackup(uri, this.singleBackupPassword, this.itemToBackup);
                    }
                }
            }

        });
        // First step of a stealth backup. The chosen gallery image becomes the disguise, then the
        // password dialog runs with stealth true, which leads to the save dialog with a .jpg name.
        this.pickSingleStealthImageLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                this.singleDisguiseUri = result.getData()
                        .getData();
                if (this.singleDisguiseUri != null) {
                    this.promptForSingleBackupPassword(true);
                }
            }

        });
        this.pgpPickerLauncher = this.registerForActivityResult(new ActivityResultContracts.OpenDocument(), (uri) -> {
            if (uri != null) {
                this.promptForImportPassword(uri);
            }

        });
    }

    /**
     * Hides the add button and turns the navigation icon into a close control whose click leaves
     * selection rather than the screen. invalidateOptionsMenu makes onCreateOptionsMenu inflate
     * the selection menu. Row checkboxes appear on the next rebind, which toggleSelection
     * triggers.
     */
    private void enterSelectionMode() {
        this.isSelectionMode = true;
        this.fabAdd.hide();
        this.toolbar.setNavigationIcon(android.R.drawable.ic_menu_close_clear_cancel);
        this.toolbar.setNavigationOnClickListener((v) -> {
            this.exitSelectionMode();
        });
        this.invalidateOptionsMenu();
    }

    /**
     * Undoes enterSelectionMode and clears the ids. notifyDataSetChanged rebinds the rows so their
     * checkboxes hide. loadItems also calls this whenever it runs while selection mode is on.
     */
    private void exitSelectionMode() {
        this.isSelectionMode = false;
        this.selectedItemIds.clear();
        this.fabAdd.show();
        this.toolbar.setNavigationIcon(null);
        this.toolbar.setNavigationOnClickListener((v) -> {
            this.finish();
        });
        if (this.isPhotoMode) {
            this.toolbar.setTitle("Secure Photos");
        } else if (this.isVideoMode) {
            this.toolbar.setTitle("Secure Videos");
        } else if (this.isDocumentMode) {
            this.toolbar.setTitle("Secure Documents");
        } else if (this.isNoteMode) {
            this.toolbar.setTitle("Secure Notes");
        } else if (this.isContactMode) {
            this.toolbar.setTitle("Shadow Contacts");
        } else if (this.isCardMode) {
            this.toolbar.setTitle("Shadow Wallet (NFC)");
        } else if (this.isFinanceMode) {
            this.toolbar.setTitle("Shadow Finance");
        } else {
            this.toolbar.setTitle(R.string.vault_title);
        }

        this.invalidateOptionsMenu();
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Adds the id if absent and removes it if present. An empty set ends selection mode, so
     * selecting one item and tapping it again returns to the normal toolbar. Otherwise the title
     * shows the count through the items_selected format string.
     */
    @SuppressLint("StringFormatInvalid")
    private void toggleSelection(String id) {
        if (this.selectedItemIds.contains(id)) {
            this.selectedItemIds.remove(id);
        } else {
            this.selectedItemIds.add(id);
        }

        if (this.selectedItemIds.isEmpty()) {
            this.exitSelectionMode();
        } else {
            String title = String.format(this.getString(R.string.items_selected), this.selectedItemIds.size());
            this.toolbar.setTitle(title);
            this.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Called again after each invalidateOptionsMenu, so the inflated menu follows isSelectionMode.
     */
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        if (this.isSelectionMode) {
            this.getMenuInflater()
                    .inflate(R.menu.menu_vault_selection, menu);
        } else {
            this.getMenuInflater()
                    .inflate(R.menu.menu_vault, menu);
        }

        return true;
    }

    /**
     * Ids from both menus are handled in one chain; any other id goes to the superclass.
     */
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            this.deleteSelectedItems();
            return true;
        } else if (itemId == R.id.action_export) {
            this.exportSelectedItems();
            return true;
        } else if (itemId == R.id.action_share) {
            this.shareSelectedItems();
            return true;
        } else if (itemId == R.id.action_zip) {
            this.promptForZipTitle();
            return true;
        } else if (itemId == R.id.action_select_all) {
            this.selectAllItems();
            return true;
        } else if (itemId == R.id.action_select) {
            this.enterSelectionMode();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds every id of the list as currently shown, which holds only the current mode's items,
     * then refreshes the title and checkboxes. Ids already selected stay, since the set ignores
     * duplicates.
     */
    @SuppressLint("StringFormatInvalid")
    private void selectAllItems() {

        for (VaultItem item : this.adapter.items) {
            this.selectedItemIds.add(item.getId());
        }

        String title = String.format(this.getString(R.string.items_selected), this.selectedItemIds.size());
        this.toolbar.setTitle(title);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * This asks for confirmation and then removes every selected id through vaultManager, with
     * the files of media items.
     */
    private void deleteSelectedItems() {
        new MaterialAlertDialogBuilder(this).setTitle("Delete Selected")
                .setMessage("Are you sure you want to delete " + this.selectedItemIds.size() + " items?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // As deleteItem does, media items also lose their encrypted file and thumbnail.
                    for (VaultItem item : this.adapter.items) {
                        // Only media rows (type 1) have files removed here; other kinds go only
                        // through vaultManager.deleteItem below. This loop and the next must
                        // finish before exitSelectionMode, which empties the id set.
                        if (this.selectedItemIds.contains(item.getId()) && item.getType() == 1) {
                            MediaManager.deleteFile(item.getMediaPath());
                            MediaManager.deleteFile(item.getThumbnailPath());
                        }
                    }

                    for (String id : this.selectedItemIds) {
                        this.vaultManager.deleteItem(id);
                    }

                    // exitSelectionMode clears the ids before loadItems rebuilds the list without
                    // the removed items.
                    this.exitSelectionMode();
                    this.loadItems();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * An empty selection does nothing. Otherwise a worker thread exports each selected item: its
     * plaintext copy from getItemRawFile goes to Downloads through saveFileToDownloadsSilent, the
     * cache copy is removed, and the UI thread reports how many were saved.
     */
    @SuppressLint("StringFormatInvalid")
    private void exportSelectedItems() {
        if (!this.selectedItemIds.isEmpty()) {
            AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Exporting " + this.selectedItemIds.size() + " items")
                    .setMessage("Decrypting and saving files...")
                    .setCancelable(false)
                    .create();
            progressDialog.show();
            (new Thread(() -> {
                int successCount = 0;

                for (String id : this.selectedItemIds) {
                    VaultItem item = null;

                    // Ids are matched against the shown list; an id with no row there is skipped
                    // without counting as a failure.
                    for (VaultItem v : this.adapter.items) {
                        if (v.getId()
                                .equals(id)) {
                            item = v;
                            break;
                        }
                    }

                    if (item != null) {
                        File rawFile = this.getItemRawFile(item);
                        if (rawFile != null) {
                            // Extension by type: media become mp4 or jpg, documents keep their
                            // stored extension or get bin, and everything else, such as notes or
                            // passwords, becomes txt. Every character outside letters, digits, dot
                            // and dash becomes an underscore. A document titled Tax Form 2 with
                            // extension pdf is saved as Tax_Form_2_<millis>.pdf.
                            String ext;
                            if (item.getType() == 1) {
                                ext = item.isVideo() ? "mp4" : "jpg";
                            } else if (item.getType() == 2) {
                                ext = item.getFileExtension() != null ? item.getFileExtension() : "bin";
                            } else {
                                ext = "txt";
                            }

                            String sanitizedTitle = item.getTitle()
                                    .replaceAll("[^a-zA-Z0-9.-]", "_");
                            String fileName = sanitizedTitle + "_" + System.currentTimeMillis() + "." + ext;
                            boolean success = this.saveFileToDownloadsSilent(rawFile, fileName);
                            if (success) {
                                successCount++;
                            }

                            // getItemRawFile writes its copy under the cache dir. This check
                            // removes only such a copy and leaves any file elsewhere alone.
                            if (rawFile.getAbsolutePath()
                                    .contains(this.getCacheDir()
                                            .getAbsolutePath())) {
                                rawFile.delete();
                            }
                        }
                    }
                }

                // The lambda below needs an effectively final value, so the count is copied.
                int finalSuccess = successCount;
                this.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Export Complete: " + finalSuccess + " items saved to Downloads.", Toast.LENGTH_LONG)
                            .show();
                    this.exitSelectionMode();
                });
            }))
                    .start();
        }
    }

    /**
     * Copies a file into the public Downloads folder and returns whether that worked, without any
     * toast, so batch export can count results. On Android 10 (Q) and later the copy goes through
     * a MediaStore Downloads row; earlier versions write straight into the public directory. Any
     * exception, including a failed open, returns false.
     */
    private boolean saveFileToDownloadsSilent(File file, String displayName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // The MIME type comes from the display name's extension; report.pdf gives
                // application/pdf. An extension MimeTypeMap does not know leaves the column unset.
                String ext = this.getFileExtension(displayName);
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(ext);
                if (mime != null) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                }

                Uri uri = this.getContentResolver()
                        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (InputStream in = new FileInputStream(file); OutputStream out = this.getContentResolver()
                            .openOutputStream(uri)) {
                        byte[] buffer = new byte[8192];

                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }

                        return true;
                    }
                }

                // A null insert means no row was created, which counts as a failure.
                return false;
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Below Q the folder is created if it is missing before the copy.
                if (!downloadsDir.exists()) {
                    downloadsDir.mkdirs();
                }

                File destFile = new File(downloadsDir, displayName);
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8192];

                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the QR bitmap to Downloads as a JPEG at quality 100 and opens a share sheet for it.
     * The name joins the sanitized title with the current time in milliseconds.
     */
    private void saveAndShareQR(Bitmap bitmap, String title) {
        try {
            String displayName = "QR_Transfer_" + title.replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + System.currentTimeMillis() + ".jpg";
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING=1 hides the row from other apps while the bytes are written; the
                // update below clears it so the finished file appears.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                ContentResolver resolver = this.getContentResolver();
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }

                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                }
            } else {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!path.exists()) {
                    path.mkdirs();
                }

                File file = new File(path, displayName);
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                // Below Q the file is shared through this app's FileProvider authority, the
                // package name plus .provider. Recent Android versions do not allow a plain file
                // URI to be handed to other apps.
                uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
            }

            // A null URI from a failed MediaStore insert ends silently, with neither the toast nor
            // the share sheet.
            if (uri != null) {
                Toast.makeText(this, R.string.qr_saved_to_downloads, Toast.LENGTH_SHORT)
                        .show();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivity(Intent.createChooser(shareIntent, this.getString(R.string.share_qr_code)));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to share QR: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * The chosen index maps to a handler: 0 encrypted share, 1 the peer transfer screen, 2 plain
     * share.
     */
    private void shareSelectedItems() {
        if (!this.selectedItemIds.isEmpty()) {
            String[] options = new String[]{"Secure Share (Encrypted .pgp)", "Ghost Tunnel (Offline P2P)", "Normal Share (Unencrypted)"};
            new MaterialAlertDialogBuilder(this).setTitle("Share " + this.selectedItemIds.size() + " Items")
                    .setItems(options, (dialog, which) -> {
                        if (which == 0) {
                            this.promptForBulkSecureSharePassword();
                        } else if (which == 1) {
                            this.startBulkGhostTunnel();
                        } else {
                            this.performBulkNormalShare();
                        }

                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Builds a plaintext cache copy for each selected item off the UI thread, then shares them all
     * at once. Items whose copy fails are dropped. If none succeeds, the user gets a failure toast
     * and selection mode stays on.
     */
    private void performBulkNormalShare() {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Preparing Share")
                .setMessage("Processing files...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            ArrayList<Uri> uris = new ArrayList<>();

            for (String id : this.selectedItemIds) {
                VaultItem item = null;

                for (VaultItem v : this.adapter.items) {
                    if (v.getId()
                            .equals(id)) {
                        item = v;
                        break;
                    }
                }

                if (item != null) {
                    File rawFile = this.getItemRawFile(item);
                    if (rawFile != null) {
                        uris.add(FileProvider.getUriForFile(this, this.getPackageName() + ".provider", rawFile));
                    }
                }
            }

            this.runOnUiThread(() -> {
                progressDialog.dismiss();
                if (!uris.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.setType("*/*");
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    // The URIs also go into ClipData, one item each, because the read-grant flag
                    // covers the URIs listed there.
                    ClipData clipData = ClipData.newRawUri(null, uris.get(0));

                    for (int i = 1; i < uris.size(); ++i) {
                        clipData.addItem(new ClipData.Item(uris.get(i)));
                    }

                    intent.setClipData(clipData);
                    // Lets the receiving app read the FileProvider URIs.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivity(Intent.createChooser(intent, "Share Files"));
                    this.exitSelectionMode();
                } else {
                    Toast.makeText(this, "Failed to prepare files", Toast.LENGTH_SHORT)
                            .show();
                }

            });
        }))
                .start();
    }

    /**
     * The share password needs at least 4 characters; abc shows a toast and nothing is shared. The
     * dialog closes in both cases, so a rejected password has to be entered again from the menu.
     */
    private void promptForBulkSecureSharePassword() {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPassword = view.findViewById(R.id.et_backup_password);
        tvTitle.setText("Set Secure Share Password");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Share Encrypted", (dialog, which) -> {
                    String pass = etPassword.getText()
                            .toString();
                    if (pass.length() < 4) {
                        Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        this.performBulkSecureShare(pass);
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Collects the selected items in the set's iteration order and passes them as one JSON array
     * under ITEMS_JSON; the single-item path uses ITEM_JSON with one object. Ids with no shown row
     * are skipped, and an empty result opens nothing and keeps the selection.
     */
    private void startBulkGhostTunnel() {
        List<VaultItem> selectedItems = new ArrayList<>();

        for (String id : this.selectedItemIds) {
            for (VaultItem v : this.adapter.items) {
                if (v.getId()
                        .equals(id)) {
                    selectedItems.add(v);
                    break;
                }
            }
        }

        if (!selectedItems.isEmpty()) {
            Intent intent = new Intent(this, GhostTunnelActivity.class);
            intent.putExtra("ITEMS_JSON", this.gson.toJson(selectedItems));
            this.startActivity(intent);
            this.exitSelectionMode();
        }

    }

    /**
     * rawPaths and titles are filled together, so index i of each list refers to the same item
     * when SecureShareManager receives them.
     */
    private void performBulkSecureShare(String password) {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Preparing Secure Share")
                .setMessage("Processing files...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            List<String> rawPaths = new ArrayList<>();
            List<String> titles = new ArrayList<>();

            for (String id : this.selectedItemIds) {
                VaultItem item = null;

                for (VaultItem v : this.adapter.items) {
                    if (v.getId()
                            .equals(id)) {
                        item = v;
                        break;
                    }
                }

                if (item != null) {
                    File rawFile = this.getItemRawFile(item);
                    if (rawFile != null) {
                        rawPaths.add(rawFile.getAbsolutePath());
                        titles.add(item.getTitle());
                    }
                }
            }

            this.runOnUiThread(() -> {
                progressDialog.dismiss();
                // Items whose plaintext copy failed are absent from both lists. Only when every
                // copy failed does the toast appear and selection stay on.
                if (!rawPaths.isEmpty()) {
                    SecureShareManager.encryptAndShareMultiple(this, rawPaths, password, titles);
                    this.exitSelectionMode();
                } else {
                    Toast.makeText(this, "Failed to prepare files", Toast.LENGTH_SHORT)
                            .show();
                }

            });
        }))
                .start();
    }

    /**
     * Judged by name only: true when the display name ends in .pgp or .enc in any case, so
     * Photo.PGP counts and an encrypted file with another name does not. getFileName falls back to
     * unknown_file rather than null, so the lowercase call always has a string.
     */
    private boolean isPgpFile(Uri uri) {
        if (uri == null) {
            return false;
        } else {
            String fileName = this.getFileName(uri)
                    .toLowerCase();
            return fileName.endsWith(".pgp") || fileName.endsWith(".enc");
        }
    }

    /**
     * Reuses the password dialog layout as a name prompt. An empty entry becomes Archive_ plus the
     * current time in milliseconds.
     */
    private void promptForZipTitle() {
        if (!this.selectedItemIds.isEmpty()) {
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.dialog_password, null);
            TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
            TextInputLayout til = view.findViewById(R.id.til_backup_password);
            TextInputEditText etTitle = view.findViewById(R.id.et_backup_password);
            tvTitle.setText("Archive Name");
            if (til != null) {
                til.setHint("ZIP Filename");
            }

            etTitle.setHint("e.g. Project_Bundle");
            // Plain text replaces the layout's password masking.
            etTitle.setInputType(InputType.TYPE_CLASS_TEXT);
            new MaterialAlertDialogBuilder(this).setView(view)
                    .setPositiveButton("Create ZIP", (dialog, which) -> {
                        String title = etTitle.getText()
                                .toString();
                        if (title.isEmpty()) {
                            title = "Archive_" + System.currentTimeMillis();
                        }

                        this.createNormalZip(title);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * This decrypts every selected item to a temp file, zips them, re-encrypts the zip into
     * app-private storage and saves it as a document item. Every plaintext temp file is deleted,
     * whether the archive is saved or not.
     */
    private void createNormalZip(String zipName) {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Creating ZIP")
                .setMessage("Bundling selected items...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            List<String> decryptedPaths = new ArrayList<>();
            try {
                for (String id : this.selectedItemIds) {
                    VaultItem item = null;

                    for (VaultItem v : this.adapter.items) {
                        if (v.getId()
                                .equals(id)) {
                            item = v;
                            break;
                        }
                    }

                    if (item != null) {
                        // Each selected item's stored media path is decrypted to a temp file. An
                        // item for which that returns null is left out of the bundle.
                        File dec = MediaManager.getDecryptedFile(this, item.getMediaPath());
                        if (dec != null) {
                            decryptedPaths.add(dec.getAbsolutePath());
                        }
                    }
                }

                // An empty list is turned into an exception, so the catch block shows the failure
                // and runs the same cleanup.
                if (decryptedPaths.isEmpty()) {
                    throw new Exception("No files to bundle");
                } else {
                    File tempZip = ZipManager.createZip(this, decryptedPaths, zipName);
                    if (tempZip != null && tempZip.exists()) {
                        // The encrypted archive gets a random UUID name in app-private files.
                        // EncryptedFile refuses to open output over a file that already exists,
                        // and the random name keeps a clash from being expected.
                        String fileName = UUID.randomUUID()
                                .toString() + ".zip";
                        File finalZipEnc = new File(this.getFilesDir(), fileName);
                        // The master key is kept in the Android keystore under the AES256_GCM
                        // scheme, and the file is written with Jetpack Security's streaming
                        // AES256_GCM_HKDF_4KB scheme.
                        MasterKey masterKey = new MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                                .build();
                        EncryptedFile encryptedFile = new EncryptedFile.Builder(this, finalZipEnc, masterKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
                        InputStream in = new FileInputStream(tempZip);

                        // The nested blocks close both streams on failure and rethrow the first
                        // error, adding any close error as suppressed, just as try-with-resources
                        // would.
                        try {
                            OutputStream out = encryptedFile.openFileOutput();

                            try {
                                byte[] buffer = new byte[8192];

                                int read;
                                while ((read = in.read(buffer)) != -1) {
                                    out.write(buffer, 0, read);
                                }
                            } catch (Throwable writeError) {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (Throwable closeError) {
                                        writeError.addSuppressed(closeError);
                                    }
                                }

                                throw writeError;
                            }

                            if (out != null) {
                                out.close();
                            }
                        } catch (Throwable copyError) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                copyError.addSuppressed(closeError);
                            }

                            throw copyError;
                        }

                        // Once the encrypted copy is written, the plaintext zip is deleted and the
                        // archive is saved as a type 2 item with extension zip. viewDocument then
                        // routes that item to the archive options when it is opened.
                        in.close();
                        tempZip.delete();
                        VaultItem archive = new VaultItem(UUID.randomUUID()
                                .toString(), zipName, finalZipEnc.getAbsolutePath(), "zip", System.currentTimeMillis());
                        archive.setType(2);
                        this.vaultManager.saveItem(archive);
                        for (String path : decryptedPaths) {
                            new File(path).delete();
                        }

                        // The UI update runs only after the item is saved and every plaintext temp
                        // is gone, so the reload shows the new archive.
                        this.runOnUiThread(() -> {
                            progressDialog.dismiss();
                            Toast.makeText(this, "Secure ZIP Created!", Toast.LENGTH_SHORT)
                                    .show();
                            this.exitSelectionMode();
                            this.loadItems();
                        });
                    } else {
                        // A null or missing zip from ZipManager takes the same failure path as an
                        // empty selection.
                        throw new Exception("Could not write the archive");
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The plaintext copies go on failure too.
                for (String path : decryptedPaths) {
                    new File(path).delete();
                }
                this.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Failed to create ZIP: " + e.getMessage(), Toast.LENGTH_SHORT)
                            .show();
                });
            }

        }))
                .start();
    }

    /**
     * An empty password shows a toast; anything else is handed to decryptAndImport on the UI
     * thread.
     */
    private void promptForImportPassword(Uri fileUri) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText("Import Protected Media");
        TextInputEditText etPass = view.findViewById(R.id.et_backup_password);
        etPass.setHint("Enter Encryption Password");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Decrypt", (dialog, which) -> {
                    String password = etPass.getText()
                            .toString();
                    if (!password.isEmpty()) {
                        this.decryptAndImport(fileUri, password);
                    } else {
                        Toast.makeText(this, "Password required", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Decrypts a shared file with the given password, then imports the plaintext as media. Photo
     * and video modes pick the kind themselves; other modes ask, where the second choice means
     * video. A null or missing result is reported as a likely wrong password.
     */
    private void decryptAndImport(Uri uri, String password) {
        File decrypted = SecureShareManager.decryptSharedFile(this, uri, password);
        if (decrypted != null && decrypted.exists()) {
            if (this.isVideoMode) {
                this.importToVault(decrypted, true);
            } else if (this.isPhotoMode) {
                this.importToVault(decrypted, false);
            } else {
                String[] options = new String[]{"Photo", "Video"};
                new MaterialAlertDialogBuilder(this).setTitle("Import as...")
                        .setItems(options, (dialog, which) -> {
                            this.importToVault(decrypted, which == 1);
                        })
                        .show();
            }
        } else {
            Toast.makeText(this, "Failed to decrypt. Wrong password?", Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Imports the decrypted plaintext on a worker thread, then saves the item and reports on the
     * UI thread. On success the plaintext goes to ShredderManager.shredFile; on failure it is
     * removed with File.delete if it still exists.
     */
    private void importToVault(File file, boolean isVideo) {
        (new Thread(() -> {
            Uri fileUri = Uri.fromFile(file);
            Pair<String, String> paths = MediaManager.importMedia(this, fileUri, isVideo);
            this.runOnUiThread(() -> {
                if (paths != null && paths.first != null) {
                    VaultItem item = new VaultItem(UUID.randomUUID()
                            .toString(), "Secure Shared " + (isVideo ? "Video" : "Photo"), paths.first, paths.second, isVideo, System.currentTimeMillis());
                    this.vaultManager.saveItem(item);
                    this.loadItems();
                    Toast.makeText(this, "Imported successfully!", Toast.LENGTH_SHORT)
                            .show();
                    ShredderManager.shredFile(file);
                } else {
                    Toast.makeText(this, "Import failed", Toast.LENGTH_SHORT)
                            .show();
                    if (file.exists()) {
                        file.delete();
                    }
                }

            });
        }))
                .start();
    }

    /**
     * Photo and video grids get no tick. The guard allows one loop at a time: a second call while
     * one is scheduled returns at once.
     */
    private void startTotpUpdates() {
        if (!this.isPhotoMode && !this.isVideoMode) {
            if (this.totpRunnable != null) {
                return;
            }

            // Refresh the list every second so TOTP codes and countdowns stay current
            this.totpRunnable = new Runnable() {
                public void run() {
                    if (VaultActivity.this.adapter != null) {
                        VaultActivity.this.adapter.notifyDataSetChanged();
                    }

                    // The runnable reposts itself, so it runs about once a second until
                    // stopTotpUpdates removes it. Each run rebinds every visible row, which also
                    // redraws card, note and finance rows in those modes.
                    VaultActivity.this.totpHandler.postDelayed(this, 1000L);
                }
            };
            this.totpHandler.post(this.totpRunnable);
        }
    }

    private void stopTotpUpdates() {
        if (this.totpRunnable != null) {
            this.totpHandler.removeCallbacks(this.totpRunnable);
            this.totpRunnable = null;
        }

    }

    /**
     * One URI goes through importMediaWithProgress, which asks for a title; several are imported
     * in one pass and titled by display name. Only URIs whose import succeeded are offered to the
     * shredder, so with 5 picked and 4 imported, 4 originals can be shredded.
     */
    private void importMultipleMedia(List<Uri> uris, boolean isVideo) {
        if (!uris.isEmpty()) {
            if (uris.size() == 1) {
                this.importMediaWithProgress(uris.get(0), isVideo);
            } else {
                AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Importing " + uris.size() + " items")
                        .setMessage("Securing media...")
                        .setCancelable(false)
                        .create();
                progressDialog.show();
                (new Thread(() -> {
                    int successCount = 0;
                    List<Uri> importedUris = new ArrayList<>();

                    for (Uri uri : uris) {
                        Pair<String, String> paths = MediaManager.importMedia(this, uri, isVideo);
                        if (paths != null && paths.first != null) {
                            // getFileName returns the provider's display name or the last path
                            // segment, so the fallback title applies only to an empty result.
                            String title = this.getFileName(uri);
                            if (title == null || title.isEmpty()) {
                                title = isVideo ? "Imported Video" : "Imported Photo";
                            }

                            VaultItem item = new VaultItem(UUID.randomUUID()
                                    .toString(), title, paths.first, paths.second, isVideo, System.currentTimeMillis());
                            this.vaultManager.saveItem(item);
                            successCount++;
                            importedUris.add(uri);
                        }
                    }

                    int finalSuccess = successCount;
                    this.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        this.loadItems();
                        if (finalSuccess > 0) {
                            Toast.makeText(this, finalSuccess + " items imported and secured!", Toast.LENGTH_SHORT)
                                    .show();
                            this.showBulkShredderDialog(importedUris);
                        } else {
                            Toast.makeText(this, "Failed to import media", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    });
                }))
                        .start();
            }
        }
    }

    /**
     * Single import: the encrypted copy is made on a worker thread, then showSetTitleDialog
     * decides whether to keep it. A failed import only shows a toast.
     */
    private void importMediaWithProgress(Uri uri, boolean isVideo) {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Importing")
                .setMessage("Please wait...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            Pair<String, String> paths = MediaManager.importMedia(this, uri, isVideo);
            this.runOnUiThread(() -> {
                progressDialog.dismiss();
                if (paths != null && paths.first != null) {
                    this.showSetTitleDialog(paths.first, paths.second, isVideo, uri);
                } else {
                    Toast.makeText(this, "Failed to import media", Toast.LENGTH_SHORT)
                            .show();
                }

            });
        }))
                .start();
    }

    /**
     * The dialog is not cancelable, so the user must pick shred or keep. Shredding runs on the UI
     * thread, one URI after another.
     */
    private void showBulkShredderDialog(List<Uri> uris) {
        if (uris != null && !uris.isEmpty()) {
            new MaterialAlertDialogBuilder(this).setTitle("Secure Shredder")
                    .setMessage("All " + uris.size() + " files imported. Would you like to MILITARY-GRADE SHRED the original files from your gallery now?")
                    .setCancelable(false)
                    .setPositiveButton("SHRED ALL ORIGINALS", (d, w) -> {
                        for (Uri uri : uris) {
                            ShredderManager.shredUri(this, uri);
                        }

                        Toast.makeText(this, "All originals shredded.", Toast.LENGTH_SHORT)
                                .show();
                    })
                    .setNegativeButton("Keep Originals", null)
                    .show();
        }
    }

    /**
     * Documents go through the same media import with isVideo false. Only the encrypted path is
     * kept, and the second value of the pair is not used here.
     */
    private void importDocumentWithProgress(Uri uri) {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Importing Document")
                .setMessage("Securing your file...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            Pair<String, String> paths = MediaManager.importMedia(this, uri, false);
            this.runOnUiThread(() -> {
                progressDialog.dismiss();
                if (paths != null && paths.first != null) {
                    this.showSetDocumentTitleDialog(paths.first, uri);
                } else {
                    Toast.makeText(this, "Failed to import document", Toast.LENGTH_SHORT)
                            .show();
                }

            });
        }))
                .start();
    }

    /**
     * The title field starts with the original name. The extension comes from the original name,
     * not the entered title: report.PDF saved as Q3 summary keeps extension pdf. The dialog cannot
     * be dismissed by back or an outside tap, and Cancel deletes the encrypted copy, so no copy is
     * left without an item.
     */
    private void showSetDocumentTitleDialog(String encryptedPath, Uri originalUri) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_vault_item, null);
        TextInputEditText etTitle = view.findViewById(R.id.etTitle);
        String originalName = this.getFileName(originalUri);
        etTitle.setText(originalName);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Document Details")
                .setView(view)
                .setCancelable(false);
        builder.setPositiveButton("Secure Save", (dialog, which) -> {
                    String enteredTitle = etTitle.getText()
                            .toString();
                    String title = enteredTitle.isEmpty() ? originalName : enteredTitle;
                    String ext = this.getFileExtension(originalName);
                    VaultItem item = new VaultItem(UUID.randomUUID()
                            .toString(), title, encryptedPath, ext, System.currentTimeMillis());
                    this.vaultManager.saveItem(item);
                    this.loadItems();
                    Toast.makeText(this, "Document secured successfully", Toast.LENGTH_SHORT)
                            .show();
                    this.showShredderDialog(originalUri);
                })
                .setNegativeButton("Cancel",
                        (dialog, which) -> MediaManager.deleteFile(encryptedPath))
                .show();
    }

    private String getFileName(Uri uri) {
        String resolvedName = null;
        if (uri.getScheme()
                .equals("content")) {
            Cursor cursor = this.getContentResolver()
                    .query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (index != -1) {
                            resolvedName = cursor.getString(index);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if (resolvedName == null) {
            String path = uri.getPath();
            if (path != null) {
                int cut = path.lastIndexOf('/');
                if (cut != -1) {
                    resolvedName = path.substring(cut + 1);
                } else {
                    resolvedName = path;
                }
            }
        }

        return resolvedName != null ? resolvedName : "unknown_file";
    }

    /**
     * Returns the text after the last dot, lowercased. archive.tar.GZ gives gz, and README gives
     * an empty string, as does null.
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        } else {
            int dot = fileName.lastIndexOf('.');
            return dot != -1 ? fileName.substring(dot + 1)
                    .toLowerCase() : "";
        }
    }

    private void showShredderDialog(Uri uri) {
        new MaterialAlertDialogBuilder(this).setTitle("Secure Shredder")
                .setMessage(R.string.delete_original_msg)
                .setPositiveButton("Shred Now", (d, w) -> {
                    ShredderManager.shredUri(this, uri);
                    Toast.makeText(this, "Original file shredded.", Toast.LENGTH_SHORT)
                            .show();
                })
                .setNegativeButton("Keep Original", null)
                .show();
    }

    /**
     * Reloads the shown list from vaultManager. Any selection is dropped first, so ids chosen
     * before the change that triggered the reload do not carry over.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadItems() {
        this.selectedItemIds.clear();
        if (this.isSelectionMode) {
            this.exitSelectionMode();
        }

        List<VaultItem> allItems = this.vaultManager.getItems();
        List<VaultItem> filteredItems = new ArrayList<>();

        // Type codes as this screen uses them: 0 passwords, 1 media split by isVideo, 2 documents,
        // 3 notes, 4 contacts, 5 cards, 6 finance. The password branch needs every mode flag
        // false, so each mode lists only its own code.
        for (VaultItem item : allItems) {
            if (this.isPhotoMode && item.getType() == 1 && !item.isVideo()) {
                filteredItems.add(item);
            } else if (this.isVideoMode && item.getType() == 1 && item.isVideo()) {
                filteredItems.add(item);
            } else if (this.isDocumentMode && item.getType() == 2) {
                filteredItems.add(item);
            } else if (this.isNoteMode && item.getType() == 3) {
                filteredItems.add(item);
            } else if (this.isContactMode && item.getType() == 4) {
                filteredItems.add(item);
            } else if (this.isCardMode && item.getType() == 5) {
                filteredItems.add(item);
            } else if (this.isFinanceMode && item.getType() == 6) {
                filteredItems.add(item);
            } else if (!this.isPhotoMode && !this.isVideoMode && !this.isDocumentMode && !this.isNoteMode && !this.isContactMode && !this.isCardMode && !this.isFinanceMode && item.getType() == 0) {
                filteredItems.add(item);
            }
        }

        this.adapter.setItems(filteredItems);
        // An empty list shows the placeholder text instead of the RecyclerView.
        this.tvEmpty.setVisibility(filteredItems.isEmpty() ? View.VISIBLE : View.GONE);
        this.rvVault.setVisibility(filteredItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The options depend on the mode and are dispatched by label text, so each label here must
     * match a branch of the equals chain below exactly. A renamed label would match no branch and
     * do nothing.
     */
    private void showAddOptionsDialog() {
        final String[] options;
        if (this.isPhotoMode) {
            options = new String[]{"Import from Gallery", "Import from Storage", "Zero-Trace Camera", "Import Encrypted (.pgp)", "Scan QR Code"};
        } else if (this.isVideoMode) {
            options = new String[]{"Import from Gallery", "Import from Storage", "Zero-Trace Camera", "Import Encrypted (.pgp)", "Scan QR Code"};
        } else if (this.isDocumentMode) {
            options = new String[]{"Import Document", "Import Encrypted (.pgp)", "Scan QR Code"};
        } else if (this.isNoteMode) {
            options = new String[]{"Create New Note", "Import Encrypted (.pgp)", "Scan QR Code"};
        } else if (this.isContactMode) {
            options = new String[]{"Add Shadow Contact", "Import Encrypted (.pgp)", "Scan QR Code"};
        } else if (this.isCardMode) {
            options = new String[]{"Add Payment Card", "Import Encrypted (.pgp)", "Scan QR Code"};
        } else if (this.isFinanceMode) {
            options = new String[]{"Add Transaction", "Export Ledger (CSV)", "Generate Finance Report (PDF)"};
        } else {
            options = new String[]{"Add Manually", "Import Encrypted (.pgp)", "Scan QR Code"};
        }

        new MaterialAlertDialogBuilder(this).setTitle("Add Item")
                .setItems(options, (dialog, which) -> {
                    String selected = options[which];
                    Intent intent;
                    if (selected.equals("Import from Gallery")) {
                        if (this.isPhotoMode) {
                            // The system photo picker, limited to images or videos according to
                            // the mode; its result goes to the matching multi-picker launcher.
                            this.multiPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                    .build());
                        } else if (this.isVideoMode) {
                            this.multiVideoPickerLauncher.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                                    .build());
                        }
                    } else if (selected.equals("Import from Storage")) {
                        // GET_CONTENT for any openable file, with multiple selection allowed. In
                        // video mode the result is imported as videos, in other modes as photos.
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setType("*/*");
                        if (this.isVideoMode) {
                            this.videoPickerLauncher.launch(intent);
                        } else {
                            this.imagePickerLauncher.launch(intent);
                        }
                    } else if (selected.equals("Zero-Trace Camera")) {
                        // The camera screen covers this one, so onResume reloads the list when it
                        // closes.
                        intent = new Intent(this, CameraActivity.class);
                        this.startActivity(intent);
                    } else if (selected.equals("Import Encrypted (.pgp)")) {
                        // Encrypted import uses the image picker launcher. A lone file whose name
                        // ends in .pgp or .enc goes to the password prompt, while any other single
                        // file is imported as a photo.
                        intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        this.imagePickerLauncher.launch(intent);
                    } else if (selected.equals("Import Document")) {
                        this.documentPickerLauncher.launch(new String[]{"*/*"});
                    } else if (selected.equals("Create New Note")) {
                        this.showAddOrEditNoteDialog(null);
                    } else if (selected.equals("Add Shadow Contact")) {
                        this.showAddOrEditContactDialog(null);
                    } else if (selected.equals("Add Payment Card")) {
                        this.showAddOrEditCardDialog(null);
                    } else if (selected.equals("Add Transaction")) {
                        this.showAddOrEditFinanceDialog(null);
                    } else if (selected.equals("Add Manually")) {
                        this.showAddOrEditPasswordDialog(null);
                    } else if (selected.equals("Export Ledger (CSV)")) {
                        this.exportLedgerAsCSV();
                    } else if (selected.equals("Generate Finance Report (PDF)")) {
                        this.generateFinanceReportPDF();
                    } else if (selected.equals("Scan QR Code")) {
                        this.showQRScannerOptions();
                    }

                })
                .show();
    }

    private void showQRScannerOptions() {
        String[] options = new String[]{"Open Camera", "Pick from Gallery"};
        new MaterialAlertDialogBuilder(this).setTitle("Import QR Code")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        this.startQRScanner();
                    } else {
                        this.qrImagePickerLauncher.launch("image/*");
                    }

                })
                .show();
    }

    private void startQRScanner() {
        ScanOptions options = new ScanOptions();
        // Limits decoding to QR codes, uses camera 0, beeps on a hit and keeps the barcode image
        // in the result.
        options.setDesiredBarcodeFormats(new String[]{"QR_CODE"});
        options.setPrompt("Scan a PassGuard Pro Transfer Code");
        options.setCameraId(0);
        options.setBeepEnabled(true);
        options.setBarcodeImageEnabled(true);
        this.qrScannerLauncher.launch(options);
    }

    /**
     * The scanned or decoded text is treated as BackupCrypto ciphertext and decrypted with the
     * PIN. A parsed item gets a new id and timestamp, so it is saved as a new entry. A wrong PIN,
     * bad data and parse errors all end in the same toast. The type stored in the JSON is kept, so
     * the item may land in a different mode's list than the one that is open.
     */
    private void promptForTransferPin(String encryptedData) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPassword = view.findViewById(R.id.et_backup_password);
        tvTitle.setText("Enter Transfer PIN");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Decrypt", (dialog, which) -> {
                    String pin = etPassword.getText()
                            .toString();

                    try {
                        String decryptedJson = BackupCrypto.decrypt(encryptedData, pin);
                        VaultItem item = this.gson.fromJson(decryptedJson, VaultItem.class);
                        if (item != null) {
                            item.setId(UUID.randomUUID()
                                    .toString());
                            item.setTimestamp(System.currentTimeMillis());
                            this.vaultManager.saveItem(item);
                            this.loadItems();
                            Toast.makeText(this, "Item imported successfully", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Incorrect PIN or invalid data", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Shown after a single media import. Save stores the item and then offers to remove the
     * source. Cancel, or dismissing with back or an outside tap, deletes both encrypted files, so
     * an abandoned import leaves no vault files behind.
     */
    private void showSetTitleDialog(String encryptedPath, String thumbnailPath, boolean isVideo, Uri sourceUri) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_vault_item, null);
        TextInputEditText etTitle = view.findViewById(R.id.etTitle);
        // Media items need only a title.
        view.findViewById(R.id.tilUsername)
                .setVisibility(View.GONE);
        view.findViewById(R.id.tilPassword)
                .setVisibility(View.GONE);
        view.findViewById(R.id.tilNotes)
                .setVisibility(View.GONE);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(R.string.import_media)
                .setView(view);
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            String finalTitle = etTitle.getText()
                    .toString();
            // An empty title is stored as Untitled Media rather than rejected.
            if (TextUtils.isEmpty(finalTitle)) {
                finalTitle = "Untitled Media";
            }

            VaultItem item = new VaultItem(UUID.randomUUID()
                    .toString(), finalTitle, encryptedPath, thumbnailPath, isVideo, System.currentTimeMillis());
            this.vaultManager.saveItem(item);
            this.loadItems();
            new MaterialAlertDialogBuilder(this).setTitle("Secure Shredder")
                    .setMessage("File imported successfully. Would you like to MILITARY-GRADE SHRED the original file from your gallery so it can never be recovered?")
                    .setCancelable(false)
                    .setPositiveButton("SHRED ORIGINAL", (d, w) -> {
                        try {
                            // On Android 11 (R) and later, a delete request built by
                            // ShredderManager goes through shredLauncher for the user to confirm;
                            // if none can be built, deleteDocument is tried. Older versions call
                            // shredUri directly. Any exception ends with a toast asking the user
                            // to delete the file by hand.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                PendingIntent pendingIntent = ShredderManager.createDeleteRequest(this, sourceUri);
                                if (pendingIntent != null) {
                                    IntentSenderRequest request = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                                    this.shredLauncher.launch(request);
                                } else {
                                    boolean success = ShredderManager.deleteDocument(this, sourceUri);
                                    if (success) {
                                        Toast.makeText(this, "Original deleted.", Toast.LENGTH_SHORT)
                                                .show();
                                    } else {
                                        Toast.makeText(this, "Manual deletion required.", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            } else {
                                ShredderManager.shredUri(this, sourceUri);
                                Toast.makeText(this, "Done.", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Shredding skipped. Please delete manually.", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    })
                    .setNegativeButton("Keep Original", null)
                    .show();
        })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    MediaManager.deleteFile(encryptedPath);
                    MediaManager.deleteFile(thumbnailPath);
                })
                .setOnCancelListener((dialog) -> {
                    MediaManager.deleteFile(encryptedPath);
                    MediaManager.deleteFile(thumbnailPath);
                })
                .show();
    }

    /**
     * Shared by add and edit, where a null item means add. Title and password are required. An
     * empty TOTP secret is stored as it is, and the list then hides the code row for that item.
     */
    private void showAddOrEditPasswordDialog(@Nullable VaultItem existingItem) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_vault_item, null);
        TextInputEditText etTitle = view.findViewById(R.id.etTitle);
        TextInputEditText etUsername = view.findViewById(R.id.etUsername);
        TextInputEditText etPassword = view.findViewById(R.id.etPassword);
        TextInputEditText etTotpSecret = view.findViewById(R.id.etTotpSecret);
        TextInputEditText etNotes = view.findViewById(R.id.etNotes);
        String dialogTitle = existingItem == null ? "Add Item" : "Edit Item";
        if (existingItem != null) {
            etTitle.setText(existingItem.getTitle());
            etUsername.setText(existingItem.getUsername());
            etPassword.setText(existingItem.getPassword());
            etTotpSecret.setText(existingItem.getTotpSecret());
            etNotes.setText(existingItem.getNotes());
        }

        new MaterialAlertDialogBuilder(this).setTitle(dialogTitle)
                .setView(view)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    String title = etTitle.getText()
                            .toString();
                    String username = etUsername.getText()
                            .toString();
                    String password = etPassword.getText()
                            .toString();
                    String totpSecret = etTotpSecret.getText()
                            .toString();
                    String notes = etNotes.getText()
                            .toString();
                    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(password)) {
                        // On edit, the new entry reuses the old id, so saveItem replaces it in
                        // place and keeps the old one as a version-history snapshot.
                        String id = existingItem != null ? existingItem.getId() : UUID.randomUUID()
                                .toString();
                        // Edits build a new object from the dialog fields instead of changing
                        // existingItem, and the time is set to now.
                        VaultItem item = new VaultItem(id, title, username, password, notes, System.currentTimeMillis());
                        item.setTotpSecret(totpSecret);
                        this.vaultManager.saveItem(item);
                        this.loadItems();
                    } else {
                        Toast.makeText(this, "Title and Password are required", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Decrypts a media item to a temp file and, on Android 10 (Q) and later, copies it into
     * Downloads under a sanitized PassGuard_ name with a MIME type fixed by isVideo. The finally
     * block removes the temp file whether or not the copy worked.
     */
    private void exportMedia(VaultItem item) {
        File file = MediaManager.getDecryptedFile(this, item.getMediaPath());
        if (file == null) {
            Toast.makeText(this, "Decryption failed", Toast.LENGTH_SHORT)
                    .show();
        } else {
            try {
                String filename = "PassGuard_" + item.getTitle()
                        .replaceAll("[^a-zA-Z0-9.-]", "_") + (item.isVideo() ? ".mp4" : ".jpg");
                String mimeType = item.isVideo() ? "video/mp4" : "image/jpeg";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // 2000-01-01 UTC, written instead of the real dates to anonymize the export
                    long fakeDate = 946684800000L;
                    values.put(MediaStore.MediaColumns.DATE_ADDED, fakeDate / 1000L);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, fakeDate / 1000L);
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, fakeDate);
                    // The pending flag keeps the row hidden from other apps until the update below
                    // clears it.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    ContentResolver resolver = this.getContentResolver();
                    Uri uri = resolver.insert(collection, values);
                    if (uri == null) {
                        // The exception is caught below and shown as Export Failed, and the temp
                        // file is still removed.
                        throw new IOException("Failed to create MediaStore entry.");
                    }

                    OutputStream stream = resolver.openOutputStream(uri);

                    try {
                        InputStream in = new FileInputStream(file);

                        try {
                            byte[] buffer = new byte[8192];

                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                stream.write(buffer, 0, len);
                            }

                            stream.flush();
                        } catch (Throwable copyError) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                copyError.addSuppressed(closeError);
                            }

                            throw copyError;
                        }

                        in.close();
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }

                    }

                    // A fresh ContentValues holds only the columns to change. The pending flag is
                    // cleared so the file becomes visible, and the date columns are written again
                    // with the same value as on insert.
                    values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    long finalFakeDate = 946684800000L;
                    values.put(MediaStore.MediaColumns.DATE_ADDED, finalFakeDate / 1000L);
                    values.put(MediaStore.MediaColumns.DATE_MODIFIED, finalFakeDate / 1000L);
                    if (item.isVideo()) {
                        values.put(MediaStore.MediaColumns.DATE_TAKEN, finalFakeDate);
                    } else {
                        values.put(MediaStore.MediaColumns.DATE_TAKEN, finalFakeDate);
                    }

                    resolver.update(uri, values, null, null);
                    Toast.makeText(this, "Anonymized Export: Success (Year 2000)", Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "Export Failed: " + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            } finally {
                if (file != null && file.exists()) {
                    file.delete();
                }

            }

        }
    }

    /**
     * Returns a plaintext copy in the cache dir named shared_<uuid>.<ext>, or null when the item
     * has no stored file or the copy fails. When decryption yields nothing, the stored bytes are
     * copied unchanged. A document with no stored extension becomes shared_<uuid>.bin and a photo
     * .jpg. Callers such as exportSelectedItems delete the copy when done.
     */
    private File getItemRawFile(VaultItem item) {
        if (item == null || item.getMediaPath() == null) {
            return null;
        } else {
            File fileInVault = new File(item.getMediaPath());
            if (!fileInVault.exists()) {
                return null;
            } else {
                File decrypted = MediaManager.getDecryptedFile(this, item.getMediaPath());
                // Marks whether sourceToCopy is a decrypted temp file; only such a file is deleted
                // after copying, never the vault's own file.
                boolean isTempDecrypted = false;
                File sourceToCopy;
                if (decrypted != null && decrypted.exists()) {
                    sourceToCopy = decrypted;
                    isTempDecrypted = true;
                } else {
                    sourceToCopy = fileInVault;
                }

                String ext = item.getFileExtension();
                if (ext == null || ext.isEmpty()) {
                    ext = item.getType() == 2 ? "bin" : (item.isVideo() ? "mp4" : "jpg");
                }

                // A random name per call keeps concurrent copies of the same item from overwriting
                // each other.
                File cachedFile = new File(this.getCacheDir(), "shared_" + UUID.randomUUID()
                        .toString() + "." + ext);

                try {
                    InputStream in = new FileInputStream(sourceToCopy);

                    try {
                        FileOutputStream out = new FileOutputStream(cachedFile);

                        try {
                            byte[] buffer = new byte[8192];

                            int count;
                            while ((count = in.read(buffer)) != -1) {
                                out.write(buffer, 0, count);
                            }
                        } catch (Throwable writeError) {
                            try {
                                out.close();
                            } catch (Throwable closeError) {
                                writeError.addSuppressed(closeError);
                            }

                            throw writeError;
                        }

                        out.close();
                    } catch (Throwable copyError) {
                        try {
                            in.close();
                        } catch (Throwable closeError) {
                            copyError.addSuppressed(closeError);
                        }

                        throw copyError;
                    }

                    in.close();
                    // The decrypted temp file is removed once copied, on success and on IO failure
                    // alike.
                    if (isTempDecrypted) {
                        sourceToCopy.delete();
                    }

                    return cachedFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (isTempDecrypted) {
                        sourceToCopy.delete();
                    }

                    return null;
                }
            }
        }
    }

    /**
     * Runs the same 4-character check as the bulk share. The plaintext copy from getItemRawFile is
     * made on the UI thread, and a null result shows a toast.
     */
    private void showSecureShareDialog(VaultItem item) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPassword = view.findViewById(R.id.et_backup_password);
        tvTitle.setText("Set Secure Share Password");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Share Encrypted", (dialog, which) -> {
                    String pass = etPassword.getText()
                            .toString();
                    if (pass.length() < 4) {
                        Toast.makeText(this, "Password must be at least 4 characters", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        File rawFile = this.getItemRawFile(item);
                        if (rawFile != null) {
                            SecureShareManager.encryptAndShare(this, rawFile.getAbsolutePath(), pass, item.getTitle());
                        } else {
                            Toast.makeText(this, "Failed to prepare file", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Resets the fields a finished backup used, so a later callback cannot reuse an old password,
     * item or disguise.
     */
    private void clearSingleBackupState() {
        this.singleBackupPassword = null;
        this.itemToBackup = null;
        this.singleDisguiseUri = null;
    }

    /**
     * Encrypts the item as a one-element JSON list with BackupCrypto and writes the resulting
     * text's bytes to the chosen document. Success and failure each show a toast, and finally
     * clears the state either way.
     */
    private void writeSingleBackup(Uri uri, String password, VaultItem item) {
        try (OutputStream os = this.getContentResolver()
                .openOutputStream(uri)) {
            List<VaultItem> singleList = new ArrayList<>();
            singleList.add(item);
            String json = this.gson.toJson(singleList);
            String encrypted = BackupCrypto.encrypt(json, password);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            os.write(encrypted.getBytes());
            Toast.makeText(this, "Item backup created!", Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, "Backup failed", Toast.LENGTH_SHORT)
                    .show();
        } finally {
            this.clearSingleBackupState();
        }

    }

    /**
     * Builds the same payload as writeSingleBackup, but StegoManager writes it into the output
     * together with the disguise image instead of writing the raw text.
     */
    private void writeSingleStealthBackup(Uri targetUri, String password, Uri disguiseUri, VaultItem item) {
        try (OutputStream os = this.getContentResolver()
                .openOutputStream(targetUri)) {
            List<VaultItem> singleList = new ArrayList<>();
            singleList.add(item);
            String json = this.gson.toJson(singleList);
            String encrypted = BackupCrypto.encrypt(json, password);
            StegoManager.embedData(this, disguiseUri, encrypted, os);
            Toast.makeText(this, "Stealth Item Backup created!", Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            Toast.makeText(this, "Stealth backup failed", Toast.LENGTH_SHORT)
                    .show();
        } finally {
            this.clearSingleBackupState();
        }

    }

    /**
     * The password is kept in a field because it is read only later, in the create-document
     * callback. An empty entry shows a toast and the flow stops there.
     */
    private void promptForSingleBackupPassword(boolean stealth) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPassword = view.findViewById(R.id.et_backup_password);
        tvTitle.setText("Set Backup Password");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Set Password", (dialog, which) -> {
                    String pass = etPassword.getText()
                            .toString();
                    if (pass.isEmpty()) {
                        Toast.makeText(this, "Password required", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        this.singleBackupPassword = pass;
                        this.startCreateSingleBackupIntent(stealth);
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Opens the system save dialog with a suggested name, pg_ plus the sanitized title. A title of
     * Bank Login gives pg_Bank_Login.enc, or pg_Bank_Login_secure.jpg for stealth. itemToBackup
     * must be set before this runs.
     */
    private void startCreateSingleBackupIntent(boolean stealth) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String filename = "pg_" + this.itemToBackup.getTitle()
                .replaceAll("[^a-zA-Z0-9.-]", "_");
        if (stealth) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_TITLE, filename + "_secure.jpg");
        } else {
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, filename + ".enc");
        }

        this.createSingleBackupLauncher.launch(intent);
    }

    private void startSingleItemBackup(VaultItem item) {
        this.startSingleItemBackup(item, false);
    }

    /**
     * Stealth backups pick the disguise image first and ask for the password in that picker's
     * callback. Plain backups go straight to the password prompt.
     */
    private void startSingleItemBackup(VaultItem item, boolean stealth) {
        this.itemToBackup = item;
        this.isSingleStealthMode = stealth;
        if (stealth) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.pickSingleStealthImageLauncher.launch(intent);
        } else {
            this.promptForSingleBackupPassword(false);
        }

    }

    /**
     * Sends one item as a JSON object under ITEM_JSON to the transfer screen.
     */
    private void startGhostTunnel(VaultItem item) {
        Intent intent = new Intent(this, GhostTunnelActivity.class);
        intent.putExtra("ITEM_JSON", this.gson.toJson(item));
        this.startActivity(intent);
    }

    /**
     * Without a NOTE_JSON extra the editor starts a new note. The list is refreshed by onResume
     * when the editor closes.
     */
    private void openNoteEditor(@Nullable VaultItem item) {
        Intent intent = new Intent(this, NoteEditorActivity.class);
        if (item != null) {
            intent.putExtra("NOTE_JSON", this.gson.toJson(item));
        }

        this.startActivity(intent);
    }

    /**
     * Notes are added and edited in NoteEditorActivity; this only opens it.
     */
    private void showAddOrEditNoteDialog(@Nullable VaultItem item) {
        this.openNoteEditor(item);
    }

    /**
     * Used for notes and, from the contact menu, for contacts. An empty password stops with a
     * toast.
     */
    private void showSecureNoteShareDialog(VaultItem item) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPass = view.findViewById(R.id.et_backup_password);
        tvTitle.setText("Secure Note Share");
        etPass.setHint("Set a Sharing Password");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Generate Encrypted File", (dialog, which) -> {
                    String password = etPass.getText()
                            .toString();
                    if (!password.isEmpty()) {
                        this.generateEncryptedNoteFile(item, password);
                    } else {
                        Toast.makeText(this, "Password required", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Encrypts the whole item as JSON with the password and writes it to the cache as <title>.pgp,
     * with runs of whitespace turned into underscores, so My Note becomes My_Note.pgp. The file is
     * shared through FileProvider with a read grant, and any failure shows one toast.
     */
    private void generateEncryptedNoteFile(VaultItem item, String password) {
        try {
            String json = this.gson.toJson(item);
            String encryptedData = BackupCrypto.encrypt(json, password);
            File tempFile = new File(this.getCacheDir(), item.getTitle()
                    .replaceAll("\\s+", "_") + ".pgp");

            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(encryptedData.getBytes());
            }

            Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", tempFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pgp");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(Intent.createChooser(intent, "Share Secure Note"));
        } catch (Exception e) {
            Toast.makeText(this, "Failed to share note", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Contacts reuse the generic fields: the phone is kept in the username slot, the email in the
     * password slot and notes in notes. Name and phone are required, and editing keeps the
     * existing id.
     */
    private void showAddOrEditContactDialog(@Nullable VaultItem existingItem) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_contact, null);
        TextInputEditText etName = view.findViewById(R.id.et_contact_name);
        TextInputEditText etPhone = view.findViewById(R.id.et_contact_phone);
        TextInputEditText etEmail = view.findViewById(R.id.et_contact_email);
        TextInputEditText etNotes = view.findViewById(R.id.et_contact_notes);
        if (existingItem != null) {
            etName.setText(existingItem.getTitle());
            etPhone.setText(existingItem.getUsername());
            etEmail.setText(existingItem.getPassword());
            etNotes.setText(existingItem.getNotes());
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(existingItem == null ? "Add Shadow Contact" : "Edit Shadow Contact");
        builder.setView(view);
        builder.setPositiveButton("Secure Save", (dialog, which) -> {
                    String name = etName.getText()
                            .toString();
                    String phone = etPhone.getText()
                            .toString();
                    String email = etEmail.getText()
                            .toString();
                    String notes = etNotes.getText()
                            .toString();
                    if (!name.isEmpty() && !phone.isEmpty()) {
                        String id = existingItem != null ? existingItem.getId() : UUID.randomUUID()
                                .toString();
                        VaultItem contact = new VaultItem(id, name, phone, email, notes, System.currentTimeMillis());
                        contact.setType(4);
                        this.vaultManager.saveItem(contact);
                        this.loadItems();
                        Toast.makeText(this, "Shadow Contact Secured", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, "Name and Phone are required", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Cards keep the number in the username slot, the holder in notes, and expiry and CVV joined
     * in the password slot by a pipe. Editing splits that value on the pipe: X|Y fills expiry with
     * X and CVV with Y, and a value without a pipe fills only the expiry.
     */
    private void showAddOrEditCardDialog(@Nullable VaultItem existingItem) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_card, null);
        TextInputEditText etLabel = view.findViewById(R.id.et_card_label);
        TextInputEditText etNumber = view.findViewById(R.id.et_card_number);
        TextInputEditText etHolder = view.findViewById(R.id.et_card_holder);
        TextInputEditText etExpiry = view.findViewById(R.id.et_card_expiry);
        TextInputEditText etCvv = view.findViewById(R.id.et_card_cvv);
        if (existingItem != null) {
            etLabel.setText(existingItem.getTitle());
            etNumber.setText(existingItem.getUsername());
            etHolder.setText(existingItem.getNotes());
            String[] parts;
            if (existingItem.getPassword() != null) {
                parts = existingItem.getPassword()
                        .split("\\|");
            } else {
                parts = new String[]{"", ""};
            }

            if (parts.length > 0) {
                etExpiry.setText(parts[0]);
            }

            if (parts.length > 1) {
                etCvv.setText(parts[1]);
            }
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this).setTitle(existingItem == null ? R.string.add_card_title : R.string.edit_card_title)
                .setView(view);
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
            String label = etLabel.getText()
                    .toString();
            String number = etNumber.getText()
                    .toString();
            String holder = etHolder.getText()
                    .toString();
            String expiry = etExpiry.getText()
                    .toString();
            String cvv = etCvv.getText()
                    .toString();
            // Label and number are required; holder, expiry and CVV may be empty.
            // VaultItem.createCard builds the stored entry.
            if (!label.isEmpty() && !number.isEmpty()) {
                String id = existingItem != null ? existingItem.getId() : UUID.randomUUID()
                        .toString();
                VaultItem card = VaultItem.createCard(id, label, number, holder, expiry, cvv, System.currentTimeMillis());
                this.vaultManager.saveItem(card);
                this.loadItems();
                Toast.makeText(this, R.string.card_secured_msg, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this, "Label and Number are required", Toast.LENGTH_SHORT)
                        .show();
            }

        })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user, so no call permission is needed. A null or empty number does nothing.
     */
    private void makeCall(String phoneNumber) {
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            new MaterialAlertDialogBuilder(this).setTitle("Private Dialer")
                    .setMessage("You are calling a Shadow Contact. For maximum privacy, delete the call from your history after finishing.")
                    .setPositiveButton("Call Now", (dialog, which) -> {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNumber));
                        this.startActivity(intent);
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    /**
     * Non-digits are stripped first, then the digits are tested by prefix in a fixed order, and
     * the first hit wins. 4111 1111 gives VISA, 2221 matches the MASTERCARD pattern, 3782 AMEX,
     * 6011 DISCOVER, 3530 JCB, 3056 DINERS and 6000 RUPAY. When no prefix matches, the label is
     * searched instead, so an empty number with label My Amex Gold gives AMEX. With no match in
     * either, the result is CARD.
     */
    private String detectCardBrand(String number, String label) {
        String clean = "";
        if (number != null) {
            clean = number.replaceAll("[^0-9]", "");
        }

        if (!clean.isEmpty()) {
            if (clean.startsWith("4")) {
                return "VISA";
            }

            if (clean.matches("^(5[1-5]|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720).*")) {
                return "MASTERCARD";
            }

            // Order matters here: numbers starting 6011, 622, 64 or 65 are taken as DISCOVER
            // before the RUPAY test runs, so a 65-prefixed number gives DISCOVER.
            if (!clean.startsWith("34") && !clean.startsWith("37")) {
                if (!clean.startsWith("6011") && !clean.startsWith("622") && !clean.startsWith("64") && !clean.startsWith("65")) {
                    if (clean.startsWith("35")) {
                        return "JCB";
                    }

                    if (clean.matches("^(30[0-5]|36|38).*")) {
                        return "DINERS";
                    }

                    if (clean.startsWith("60") || clean.startsWith("6521") || clean.startsWith("6522")) {
                        return "RUPAY";
                    }
                } else {
                    return "DISCOVER";
                }
            } else {
                return "AMEX";
            }
        }

        // The label test is case-insensitive because the label is uppercased first; AMERICAN
        // EXPRESS and AMEX both map to AMEX.
        if (label != null) {
            String l = label.toUpperCase();
            if (l.contains("VISA")) {
                return "VISA";
            }

            if (l.contains("MASTER")) {
                return "MASTERCARD";
            }

            if (!l.contains("AMEX") && !l.contains("AMERICAN EXPRESS")) {
                if (l.contains("DISCOVER")) {
                    return "DISCOVER";
                }

                if (l.contains("JCB")) {
                    return "JCB";
                }

                if (l.contains("DINER")) {
                    return "DINERS";
                }

                if (l.contains("RUPAY")) {
                    return "RUPAY";
                }
            } else {
                return "AMEX";
            }
        }

        return "CARD";
    }

    /**
     * Finance entries keep the amount text in the username slot and category, account and type in
     * the password slot, split on the pipe when editing. The prefill needs at least three parts
     * and marks income only when the third part is exactly INCOME. On save, income requires the
     * income button to be checked, so with no button checked the entry is saved as an expense.
     */
    private void showAddOrEditFinanceDialog(@Nullable VaultItem existingItem) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_add_transaction, null);
        MaterialButtonToggleGroup toggleType = view.findViewById(R.id.toggle_type);
        TextInputEditText etTitle = view.findViewById(R.id.et_finance_title);
        TextInputEditText etAmount = view.findViewById(R.id.et_finance_amount);
        AutoCompleteTextView spinnerCategory = view.findViewById(R.id.spinner_category);
        AutoCompleteTextView spinnerAccount = view.findViewById(R.id.spinner_account);
        TextInputEditText etNotes = view.findViewById(R.id.et_finance_notes);
        String[] categories = new String[]{"Salary", "Business", "Investment", "Food", "Rent", "Medical", "Travel", "Shopping", "Other"};
        String[] accounts = new String[]{"Main Bank", "Savings", "Physical Cash", "Credit Card", "Crypto"};
        spinnerCategory.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, categories));
        spinnerAccount.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, accounts));
        if (existingItem != null) {
            etTitle.setText(existingItem.getTitle());
            etAmount.setText(existingItem.getUsername());
            etNotes.setText(existingItem.getNotes());
            String[] data = existingItem.getPassword()
                    .split("\\|");
            if (data.length >= 3) {
                spinnerCategory.setText(data[0], false);
                spinnerAccount.setText(data[1], false);
                if ("INCOME".equals(data[2])) {
                    toggleType.check(R.id.btn_income);
                } else {
                    toggleType.check(R.id.btn_expense);
                }
            }
        }

        new MaterialAlertDialogBuilder(this).setTitle(existingItem == null ? "Add Finance Entry" : "Edit Transaction")
                .setView(view)
                .setPositiveButton("Secure Save", (dialog, which) -> {
                    String titleText = etTitle.getText()
                            .toString();
                    String amountText = etAmount.getText()
                            .toString();
                    String categoryText = spinnerCategory.getText()
                            .toString();
                    String accountText = spinnerAccount.getText()
                            .toString();
                    boolean isIncome = toggleType.getCheckedButtonId() == R.id.btn_income;
                    String notesText = etNotes.getText()
                            .toString();
                    if (!titleText.isEmpty() && !amountText.isEmpty()) {
                        String id = existingItem != null ? existingItem.getId() : UUID.randomUUID()
                                .toString();
                        // VaultItem.createTransaction builds the stored entry. The amount stays as
                        // entered text and is parsed only when totals are computed.
                        VaultItem transaction = VaultItem.createTransaction(id, titleText, amountText, categoryText, accountText, isIncome, notesText, null, System.currentTimeMillis());
                        this.vaultManager.saveItem(transaction);
                        this.loadItems();
                        Toast.makeText(this, "Transaction Secured in Ledger", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(this, "Title and Amount are required", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The ledger as table rows: column names, one row per finance item as the list shows it, then
     * the totals counted as bindFinanceHeader counts them, all in the chosen currency.
     */
    private List<String[]> buildLedgerRows() {
        String currency = this.getSharedPreferences("app_prefs", MODE_PRIVATE)
                .getString("currency_symbol", "$");
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Date", "Title", "Category", "Account", "Type", "Amount"});
        double totalIncome = 0.0;
        double totalExpense = 0.0;
        // Reads every stored item and keeps only finance entries (type 6), so the ledger covers
        // all of them regardless of the shown list.
        for (VaultItem item : this.vaultManager.getItems()) {
            if (item.getType() != 6) {
                continue;
            }
            String[] data = item.getPassword()
                    .split("\\|");
            // Income means the third pipe field is exactly INCOME. An entry with fewer than three
            // fields counts as an expense, with empty category and account cells.
            boolean isIncome = data.length >= 3 && "INCOME".equals(data[2]);
            rows.add(new String[]{sdf.format(new Date(item.getTimestamp())), item.getTitle(), data.length >= 3 ? data[0] : "", data.length >= 3 ? data[1] : "", isIncome ? "Income" : "Expense", currency + " " + item.getUsername()});
            // An amount that does not parse, such as 12,50 or an empty string, is still listed but
            // left out of the totals. Incomes 100 and 20.5 with an expense of 30 give totals of
            // 120.50 and 30.00 and a balance of 90.50, formatted for the default locale.
            try {
                double amount = Double.parseDouble(item.getUsername());
                if (isIncome) {
                    totalIncome += amount;
                } else {
                    totalExpense += amount;
                }
            } catch (Exception e) {
            }
        }
        rows.add(new String[]{"", "Total Income", "", "", "", String.format(Locale.getDefault(), "%s %.2f", currency, totalIncome)});
        rows.add(new String[]{"", "Total Expense", "", "", "", String.format(Locale.getDefault(), "%s %.2f", currency, totalExpense)});
        rows.add(new String[]{"", "Balance", "", "", "", String.format(Locale.getDefault(), "%s %.2f", currency, totalIncome - totalExpense)});
        return rows;
    }

    /**
     * Every field is quoted, since dates and amounts may hold commas. The file goes to Downloads
     * through saveFileToDownloads and the cache copy is removed.
     */
    private void exportLedgerAsCSV() {
        // Each cell is wrapped in quotes, with any embedded quote doubled, so the text 5" screen
        // becomes "5"" screen". Cells are joined by commas and each row ends with a carriage
        // return and line feed.
        StringBuilder csv = new StringBuilder();
        for (String[] row : this.buildLedgerRows()) {
            for (int i = 0; i < row.length; i++) {
                csv.append(i == 0 ? "" : ",")
                        .append('"')
                        .append(row[i] == null ? "" : row[i].replace("\"", "\"\""))
                        .append('"');
            }
            csv.append("\r\n");
        }

        // The CSV is written to the cache first, then copied to Downloads. The cache file is
        // deleted after the copy, and saveFileToDownloads reports its own success or failure.
        File file = new File(this.getCacheDir(), "ledger_" + System.currentTimeMillis() + ".csv");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(csv.toString()
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        this.saveFileToDownloads(file, "PassGuard_Ledger_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".csv");
        file.delete();
    }

    /**
     * An A4 report (595 x 842 points): a title, then the ledger rows in six columns, starting a new
     * page when one is full.
     */
    private void generateFinanceReportPDF() {
        android.graphics.pdf.PdfDocument document = new android.graphics.pdf.PdfDocument();
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(9f);
        // Column x positions in points for Date, Title, Category, Account, Type and Amount; every
        // ledger row has six cells, one per position.
        int[] columnX = {30, 110, 250, 330, 420, 480};
        int pageNumber = 1;
        android.graphics.pdf.PdfDocument.Page page = document.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, pageNumber).create());
        page.getCanvas().drawText("Finance Report - " + new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault()).format(new Date()), 30, 40, paint);
        // Rows start at y 70 on the first page and step by 16. A new page starts once y passes
        // 810, and later pages start at 40. The first page therefore holds 47 rows (y 70 to 806)
        // and each later page 49 (y 40 to 808).
        int y = 70;
        for (String[] row : this.buildLedgerRows()) {
            if (y > 810) {
                document.finishPage(page);
                page = document.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(595, 842, ++pageNumber).create());
                y = 40;
            }
            for (int i = 0; i < row.length; i++) {
                // Long cells are cut so they run less far into the next column.
                String text = row[i] == null ? "" : row[i];
                // A cell longer than 26 characters keeps its first 23 plus three dots, so drawn
                // text is at most 26 characters long.
                page.getCanvas().drawText(text.length() > 26 ? text.substring(0, 23) + "..." : text, columnX[i], y, paint);
            }
            y += 16;
        }
        document.finishPage(page);

        File file = new File(this.getCacheDir(), "finance_report_" + System.currentTimeMillis() + ".pdf");
        try (OutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
        } catch (IOException e) {
            Toast.makeText(this, "Report failed: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
            return;
        } finally {
            // The document is closed in finally, also when writing fails and the method returns
            // early.
            document.close();
        }
        // The report goes to Downloads under a timestamped name, and the cache copy is removed
        // afterwards.
        this.saveFileToDownloads(file, "PassGuard_Finance_Report_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".pdf");
        file.delete();
    }

    /**
     * Looks the item up in the store to find its files. Only media (type 1) have their encrypted
     * file and thumbnail deleted before the entry itself, and an id that is not found is still
     * passed to deleteItem.
     */
    private void deleteItem(String id) {
        new MaterialAlertDialogBuilder(this).setTitle("Delete Item")
                .setMessage("Are you sure you want to delete this item?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    VaultItem itemToDelete = null;

                    for (VaultItem item : this.vaultManager.getItems()) {
                        if (item.getId()
                                .equals(id)) {
                            itemToDelete = item;
                            break;
                        }
                    }

                    if (itemToDelete != null && itemToDelete.getType() == 1) {
                        MediaManager.deleteFile(itemToDelete.getMediaPath());
                        MediaManager.deleteFile(itemToDelete.getThumbnailPath());
                    }

                    this.vaultManager.deleteItem(id);
                    this.loadItems();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Decrypts the item to a temp file and opens it in an external viewer through a FileProvider
     * URI with a read grant. Errors from startActivity, such as no app able to view the file, show
     * a toast.
     */
    private void viewMedia(VaultItem item) {
        File decrypted = MediaManager.getDecryptedFile(this, item.getMediaPath());
        if (decrypted != null) {
            try {
                Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", decrypted);
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, item.isVideo() ? "video/*" : "image/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Cannot open file: " + e.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Toast.makeText(this, "Error decrypting file", Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * A non-empty PIN is required. It encrypts the QR payload, and the receiving side needs it
     * again in promptForTransferPin.
     */
    private void showTransferQRCode(VaultItem item) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        TextView tvTitle = view.findViewById(R.id.tv_dialog_title);
        TextInputEditText etPassword = view.findViewById(R.id.et_backup_password);
        tvTitle.setText("Set Temporary Transfer PIN");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Generate QR", (dialog, which) -> {
                    String pin = etPassword.getText()
                            .toString();
                    if (pin.isEmpty()) {
                        Toast.makeText(this, "PIN is required for security", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        this.generateAndShowQR(item, pin);
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @SuppressLint("SimpleDateFormat")
    private void showVersionHistoryDialog(VaultItem currentItem) {
        // Each option reads v<n>: time followed by a short hint, with n counting down from the
        // number of snapshots. With three snapshots the list shows v3, v2, v1 in the order
        // getSnapshots returns them.
        List<VaultItem> snapshots = this.vaultManager.getSnapshots(currentItem.getId());
        if (snapshots.isEmpty()) {
            Toast.makeText(this, "No previous versions found", Toast.LENGTH_SHORT)
                    .show();
        } else {
            String[] options = new String[snapshots.size()];
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault());

            for (int i = 0; i < snapshots.size(); ++i) {
                VaultItem s = snapshots.get(i);
                String desc = "";
                // Passwords show the username in brackets. Notes and contacts show the first 15
                // characters of their notes, so Meeting notes for Monday becomes (Meeting notes
                // f...).
                if (s.getType() == 0) {
                    desc = " [" + (s.getUsername() != null ? s.getUsername() : "") + "]";
                } else if (s.getType() == 3 || s.getType() == 4) {
                    String n = s.getNotes();
                    if (n != null) {
                        desc = " (" + (n.length() > 15 ? n.substring(0, 15) + "..." : n) + ")";
                    }
                }

                options[i] = "v" + (snapshots.size() - i) + ": " + sdf.format(new Date(s.getTimestamp())) + desc;
            }

            new MaterialAlertDialogBuilder(this).setTitle("Version History \ud83d\udd52")
                    .setItems(options, (dialog, which) -> {
                        VaultItem selectedVersion = snapshots.get(which);
                        this.confirmRestoreSnapshot(selectedVersion);
                    })
                    .setPositiveButton("Back", null)
                    .show();
        }
    }

    @SuppressLint({"StringFormatInvalid", "SimpleDateFormat"})
    private void confirmRestoreSnapshot(VaultItem snapshot) {
        // Restoring passes the snapshot object to saveItem as it is, with its own id and
        // timestamp, then reloads the list.
        new MaterialAlertDialogBuilder(this).setTitle("Restore this version?")
                .setMessage("This will replace your current data with the version from " + new SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault()).format(new Date(snapshot.getTimestamp())))
                .setPositiveButton("Restore", (dialog, which) -> {
                    this.vaultManager.saveItem(snapshot);
                    this.loadItems();
                    Toast.makeText(this, "Version restored!", Toast.LENGTH_SHORT)
                            .show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Media items are refused with a toast. Other items are serialized, encrypted with the PIN and
     * drawn as an 800-pixel QR code. Any failure in encryption or encoding ends in the failure
     * toast.
     */
    private void generateAndShowQR(VaultItem item, String pin) {
        try {
            if (item.getType() == 1) {
                Toast.makeText(this, "Media transfer via QR is not supported due to size limits.", Toast.LENGTH_LONG)
                        .show();
            } else {
                String json = this.gson.toJson(item);
                String encrypted = BackupCrypto.encrypt(json, pin);
                Bitmap qrBitmap = QRUtils.generateQRCode(encrypted, 800);
                View qrView = LayoutInflater.from(this)
                        .inflate(R.layout.dialog_qr_code, null);
                ImageView ivQRCode = qrView.findViewById(R.id.ivQRCode);
                ivQRCode.setImageBitmap(qrBitmap);
                View btnShare = qrView.findViewById(R.id.btnShareQR);
                if (btnShare != null) {
                    btnShare.setOnClickListener((v) -> {
                        // The share button saves this same bitmap to Downloads before sharing it,
                        // so the user is left with a copy there.
                        this.saveAndShareQR(qrBitmap, item.getTitle());
                    });
                }

                new MaterialAlertDialogBuilder(this).setView(qrView)
                        .setPositiveButton("Done", null)
                        .show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to generate QR: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * The match ignores case, so PDF and pdf both give PDF Document. null gives Unknown File, and
     * any extension not listed gives Secure File.
     */
    private String getFileTypeDescription(@Nullable String ext) {
        if (ext == null) {
            return "Unknown File";
        } else {
            switch (ext.toLowerCase()) {
                case "pdf":
                    return "PDF Document";
                case "doc":
                case "docx":
                    return "Word Document";
                case "xls":
                case "xlsx":
                    return "Excel Spreadsheet";
                case "ppt":
                case "pptx":
                    return "PowerPoint Presentation";
                case "txt":
                    return "Text File";
                case "zip":
                case "rar":
                case "7z":
                    return "Archive/Zip";
                default:
                    return "Secure File";
            }
        }
    }

    /**
     * Built-in platform icons chosen by extension, ignoring case; null and any extension not
     * listed share the agenda icon.
     */
    private int getFileIcon(@Nullable String ext) {
        if (ext == null) {
            return android.R.drawable.ic_menu_agenda;
        } else {
            switch (ext.toLowerCase()) {
                case "pdf":
                    return android.R.drawable.ic_menu_save;
                case "txt":
                    return android.R.drawable.ic_menu_edit;
                case "zip":
                case "rar":
                case "7z":
                    return android.R.drawable.ic_menu_set_as;
                default:
                    return android.R.drawable.ic_menu_agenda;
            }
        }
    }

    /**
     * Reached from viewDocument for .pgp and .enc documents and for titles containing (Secure
     * ZIP). An empty password stops with a toast.
     */
    private void promptForUnzipPassword(VaultItem item) {
        View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_password, null);
        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText("Extract Secure Archive");
        TextInputEditText etPass = view.findViewById(R.id.et_backup_password);
        etPass.setHint("Archive Password");
        new MaterialAlertDialogBuilder(this).setView(view)
                .setPositiveButton("Unzip to Vault", (dialog, which) -> {
                    String pass = etPass.getText()
                            .toString();
                    if (!pass.isEmpty()) {
                        this.performUnzip(item, pass);
                    } else {
                        Toast.makeText(this, "Password required", Toast.LENGTH_SHORT)
                                .show();
                    }

                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Decrypts the stored file with the password on a worker thread. A usable result opens the
     * archive options with isTemporary true; a null result or an exception is reported as a wrong
     * password or corrupt file.
     */
    private void performUnzip(VaultItem archiveItem, String password) {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Decrypting Archive")
                .setMessage("Please wait...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            try {
                File encryptedFile = new File(archiveItem.getMediaPath());
                File tempZip = SecureShareManager.decryptBinaryFile(this, encryptedFile, password);
                if (tempZip != null && tempZip.exists()) {
                    this.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        this.showArchiveOptionsDialog(tempZip, archiveItem.getTitle(), true);
                    });
                    return;
                }

                throw new Exception("Decryption failed");
            } catch (Exception e) {
                e.printStackTrace();
                this.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Decryption failed: Wrong password or corrupt file.", Toast.LENGTH_LONG)
                            .show();
                });
            }

        }))
                .start();
    }

    /**
     * isTemporary adds a delete choice and makes the dialog non-cancelable, so a temporary zip can
     * only be dismissed through one of its options. Index 0 extracts, 1 shares the zip unencrypted
     * and 2 deletes it.
     */
    private void showArchiveOptionsDialog(File zipFile, String originalTitle, boolean isTemporary) {
        String[] options;
        if (isTemporary) {
            options = new String[]{"Extract/Unzip to Vault", "Share ZIP File", "Delete Temporary ZIP"};
        } else {
            options = new String[]{"Extract/Unzip to Vault", "Share ZIP File"};
        }

        new MaterialAlertDialogBuilder(this).setTitle(originalTitle)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        this.extractZipToVault(zipFile, isTemporary);
                    } else if (which == 1) {
                        this.shareFileUnencrypted(zipFile, "Share ZIP Bundle");
                    } else if (isTemporary && which == 2) {
                        zipFile.delete();
                    }

                })
                .setCancelable(!isTemporary)
                .show();
    }

    /**
     * Unzips into a fresh cache folder and imports each top-level file as its own vault item;
     * files inside subfolders are not imported. The kind follows the extension: jpg, jpeg, png,
     * webp and the video types give media (type 1), txt gives a note (type 3), and anything else a
     * document (type 2). scan.PDF becomes a pdf document and clip.mkv a video.
     */
    private void extractZipToVault(File zipFile, boolean isTemporary) {
        AlertDialog progressDialog = new MaterialAlertDialogBuilder(this).setTitle("Extracting")
                .setMessage("Restoring items to vault...")
                .setCancelable(false)
                .create();
        progressDialog.show();
        (new Thread(() -> {
            try {
                File targetDir = new File(this.getCacheDir(), "extraction_" + UUID.randomUUID()
                        .toString());
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }

                ZipManager.unzip(zipFile, targetDir);
                File[] extractedFiles = targetDir.listFiles();
                int importCount = 0;
                if (extractedFiles != null) {
                    for (File f : extractedFiles) {
                        if (!f.isDirectory()) {
                            String originalName = f.getName();
                            String ext = this.getFileExtension(originalName);
                            // Only mp4, mkv and avi count as video; every other extension is
                            // imported as non-video.
                            boolean isVideo = ext.equals("mp4") || ext.equals("mkv") || ext.equals("avi");
                            Pair<String, String> paths = MediaManager.importCapturedMedia(this, f, isVideo);
                            if (paths != null) {
                                VaultItem newItem = new VaultItem(UUID.randomUUID()
                                        .toString(), originalName, paths.first, paths.second, isVideo, System.currentTimeMillis());
                                newItem.setFileExtension(ext);
                                if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("webp") || isVideo) {
                                    newItem.setType(1);
                                } else if (ext.equals("txt")) {
                                    newItem.setType(3);
                                } else {
                                    newItem.setType(2);
                                }

                                this.vaultManager.saveItem(newItem);
                                ++importCount;
                            }
                        }
                    }
                }

                // After the import, the temporary zip, the extracted files and the folder are
                // removed. An exception skips this cleanup and shows a failure toast.
                if (isTemporary) {
                    zipFile.delete();
                }

                if (extractedFiles != null) {
                    for (File f : extractedFiles) {
                        f.delete();
                    }
                }

                targetDir.delete();
                int finalCount = importCount;
                this.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Success: " + finalCount + " items restored!", Toast.LENGTH_LONG)
                            .show();
                    this.loadItems();
                });
            } catch (Exception e) {
                this.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "Extraction failed.", Toast.LENGTH_SHORT)
                            .show();
                });
            }

        }))
                .start();
    }

    private void shareFileUnencrypted(File file, String title) {
        try {
            Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            String mime;
            if (file.getName()
                    .toLowerCase()
                    .endsWith(".zip")) {
                mime = "application/zip";
            } else {
                mime = this.getContentResolver()
                        .getType(uri);
            }

            if (mime == null) {
                mime = "*/*";
            }

            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setClipData(ClipData.newRawUri(title, uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
            Toast.makeText(this, "Share failed: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * There are three paths, chosen by extension and title. A zip extension opens the archive
     * options on a plaintext copy. A pgp or enc extension, or a title containing (Secure ZIP),
     * asks for the archive password. Anything else is decrypted and opened through a chooser, and
     * a null decryption result shows nothing.
     */
    private void viewDocument(VaultItem item) {
        String ext = item.getFileExtension();
        if ("zip".equalsIgnoreCase(ext)) {
            (new Thread(() -> {
                File rawFile = this.getItemRawFile(item);
                this.runOnUiThread(() -> {
                    if (rawFile != null) {
                        this.showArchiveOptionsDialog(rawFile, item.getTitle(), true);
                    } else {
                        Toast.makeText(this, "Failed to prepare archive", Toast.LENGTH_SHORT)
                                .show();
                    }

                });
            }))
                    .start();
        } else if (!"pgp".equalsIgnoreCase(ext) && !"enc".equalsIgnoreCase(ext) && (item.getTitle() == null || !item.getTitle()
                .contains("(Secure ZIP)"))) {
            (new Thread(() -> {
                File decrypted = MediaManager.getDecryptedFile(this, item.getMediaPath());
                if (decrypted != null) {
                    this.runOnUiThread(() -> {
                        try {
                            Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", decrypted);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String mime = this.getContentResolver()
                                    .getType(uri);
                            if (mime == null) {
                                mime = "*/*";
                            }

                            if (item.getFileExtension() != null) {
                                String mappedMime = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(item.getFileExtension());
                                if (mappedMime != null) {
                                    mime = mappedMime;
                                }
                            }

                            intent.setDataAndType(uri, mime);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            this.startActivity(Intent.createChooser(intent, "Open with..."));
                        } catch (Exception e) {
                            Toast.makeText(this, "No app found to open this file type", Toast.LENGTH_SHORT)
                                    .show();
                        }

                    });
                }

            }))
                    .start();
        } else {
            this.promptForUnzipPassword(item);
        }
    }

    /**
     * The plaintext copy is made on a worker thread. The copy into Downloads then runs on the UI
     * thread under the title plus the extension, or bin when there is none, and the cache copy is
     * deleted afterwards.
     */
    private void exportDocument(VaultItem item) {
        (new Thread(() -> {
            File rawFile = this.getItemRawFile(item);
            if (rawFile != null) {
                this.runOnUiThread(() -> {
                    Toast.makeText(this, "Exporting to Downloads...", Toast.LENGTH_SHORT)
                            .show();
                    String ext = item.getFileExtension();
                    if (ext == null || ext.isEmpty()) {
                        ext = "bin";
                    }

                    this.saveFileToDownloads(rawFile, item.getTitle() + "." + ext);
                    if (rawFile.getAbsolutePath()
                            .contains(this.getCacheDir()
                                    .getAbsolutePath())) {
                        rawFile.delete();
                    }

                });
            } else {
                this.runOnUiThread(() -> {
                    Toast.makeText(this, "Export failed: cannot prepare file", Toast.LENGTH_SHORT)
                            .show();
                });
            }

        }))
                .start();
    }

    /**
     * Toasting counterpart of saveFileToDownloadsSilent, with the same Q and pre-Q paths, but the
     * result is shown to the user instead of returned. A null MediaStore insert ends without any
     * message.
     */
    private void saveFileToDownloads(File file, String displayName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                String ext = this.getFileExtension(displayName);
                String mime = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(ext);
                if (mime != null) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                }

                Uri uri = this.getContentResolver()
                        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (InputStream in = new FileInputStream(file); OutputStream out = this.getContentResolver()
                            .openOutputStream(uri)) {
                        byte[] buffer = new byte[8192];

                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }

                    Toast.makeText(this, "File exported to Downloads", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File destFile = new File(downloadsDir, displayName);
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destFile)) {
                    byte[] buffer = new byte[8192];

                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }

                Toast.makeText(this, "File exported to: " + destFile.getAbsolutePath(), Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Export failed: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * Adapter for every mode: header and item view types, row layouts picked by mode, and bind
     * logic per kind of item. It reads the activity's mode flags, selection set and revealed ids
     * directly, and the activity in turn reads its items field for selection and bulk actions.
     */
    private class VaultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View type ids: getItemViewType returns them and onCreateViewHolder switches on them.
         */
        private static final int TYPE_HEADER = 100;
        private static final int TYPE_ITEM = 101;
        private List<VaultItem> items;
        private Context context;
        private boolean isGridView;
        /**
         * The TOTP library's code generator; bind feeds it a secret and the 30-second counter to
         * get the current code.
         */
        private DefaultCodeGenerator codeGenerator;
        private TimeProvider timeProvider;

        public VaultAdapter(List<VaultItem> items, Context context, boolean isGridView) {
            this.items = items;
            this.context = context;
            this.isGridView = isGridView;
            this.codeGenerator = new DefaultCodeGenerator();
            this.timeProvider = new SystemTimeProvider();
        }

        /**
         * Replaces the list reference and rebinds everything. The activity passes a new list on
         * each load, so no diffing is done.
         */
        @SuppressLint({"NotifyDataSetChanged"})
        public void setItems(List<VaultItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        /**
         * Row 0 in finance mode is the header; every other row is an item. onCreateViewHolder
         * switches on the same constants.
         */
        public int getItemViewType(int position) {
            // In finance mode the first row is the totals header
            if (VaultActivity.this.isFinanceMode && position == 0) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        /**
         * Grid cells take precedence over every other layout. In list modes, contacts, cards and
         * finance have their own row layouts, and the rest share item_vault.
         */
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.header_finance, parent, false));
            } else {
                int layoutId;
                if (this.isGridView) {
                    layoutId = R.layout.item_vault_grid;
                } else if (VaultActivity.this.isContactMode) {
                    layoutId = R.layout.item_contact;
                } else if (VaultActivity.this.isCardMode) {
                    layoutId = R.layout.item_card;
                } else if (VaultActivity.this.isFinanceMode) {
                    layoutId = R.layout.item_finance;
                } else {
                    layoutId = R.layout.item_vault;
                }

                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(layoutId, parent, false));
            }
        }

        /**
         * Every bind sets fresh listeners and visibility on the holder, because a recycled holder
         * still carries those from the row it showed before.
         */
        @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position) {
            if (rawHolder instanceof HeaderViewHolder) {
                this.bindFinanceHeader((HeaderViewHolder) rawHolder);
            } else {
                ViewHolder holder = (ViewHolder) rawHolder;
                // Finance mode shifts positions by one for the header at 0, so position 1 binds
                // items[0].
                VaultItem item = this.items.get(VaultActivity.this.isFinanceMode ? position - 1 : position);

                boolean isSelected = VaultActivity.this.selectedItemIds.contains(item.getId());
                // A layout without a selection image leaves ivSelection null, which is why it is
                // checked before use.
                if (holder.ivSelection != null) {
                    holder.ivSelection.setVisibility(VaultActivity.this.isSelectionMode ? View.VISIBLE : View.GONE);
                    holder.ivSelection.setImageResource(isSelected ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
                }

                if (VaultActivity.this.isContactMode) {
                    holder.tvContactName.setText(item.getTitle());
                    holder.tvContactPhone.setText(item.getUsername());
                    // Shows the first letter of the name in uppercase, so anna shows A; an empty
                    // name shows a question mark.
                    String initial = item.getTitle()
                            .isEmpty() ? "?" : item.getTitle()
                            .substring(0, 1)
                            .toUpperCase();
                    holder.tvInitial.setText(initial);
                    holder.ivCall.setOnClickListener((v) -> {
                        VaultActivity.this.makeCall(item.getUsername());
                    });
                    holder.itemView.setOnClickListener((v) -> {
                        if (VaultActivity.this.isSelectionMode) {
                            VaultActivity.this.toggleSelection(item.getId());
                        } else {
                            VaultActivity.this.showAddOrEditContactDialog(item);
                        }

                    });
                    holder.itemView.setOnLongClickListener((v) -> {
                        if (VaultActivity.this.isSelectionMode) {
                            VaultActivity.this.toggleSelection(item.getId());
                        } else {
                            // The menu order must match the which checks below: 0 edit, 1 call, 2
                            // encrypted share of the item's JSON, 3 transfer, 4 selection, 5
                            // history, 6 delete.
                            CharSequence[] options = new CharSequence[]{"Edit Contact", "Call Private", "Secure Share", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Delete"};
                            new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                    .setItems(options, (d, which) -> {
                                        if (which == 0) {
                                            VaultActivity.this.showAddOrEditContactDialog(item);
                                        } else if (which == 1) {
                                            VaultActivity.this.makeCall(item.getUsername());
                                        } else if (which == 2) {
                                            VaultActivity.this.showSecureNoteShareDialog(item);
                                        } else if (which == 3) {
                                            VaultActivity.this.startGhostTunnel(item);
                                        } else if (which == 4) {
                                            VaultActivity.this.enterSelectionMode();
                                            VaultActivity.this.toggleSelection(item.getId());
                                        } else if (which == 5) {
                                            VaultActivity.this.showVersionHistoryDialog(item);
                                        } else if (which == 6) {
                                            VaultActivity.this.deleteItem(item.getId());
                                        }

                                    })
                                    .show();
                        }

                        return true;
                    });
                } else if (VaultActivity.this.isCardMode) {
                    holder.tvCardLabel.setText(item.getTitle());
                    String num = item.getUsername();
                    // Only the last four digits are shown, so 4111111111111111 appears as ****
                    // **** **** 1111. Numbers of four characters or fewer are shown as stored.
                    if (num != null && num.length() > 4) {
                        holder.tvCardNumber.setText("**** **** **** " + num.substring(num.length() - 4));
                    } else {
                        holder.tvCardNumber.setText(num);
                    }

                    if (holder.tvCardBrand != null) {
                        holder.tvCardBrand.setText(VaultActivity.this.detectCardBrand(num, item.getTitle()));
                    }

                    holder.tvCardHolder.setText(item.getNotes() != null ? item.getNotes()
                            .toUpperCase() : "");
                    // The expiry is the part before the first pipe in the password slot, as the
                    // card dialog stores it.
                    String[] parts = item.getPassword()
                            .split("\\|");
                    if (parts.length > 0) {
                        holder.tvCardExpiry.setText(parts[0]);
                    }

                    holder.btnTapToPay.setText("SECURE TAP");
                    // Checks NFC support and the system NFC switch first. With NFC on, the
                    // number's bytes go to ShadowCardService, and 30 seconds later a timer calls
                    // lockWallet and resets the button label.
                    holder.btnTapToPay.setOnClickListener((v) -> {
                        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
                        if (nfcAdapter == null) {
                            Toast.makeText(this.context, "NFC is not supported on this device.", Toast.LENGTH_LONG)
                                    .show();
                        } else if (!nfcAdapter.isEnabled()) {
                            new MaterialAlertDialogBuilder(this.context).setTitle("NFC is Disabled")
                                    .setMessage("To use the Shadow-Wallet, you must enable NFC in your system settings.")
                                    .setPositiveButton("Open Settings", (d, w) -> {
                                        this.context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    })
                                    .setNegativeButton("Cancel", null)
                                    .show();
                        } else {
                            byte[] cardData = item.getUsername()
                                    .getBytes();
                            ShadowCardService.authorizePayment(cardData);
                            holder.btnTapToPay.setText("ACTIVE...");
                            Toast.makeText(this.context, "Shadow-Wallet ACTIVE (30s). Tap now.", Toast.LENGTH_LONG)
                                    .show();
                            // Re-lock the wallet after the 30 second payment window
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                ShadowCardService.lockWallet();
                                holder.btnTapToPay.setText("SECURE TAP");
                                Toast.makeText(this.context, "Shadow-Wallet Locked.", Toast.LENGTH_SHORT)
                                        .show();
                            }, 30000L);
                        }

                    });
                    holder.itemView.setOnClickListener((v) -> {
                        if (VaultActivity.this.isSelectionMode) {
                            VaultActivity.this.toggleSelection(item.getId());
                        } else {
                            VaultActivity.this.showAddOrEditCardDialog(item);
                        }

                    });
                    holder.itemView.setOnLongClickListener((v) -> {
                        if (VaultActivity.this.isSelectionMode) {
                            VaultActivity.this.toggleSelection(item.getId());
                        } else {
                            // The menu order must match the which checks below: 0 edit, 1
                            // transfer, 2 selection, 3 history, 4 delete.
                            CharSequence[] options = new CharSequence[]{"Edit Card", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Delete Card"};
                            new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                    .setItems(options, (d, which) -> {
                                        if (which == 0) {
                                            VaultActivity.this.showAddOrEditCardDialog(item);
                                        } else if (which == 1) {
                                            VaultActivity.this.startGhostTunnel(item);
                                        } else if (which == 2) {
                                            VaultActivity.this.enterSelectionMode();
                                            VaultActivity.this.toggleSelection(item.getId());
                                        } else if (which == 3) {
                                            VaultActivity.this.showVersionHistoryDialog(item);
                                        } else if (which == 4) {
                                            VaultActivity.this.deleteItem(item.getId());
                                        }

                                    })
                                    .show();
                        }

                        return true;
                    });
                } else if (VaultActivity.this.isFinanceMode) {
                    // The currency symbol is read from app_prefs on each bind, with $ as the
                    // default, so a changed setting shows on the next refresh.
                    SharedPreferences prefs = VaultActivity.this.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                    String currency = prefs.getString("currency_symbol", "$");
                    holder.tvFinanceTitle.setText(item.getTitle());
                    holder.tvFinanceAmount.setText(currency + " " + item.getUsername());
                    String[] data = item.getPassword()
                            .split("\\|");
                    // The subtitle reads category | account. An exact INCOME in the third part
                    // colours the amount with strength_strong and uses the add icon; anything else
                    // uses strength_weak and the delete icon.
                    if (data.length >= 3) {
                        holder.tvFinanceSubtitle.setText(data[0] + " | " + data[1]);
                        if ("INCOME".equals(data[2])) {
                            holder.tvFinanceAmount.setTextColor(ContextCompat.getColor(this.context, R.color.strength_strong));
                            holder.ivFinanceIcon.setImageResource(android.R.drawable.ic_input_add);
                            holder.ivFinanceIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.strength_strong));
                        } else {
                            holder.tvFinanceAmount.setTextColor(ContextCompat.getColor(this.context, R.color.strength_weak));
                            holder.ivFinanceIcon.setImageResource(android.R.drawable.ic_delete);
                            holder.ivFinanceIcon.setColorFilter(ContextCompat.getColor(this.context, R.color.strength_weak));
                        }
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                    holder.tvFinanceDate.setText(sdf.format(new Date(item.getTimestamp())));
                    holder.itemView.setOnClickListener((v) -> {
                        if (VaultActivity.this.isSelectionMode) {
                            VaultActivity.this.toggleSelection(item.getId());
                        } else {
                            VaultActivity.this.showAddOrEditFinanceDialog(item);
                        }

                    });
                    holder.itemView.setOnLongClickListener((v) -> {
                        if (VaultActivity.this.isSelectionMode) {
                            VaultActivity.this.toggleSelection(item.getId());
                        } else {
                            // The menu order must match the which checks below: 0 edit, 1
                            // transfer, 2 selection, 3 history, 4 delete.
                            CharSequence[] options = new CharSequence[]{"Edit Entry", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Delete Entry"};
                            new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                    .setItems(options, (d, which) -> {
                                        if (which == 0) {
                                            VaultActivity.this.showAddOrEditFinanceDialog(item);
                                        } else if (which == 1) {
                                            VaultActivity.this.startGhostTunnel(item);
                                        } else if (which == 2) {
                                            VaultActivity.this.enterSelectionMode();
                                            VaultActivity.this.toggleSelection(item.getId());
                                        } else if (which == 3) {
                                            VaultActivity.this.showVersionHistoryDialog(item);
                                        } else if (which == 4) {
                                            VaultActivity.this.deleteItem(item.getId());
                                        }

                                    })
                                    .show();
                        }

                        return true;
                    });
                } else {
                    holder.tvTitle.setText(item.getTitle());
                    // Grid cells show media: a play badge for videos, and a thumbnail decrypted on
                    // a worker thread and loaded with Glide once it is ready.
                    if (this.isGridView) {
                        holder.ivPlay.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                        if (item.getThumbnailPath() != null) {
                            (new Thread(() -> {
                                File thumbFile = MediaManager.getDecryptedFile(this.context, item.getThumbnailPath());
                                if (thumbFile != null) {
                                    VaultActivity.this.runOnUiThread(() -> {
                                        // Skip if the holder was recycled for another row meanwhile
                                        if (holder.getAdapterPosition() == position) {
                                            Glide.with(this.context)
                                                    .load(thumbFile)
                                                    .into(holder.ivThumbnail);
                                        }

                                    });
                                }

                            }))
                                    .start();
                        } else {
                            holder.ivThumbnail.setImageResource(android.R.drawable.ic_menu_gallery);
                        }

                        holder.itemView.setOnClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                VaultActivity.this.viewMedia(item);
                            }

                        });
                        holder.itemView.setOnLongClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                // The menu order must match the which checks below: 0 view, 1
                                // export to Downloads, 2 encrypted share, 3 plain share of a
                                // decrypted copy, 4 transfer, 5 selection, 6 history, 7 single
                                // backup, 8 stealth backup, 9 delete.
                                CharSequence[] options = new CharSequence[]{"View", "Export to Gallery", "Secure Share (Encrypted)", "Normal Share (Unencrypted)", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Single Item Backup", "Stealth Backup (Hidden in Image)", "Delete"};
                                new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                        .setItems(options, (d, which) -> {
                                            if (which == 0) {
                                                VaultActivity.this.viewMedia(item);
                                            } else if (which == 1) {
                                                VaultActivity.this.exportMedia(item);
                                            } else if (which == 2) {
                                                VaultActivity.this.showSecureShareDialog(item);
                                            } else if (which == 3) {
                                                File dec = MediaManager.getDecryptedFile(this.context, item.getMediaPath());
                                                if (dec != null) {
                                                    VaultActivity.this.shareFileUnencrypted(dec, "Share Media");
                                                }
                                            } else if (which == 4) {
                                                VaultActivity.this.startGhostTunnel(item);
                                            } else if (which == 5) {
                                                VaultActivity.this.enterSelectionMode();
                                                VaultActivity.this.toggleSelection(item.getId());
                                            } else if (which == 6) {
                                                VaultActivity.this.showVersionHistoryDialog(item);
                                            } else if (which == 7) {
                                                VaultActivity.this.startSingleItemBackup(item, false);
                                            } else if (which == 8) {
                                                VaultActivity.this.startSingleItemBackup(item, true);
                                            } else if (which == 9) {
                                                VaultActivity.this.deleteItem(item.getId());
                                            }

                                        })
                                        .show();
                            }

                            return true;
                        });
                    } else if (item.getType() == 0) {
                        holder.layoutPassword.setVisibility(View.VISIBLE);
                        holder.layoutMedia.setVisibility(View.GONE);
                        if (holder.layoutDocument != null) {
                            holder.layoutDocument.setVisibility(View.GONE);
                        }

                        if (holder.ivEdit != null) {
                            holder.ivEdit.setVisibility(View.VISIBLE);
                        }

                        if (!TextUtils.isEmpty(item.getUsername())) {
                            holder.tvUsername.setText(item.getUsername());
                            holder.tvUsername.setVisibility(View.VISIBLE);
                        } else {
                            holder.tvUsername.setVisibility(View.GONE);
                        }

                        // Each bind shows what the last tap chose, so the TOTP refresh that
                        // rebinds each second keeps a revealed password shown.
                        holder.tvPassword.setText(VaultActivity.this.revealedIds.contains(item.getId()) ? item.getPassword() : "********");
                        if (!TextUtils.isEmpty(item.getTotpSecret())) {
                            holder.layoutTotp.setVisibility(View.VISIBLE);

                            try {
                                // 30-second TOTP time step
                                long timeIndex = System.currentTimeMillis() / 1000L / 30L;
                                String code = this.codeGenerator.generate(item.getTotpSecret(), timeIndex);
                                // Six-digit codes are split for reading, so 123456 shows as 123
                                // 456; the copy action removes the space again.
                                if (code.length() == 6) {
                                    code = code.substring(0, 3) + " " + code.substring(3);
                                }

                                holder.tvTotpCode.setText(code);
                                // At 95 seconds the counter above is 95 / 30 = 3, and secondsLeft
                                // is 30 - 95 % 30 = 25, which becomes the progress value.
                                int secondsLeft = 30 - (int) (System.currentTimeMillis() / 1000L % 30L);
                                holder.progressTotp.setProgress(secondsLeft);
                                holder.tvTotpCode.setOnClickListener((v) -> {
                                    ClipboardUtil.copyToClipboard(this.context, holder.tvTotpCode.getText()
                                            .toString()
                                            .replace(" ", ""), true);
                                });
                            } catch (Exception e) {
                                // A secret the generator rejects shows Invalid Secret instead of a
                                // code.
                                holder.tvTotpCode.setText("Invalid Secret");
                            }
                        } else {
                            holder.layoutTotp.setVisibility(View.GONE);
                        }

                        if (holder.ivCopy != null) {
                            holder.ivCopy.setOnClickListener((v) -> {
                                ClipboardUtil.copyToClipboard(this.context, item.getPassword(), true);
                            });
                        }

                        if (holder.ivEdit != null) {
                            holder.ivEdit.setOnClickListener((v) -> {
                                VaultActivity.this.showAddOrEditPasswordDialog(item);
                            });
                        }

                        if (holder.ivTransfer != null) {
                            holder.ivTransfer.setOnClickListener((v) -> {
                                VaultActivity.this.showTransferQRCode(item);
                            });
                        }

                        // Outside selection, a tap flips between mask and password by comparing
                        // the shown text with the mask. It records the choice in revealedIds so
                        // the per-second rebind keeps it.
                        holder.itemView.setOnClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else if (holder.tvPassword.getText()
                                    .toString()
                                    .equals("********")) {
                                VaultActivity.this.revealedIds.add(item.getId());
                                holder.tvPassword.setText(item.getPassword());
                            } else {
                                VaultActivity.this.revealedIds.remove(item.getId());
                                holder.tvPassword.setText("********");
                            }

                        });
                        holder.itemView.setOnLongClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                // The menu order must match the which checks below: 0 copy, 1
                                // edit, 2 transfer QR, 3 transfer screen, 4 selection, 5 history,
                                // 6 single backup, 7 delete.
                                CharSequence[] options = new CharSequence[]{"Copy Password", "Edit Item", "Generate Transfer QR", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Single Item Backup", "Delete"};
                                new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                        .setItems(options, (d, which) -> {
                                            if (which == 0) {
                                                ClipboardUtil.copyToClipboard(this.context, item.getPassword(), true);
                                            } else if (which == 1) {
                                                VaultActivity.this.showAddOrEditPasswordDialog(item);
                                            } else if (which == 2) {
                                                VaultActivity.this.showTransferQRCode(item);
                                            } else if (which == 3) {
                                                VaultActivity.this.startGhostTunnel(item);
                                            } else if (which == 4) {
                                                VaultActivity.this.enterSelectionMode();
                                                VaultActivity.this.toggleSelection(item.getId());
                                            } else if (which == 5) {
                                                VaultActivity.this.showVersionHistoryDialog(item);
                                            } else if (which == 6) {
                                                VaultActivity.this.startSingleItemBackup(item);
                                            } else if (which == 7) {
                                                VaultActivity.this.deleteItem(item.getId());
                                            }

                                        })
                                        .show();
                            }

                            return true;
                        });
                    } else if (item.getType() == 2) {
                        // Document rows show only the document layout; the edit icon is hidden for
                        // them.
                        holder.layoutPassword.setVisibility(View.GONE);
                        holder.layoutMedia.setVisibility(View.GONE);
                        if (holder.layoutDocument != null) {
                            holder.layoutDocument.setVisibility(View.VISIBLE);
                        }

                        if (holder.layoutNote != null) {
                            holder.layoutNote.setVisibility(View.GONE);
                        }

                        if (holder.ivEdit != null) {
                            holder.ivEdit.setVisibility(View.GONE);
                        }

                        String ext = item.getFileExtension();
                        // The extension label shows text such as .pdf, or .file when the item has
                        // no extension.
                        holder.tvFileExt.setText("." + (ext != null ? ext : "file"));
                        holder.tvFileType.setText(VaultActivity.this.getFileTypeDescription(ext));
                        holder.ivFileIcon.setImageResource(VaultActivity.this.getFileIcon(ext));
                        holder.itemView.setOnClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                VaultActivity.this.viewDocument(item);
                            }

                        });
                        if (holder.ivTransfer != null) {
                            holder.ivTransfer.setOnClickListener((v) -> {
                                VaultActivity.this.showSecureShareDialog(item);
                            });
                        }

                        holder.itemView.setOnLongClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                // The menu order must match the which checks below: 0 open, 1
                                // export, 2 encrypted share, 3 plain share of a cache copy, 4
                                // transfer, 5 selection, 6 history, 7 single backup, 8 delete.
                                CharSequence[] options = new CharSequence[]{"Open Document", "Export (Decrypt)", "Secure Share (Encrypted)", "Normal Share (Unencrypted)", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Single Item Backup", "Delete"};
                                new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                        .setItems(options, (d, which) -> {
                                            if (which == 0) {
                                                VaultActivity.this.viewDocument(item);
                                            } else if (which == 1) {
                                                VaultActivity.this.exportDocument(item);
                                            } else if (which == 2) {
                                                VaultActivity.this.showSecureShareDialog(item);
                                            } else if (which == 3) {
                                                File raw = VaultActivity.this.getItemRawFile(item);
                                                if (raw != null) {
                                                    VaultActivity.this.shareFileUnencrypted(raw, "Share Document");
                                                }
                                            } else if (which == 4) {
                                                VaultActivity.this.startGhostTunnel(item);
                                            } else if (which == 5) {
                                                VaultActivity.this.enterSelectionMode();
                                                VaultActivity.this.toggleSelection(item.getId());
                                            } else if (which == 6) {
                                                VaultActivity.this.showVersionHistoryDialog(item);
                                            } else if (which == 7) {
                                                VaultActivity.this.startSingleItemBackup(item);
                                            } else if (which == 8) {
                                                VaultActivity.this.deleteItem(item.getId());
                                            }

                                        })
                                        .show();
                            }

                            return true;
                        });
                    } else if (item.getType() == 3) {
                        holder.layoutPassword.setVisibility(View.GONE);
                        holder.layoutMedia.setVisibility(View.GONE);
                        if (holder.layoutDocument != null) {
                            holder.layoutDocument.setVisibility(View.GONE);
                        }

                        if (holder.layoutNote != null) {
                            holder.layoutNote.setVisibility(View.VISIBLE);
                        }

                        if (holder.ivEdit != null) {
                            holder.ivEdit.setVisibility(View.VISIBLE);
                        }

                        // Notes preview their first 50 characters with three dots added when
                        // longer; shorter text, or null, is shown unchanged.
                        if (holder.tvNoteSnippet != null) {
                            String content = item.getNotes();
                            if (content != null && content.length() > 50) {
                                holder.tvNoteSnippet.setText(content.substring(0, 50) + "...");
                            } else {
                                holder.tvNoteSnippet.setText(content);
                            }
                        }

                        if (holder.ivEdit != null) {
                            holder.ivEdit.setOnClickListener((v) -> {
                                VaultActivity.this.openNoteEditor(item);
                            });
                        }

                        if (holder.ivTransfer != null) {
                            holder.ivTransfer.setOnClickListener((v) -> {
                                VaultActivity.this.showSecureNoteShareDialog(item);
                            });
                        }

                        holder.itemView.setOnClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                VaultActivity.this.openNoteEditor(item);
                            }

                        });
                        holder.itemView.setOnLongClickListener((v) -> {
                            if (VaultActivity.this.isSelectionMode) {
                                VaultActivity.this.toggleSelection(item.getId());
                            } else {
                                // The menu order must match the which checks below: 0 edit, 1
                                // encrypted share, 2 transfer, 3 selection, 4 history, 5 single
                                // backup, 6 delete.
                                CharSequence[] options = new CharSequence[]{"Edit Note", "Secure Share (Encrypted)", "Ghost Tunnel Transfer", "Select Multiple", "Version History \ud83d\udd52", "Single Item Backup", "Delete"};
                                new MaterialAlertDialogBuilder(this.context).setTitle(item.getTitle())
                                        .setItems(options, (d, which) -> {
                                            if (which == 0) {
                                                VaultActivity.this.openNoteEditor(item);
                                            } else if (which == 1) {
                                                VaultActivity.this.showSecureNoteShareDialog(item);
                                            } else if (which == 2) {
                                                VaultActivity.this.startGhostTunnel(item);
                                            } else if (which == 3) {
                                                VaultActivity.this.enterSelectionMode();
                                                VaultActivity.this.toggleSelection(item.getId());
                                            } else if (which == 4) {
                                                VaultActivity.this.showVersionHistoryDialog(item);
                                            } else if (which == 5) {
                                                VaultActivity.this.startSingleItemBackup(item);
                                            } else if (which == 6) {
                                                VaultActivity.this.deleteItem(item.getId());
                                            }

                                        })
                                        .show();
                            }

                            return true;
                        });
                    }

                    // Applies to grid cells and to list rows of these kinds; a layout without the
                    // icon leaves it null.
                    if (holder.ivDelete != null) {
                        holder.ivDelete.setOnClickListener((v) -> {
                            VaultActivity.this.deleteItem(item.getId());
                        });
                    }

                }
            }
        }

        /**
         * Finance mode adds one row for the header. Three entries give a count of 4, and an empty
         * finance list still reports 1, though loadItems hides the list in that case.
         */
        public int getItemCount() {
            return this.items.size() + (VaultActivity.this.isFinanceMode ? 1 : 0);
        }

        /**
         * Totals cover the items passed to setItems rather than the whole store, and an amount
         * that does not parse is skipped. Income of 100 and an expense of 40.25 show a balance of
         * $ 59.75 with the default symbol.
         */
        private void bindFinanceHeader(HeaderViewHolder holder) {
            SharedPreferences prefs = VaultActivity.this.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            String currency = prefs.getString("currency_symbol", "$");
            double totalIncome = 0.0;
            double totalExpense = 0.0;

            for (VaultItem item : this.items) {
                if (item.getType() == 6) {
                    try {
                        double amount = Double.parseDouble(item.getUsername());
                        // The same exact match on the third field as the row binding, so a
                        // category or account holding the word doesn't count as income.
                        String[] data = item.getPassword()
                                .split("\\|");
                        if (data.length >= 3 && "INCOME".equals(data[2])) {
                            totalIncome += amount;
                        } else {
                            totalExpense += amount;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            holder.tvTotalBalance.setText(String.format(Locale.getDefault(), "%s %.2f", currency, totalIncome - totalExpense));
            holder.tvTotalIncome.setText(String.format(Locale.getDefault(), "%s %.2f", currency, totalIncome));
            holder.tvTotalExpense.setText(String.format(Locale.getDefault(), "%s %.2f", currency, totalExpense));
        }

        /**
         * Holds the three total views of header_finance, filled by bindFinanceHeader.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView tvTotalBalance;
            TextView tvTotalIncome;
            TextView tvTotalExpense;

            HeaderViewHolder(View itemView) {
                super(itemView);
                this.tvTotalBalance = itemView.findViewById(R.id.tv_total_balance);
                this.tvTotalIncome = itemView.findViewById(R.id.tv_total_income);
                this.tvTotalExpense = itemView.findViewById(R.id.tv_total_expense);
            }
        }

        /**
         * One holder type for every item layout. Each field is looked up by id and stays null when
         * the inflated layout lacks that view, which is why bind code tests several of them before
         * use.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutCard;
            TextView tvTitle;
            ImageView ivSelection;
            TextView tvContactName;
            TextView tvContactPhone;
            TextView tvInitial;
            ImageView ivCall;
            ImageView ivThumbnail;
            ImageView ivPlay;
            LinearLayout layoutPassword;
            TextView tvUsername;
            TextView tvPassword;
            ImageView ivCopy;
            LinearLayout layoutMedia;
            ImageView ivDelete;
            ImageView ivEdit;
            ImageView ivTransfer;
            LinearLayout layoutDocument;
            ImageView ivFileIcon;
            TextView tvFileType;
            TextView tvFileExt;
            LinearLayout layoutNote;
            TextView tvNoteSnippet;
            LinearLayout layoutTotp;
            TextView tvTotpCode;
            ProgressBar progressTotp;
            TextView tvCardLabel;
            TextView tvCardNumber;
            TextView tvCardExpiry;
            TextView tvCardHolder;
            TextView tvCardBrand;
            Button btnTapToPay;
            TextView tvFinanceTitle;
            TextView tvFinanceAmount;
            TextView tvFinanceSubtitle;
            TextView tvFinanceDate;
            ImageView ivFinanceIcon;

            ViewHolder(View itemView) {
                super(itemView);
                this.tvTitle = itemView.findViewById(R.id.tvTitle);
                this.ivSelection = itemView.findViewById(R.id.ivSelection);
                this.tvContactName = itemView.findViewById(R.id.tv_contact_name);
                this.tvContactPhone = itemView.findViewById(R.id.tv_contact_phone);
                this.tvInitial = itemView.findViewById(R.id.tv_initial);
                this.ivCall = itemView.findViewById(R.id.iv_call);
                this.ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
                this.ivPlay = itemView.findViewById(R.id.ivPlay);
                this.layoutPassword = itemView.findViewById(R.id.layoutPassword);
                this.tvUsername = itemView.findViewById(R.id.tvUsername);
                this.tvPassword = itemView.findViewById(R.id.tvPassword);
                this.ivCopy = itemView.findViewById(R.id.ivCopy);
                this.layoutMedia = itemView.findViewById(R.id.layoutMedia);
                this.ivDelete = itemView.findViewById(R.id.ivDelete);
                this.ivEdit = itemView.findViewById(R.id.ivEdit);
                this.ivTransfer = itemView.findViewById(R.id.ivTransfer);
                this.layoutDocument = itemView.findViewById(R.id.layoutDocument);
                this.ivFileIcon = itemView.findViewById(R.id.ivFileIcon);
                this.tvFileType = itemView.findViewById(R.id.tvFileType);
                this.tvFileExt = itemView.findViewById(R.id.tvFileExt);
                this.layoutNote = itemView.findViewById(R.id.layoutNote);
                this.tvNoteSnippet = itemView.findViewById(R.id.tvNoteSnippet);
                this.layoutTotp = itemView.findViewById(R.id.layoutTotp);
                this.tvTotpCode = itemView.findViewById(R.id.tvTotpCode);
                this.progressTotp = itemView.findViewById(R.id.progressTotp);
                this.tvCardLabel = itemView.findViewById(R.id.tv_card_label);
                this.tvCardNumber = itemView.findViewById(R.id.tv_card_number_masked);
                this.tvCardExpiry = itemView.findViewById(R.id.tv_card_expiry);
                this.tvCardHolder = itemView.findViewById(R.id.tv_card_holder);
                this.tvCardBrand = itemView.findViewById(R.id.tv_card_brand);
                this.btnTapToPay = itemView.findViewById(R.id.btn_tap_to_pay);
                this.tvFinanceTitle = itemView.findViewById(R.id.tv_finance_title);
                this.tvFinanceAmount = itemView.findViewById(R.id.tv_finance_amount);
                this.tvFinanceSubtitle = itemView.findViewById(R.id.tv_finance_subtitle);
                this.tvFinanceDate = itemView.findViewById(R.id.tv_finance_date);
                this.ivFinanceIcon = itemView.findViewById(R.id.iv_finance_icon);
            }
        }
    }
}
