/*
 * Robolectric tests that import pictures and files into the photo and document vaults and then
 * view, export, share under a password, hide inside another image, zip and unzip them. Each test
 * opens its vault through MainActivity's drawer with openVault, answers pickers with pick, drives
 * dialogs with choose, press and enter, and waits for background work with await. Every test image
 * gets its own width, so decoding a result and comparing widths shows which picture came through
 * each round of encryption. Native graphics mode makes bitmaps really encode and decode.
 */
package com.zalmefen.passguardpro;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.BackupCrypto;
import com.zalmefen.passguardpro.utils.LicenseManager;
import com.zalmefen.passguardpro.utils.MediaManager;
import com.zalmefen.passguardpro.utils.SecureShareManager;
import com.zalmefen.passguardpro.utils.StegoManager;
import com.zalmefen.passguardpro.utils.VaultManager;
import com.zalmefen.passguardpro.utils.ZipManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Photo and document vaults and the import of a shared file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaVaultTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp, after the key store stub, and read by the tests to see what the activities
     * stored.
     */
    private VaultManager vaultManager;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        LaunchTest.forgetFileProviderRoots();
        vaultManager = new VaultManager(context);
        new LicenseManager(context).saveLicense(System.currentTimeMillis() + 86_400_000L);
        // No enrolled biometric: BiometricHelper goes straight on.
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    @Test
    public void photoIsImportedViewedExportedSharedAndHiddenInAnImage() throws Exception {
        VaultActivity vault = openVault(R.id.nav_photos);
        vault.findViewById(R.id.fabAdd).performClick();
        // Picks the gallery import from the options the add button opened; the next step answers
        // the picker it starts.
        choose("Import from Gallery");
        pick(vault, image("beach.jpg", 48));
        // The title dialog appears only after the import's background work, so it is polled for.
        await(() -> dialog().findViewById(R.id.etTitle) != null);
        ((EditText) dialog().findViewById(R.id.etTitle)).setText("Beach");
        press(BUTTON_POSITIVE);
        press(BUTTON_NEGATIVE); // keep the original
        // The stored title is what was typed, not the file name.
        assertEquals("Beach", vaultManager.getItems().get(0).getTitle());

        RecyclerView list = vault.findViewById(R.id.rvVault);
        // Tapping the row starts a viewer whose data must be readable through the content resolver
        // and decode to the 48-pixel picture.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(vault).getNextStartedActivity();
        assertEquals("image/*", view.getType());
        assertEquals(48, width(context.getContentResolver().openInputStream(view.getData())));

        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The export's insert into Downloads is expected to get id 1; registering that Uri
        // captures the bytes the export writes.
        shadowOf(context.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), exported);
        longPress(list, "Export to Gallery");
        assertEquals("Anonymized Export: Success (Year 2000)", ShadowToast.getTextOfLatestToast());
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // Both dates carry the same fixed instant, date_added in seconds and datetaken in
        // milliseconds (× 1000), whatever the photo's own date.
        assertEquals(946684800L, (long) values.getAsLong("date_added"));
        assertEquals(946684800000L, (long) values.getAsLong("datetaken"));
        // The exported bytes still decode to the 48-pixel picture.
        assertEquals(48, width(new ByteArrayInputStream(exported.toByteArray())));

        longPress(list, "Secure Share");
        // Confirming the share password starts a chooser whose wrapped send intent carries the
        // .pgp file.
        enter("share-pass", BUTTON_POSITIVE);
        Intent send = shadowOf(vault).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pgp", send.getType());
        Uri pgp = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decrypting the shared stream with the same password must give back the 48-pixel picture.
        assertEquals(48, width(new FileInputStream(SecureShareManager.decryptSharedFile(context, pgp, "share-pass"))));

        // Stealth backup asks in turn for a cover picture, a password and a place to write; the
        // 64-pixel cover keeps cover and hidden item apart by width.
        longPress(list, "Stealth Backup");
        pick(vault, image("cover.jpg", 64));
        enter("hide-pass", BUTTON_POSITIVE);
        File hidden = new File(context.getCacheDir(), "hidden.jpg");
        pick(vault, Uri.fromFile(hidden));
        assertEquals("Stealth Item Backup created!", ShadowToast.getTextOfLatestToast());
        // The written file decodes as the 64-pixel cover, yet its hidden data, decrypted with the
        // password, is a JSON array of items with the Beach item first.
        assertEquals(64, width(new FileInputStream(hidden)));
        String json = BackupCrypto.decrypt(StegoManager.extractData(context, Uri.fromFile(hidden)), "hide-pass");
        assertEquals("Beach", new Gson().fromJson(json, VaultItem[].class)[0].getTitle());
    }

    @Test
    public void documentSharedSecurelyComesBackOnlyWithItsPassword() throws Exception {
        VaultActivity vault = openVault(R.id.nav_documents);
        vault.findViewById(R.id.fabAdd).performClick();
        choose("Import Document");
        // A JPEG serves as a document here; only its name and extension are checked.
        pick(vault, image("scan.jpg", 40));
        await(() -> dialog().findViewById(R.id.etTitle) != null);
        press(BUTTON_POSITIVE); // title stays the file name
        // Negative keeps the original, as in the photo test.
        press(BUTTON_NEGATIVE);
        VaultItem document = vaultManager.getItems().get(0);
        assertEquals("scan.jpg", document.getTitle());
        // The extension is taken from the file name.
        assertEquals("jpg", document.getFileExtension());

        longPress(vault.findViewById(R.id.rvVault), "Secure Share");
        enter("doc-pass", BUTTON_POSITIVE);
        Intent send = shadowOf(vault).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The .pgp stream the share hands to other apps.
        Uri pgp = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // Another app opens the .pgp: the splash screen forwards it to the main screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, pgp)).setup().get();
        // Advances the clock 3 s so the splash screen's delayed start of the main screen runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The main screen built from the splash's forwarded intent asks for the file's password.
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        enter("wrong-pass", BUTTON_POSITIVE);
        assertEquals("Failed to decrypt. Wrong password?", ShadowToast.getTextOfLatestToast());
        // A wrong password imports nothing; the vault still holds only the document.
        assertEquals(1, vaultManager.getItems().size());

        // A second try, through a new main screen built from the next queued intent, with the
        // right password.
        Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        enter("doc-pass", BUTTON_POSITIVE);
        // The decrypted file is stored as a photo: a new item of type 1 whose picture is the
        // 40-pixel original.
        choose("Photo");
        await(() -> vaultManager.getItems().size() == 2);
        VaultItem photo = vaultManager.getItems().get(1);
        assertEquals(1, photo.getType());
        assertEquals(40, width(new FileInputStream(MediaManager.getDecryptedFile(context, photo.getMediaPath()))));
    }

    @Test
    public void selectedPhotosBundleIntoASecureZipThatExtractsBackAfterDelete() throws Exception {
        VaultActivity photos = openVault(R.id.nav_photos);
        photos.findViewById(R.id.fabAdd).performClick();
        choose("Import from Storage");
        // For two files, pick sends the first as data and both in the clip data.
        pick(photos, image("a.jpg", 30), image("b.jpg", 31));
        // The list shows both once the import is done, together with the shredder offer.
        await(() -> ((RecyclerView) photos.findViewById(R.id.rvVault)).getAdapter().getItemCount() == 2);
        press(BUTTON_NEGATIVE); // keep the originals
        Toolbar toolbar = photos.findViewById(R.id.toolbar);
        // clickMenuItem runs the options item as a tap would. In selection mode a row tap selects
        // that row, and the toolbar title counts the selection.
        shadowOf(photos).clickMenuItem(R.id.action_select);
        ((RecyclerView) photos.findViewById(R.id.rvVault)).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("1 selected", toolbar.getTitle().toString());
        shadowOf(photos).clickMenuItem(R.id.action_select_all);
        assertEquals("2 selected", toolbar.getTitle().toString());
        // A name the archive can't be written under fails, and closes the dialog, and leaves no
        // plaintext copy behind.
        shadowOf(photos).clickMenuItem(R.id.action_zip);
        enter("Trip/2024", BUTTON_POSITIVE);
        // Zipping runs off the main thread, so the exact failure toast is polled for.
        await(() -> "Failed to create ZIP: Could not write the archive".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog().isShowing());
        for (VaultItem item : vaultManager.getItems()) {
            // For each item, the name checked is temp_ plus the stored media file's name, in the
            // cache.
            assertFalse(new File(context.getCacheDir(), "temp_" + new File(item.getMediaPath()).getName()).exists());
        }
        shadowOf(photos).clickMenuItem(R.id.action_zip);
        // A plain name succeeds, and the archive becomes a vault item of its own.
        enter("Bundle", BUTTON_POSITIVE);
        await(() -> "Secure ZIP Created!".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(photos).clickMenuItem(R.id.action_select);
        shadowOf(photos).clickMenuItem(R.id.action_select_all);
        // All photos are selected and deleted, confirmed below; only the zip item stays, and
        // leaving selection mode restores the title.
        shadowOf(photos).clickMenuItem(R.id.action_delete);
        press(BUTTON_POSITIVE);
        List<VaultItem> left = vaultManager.getItems();
        assertEquals(1, left.size());
        assertEquals("zip", left.get(0).getFileExtension());
        assertEquals("Secure Photos", toolbar.getTitle().toString());

        // The zip shows in the documents vault; tapping it offers extraction once the options list
        // is up.
        VaultActivity documents = openVault(R.id.nav_documents);
        ((RecyclerView) documents.findViewById(R.id.rvVault)).findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> dialog().isShowing() && dialog().getListView() != null);
        choose("Extract/Unzip to Vault");
        // Extraction adds both pictures back, making three items in all.
        await(() -> vaultManager.getItems().size() == 3);
        VaultItem restored = vaultManager.getItems().get(1);
        assertEquals(1, restored.getType());
        // Either picture may sit at index 1; at least 30 covers both the 30- and the 31-pixel one.
        assertTrue(width(new FileInputStream(MediaManager.getDecryptedFile(context, restored.getMediaPath()))) >= 30);
    }

    @Test
    public void encryptedArchiveUnzipsIntoTheVaultOnlyWithItsPassword() throws Exception {
        VaultActivity documents = openVault(R.id.nav_documents);
        // The .pgp archive another device shared.
        File zip = ZipManager.createZip(context, List.of(image("c.jpg", 32).getPath()), "Trip");
        // Encrypted with zip-pass; the test then picks it from secure_share/Trip.zip.pgp in the
        // cache, where the file is expected to be written.
        SecureShareManager.encryptAndShare(documents, zip.getPath(), "zip-pass", "Trip.zip");
        documents.findViewById(R.id.fabAdd).performClick();
        choose("Import Document");
        pick(documents, Uri.fromFile(new File(context.getCacheDir(), "secure_share/Trip.zip.pgp")));
        await(() -> dialog().findViewById(R.id.etTitle) != null);
        press(BUTTON_POSITIVE);
        press(BUTTON_NEGATIVE);
        // The import keeps the file as it is, with extension pgp.
        assertEquals("pgp", vaultManager.getItems().get(0).getFileExtension());

        RecyclerView list = documents.findViewById(R.id.rvVault);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opening a .pgp item asks for its password; a wrong one shows the failure toast and
        // imports nothing.
        enter("wrong-pass", BUTTON_POSITIVE);
        await(() -> "Decryption failed: Wrong password or corrupt file.".equals(ShadowToast.getTextOfLatestToast()));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        enter("zip-pass", BUTTON_POSITIVE);
        // With the right password the options list opens, and extraction is chosen from it.
        await(() -> dialog().isShowing() && dialog().getListView() != null);
        choose("Extract/Unzip to Vault");
        await(() -> vaultManager.getItems().size() == 2);
        VaultItem photo = vaultManager.getItems().get(1);
        assertEquals(1, photo.getType());
        // The extracted picture is the 32-pixel original.
        assertEquals(32, width(new FileInputStream(MediaManager.getDecryptedFile(context, photo.getMediaPath()))));
    }

    /**
     * Goes through MainActivity because the drawer entry builds the intent, with its category
     * extras, that VaultActivity needs; with biometrics off from setUp, that intent is started for
     * result at once.
     */
    static VaultActivity openVault(int navItem) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        // Runs what the vault posted while starting before the test uses it.
        idle();
        return vault;
    }

    static Uri image(String name, int width) throws Exception {
        // Fixed height 24 with the given width; only the width is compared later, so each test
        // image gets its own width.
        Bitmap bitmap = Bitmap.createBitmap(width, 24, Bitmap.Config.ARGB_8888);
        // Written to the app's external files directory and returned as a file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90 is lossy, but the pixel dimensions stay exact, which is all that is
            // checked.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    static int width(InputStream in) throws Exception {
        // The stream is closed after decoding; if the input is not an image, decodeStream returns
        // null and getWidth fails the test.
        try (InputStream stream = in) {
            return BitmapFactory.decodeStream(stream).getWidth();
        }
    }

    /** Answers the picker the activity started last with the given files. */
    static void pick(Activity activity, Uri... uris) {
        // The first Uri always goes in as data, for code that reads a single result.
        Intent data = new Intent().setData(uris[0]);
        if (uris.length > 1) {
            // For several files the clip holds all of them, the first included: pick(a, b) gives
            // data a and clip [a, b].
            data.setClipData(ClipData.newRawUri(null, uris[0]));
            for (int i = 1; i < uris.length; i++) data.getClipData().addItem(new ClipData.Item(uris[i]));
        }
        // Answers the intent the activity last started for result, taking it from the queue; the
        // idle then runs the activity's handling of the result.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        idle();
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, even if dismissed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void choose(String option) {
        // Clicks the first list row whose text contains option, so part of a label is enough.
        shadowOf(dialog().getListView()).clickFirstItemContainingText(option);
        idle();
    }

    static void press(int button) {
        // If the latest dialog lacks that button, getButton gives null and the click fails the
        // test.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Types into the password dialog and presses a button. */
    static void enter(String text, int button) {
        ((EditText) dialog().findViewById(R.id.et_backup_password)).setText(text);
        // Types into the et_backup_password field, the id the app's password dialogs share.
        press(button);
    }

    static void longPress(RecyclerView list, String option) {
        // Always the row at adapter position 0.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        choose(option);
    }

    static void idle() {
        // Runs only the tasks due now; delayed ones keep waiting.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets background work finish: polls the main looper until done or 20 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms, which is 20 s. Each sleep lets background threads work, and
        // each idle runs what they posted to the main thread.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        // A condition still false after the last round fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
