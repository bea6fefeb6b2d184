/*
 * Exercises BackupActivity end to end. It opens the screen from MainActivity's drawer, creates an
 * encrypted backup file or a JPEG that carries the vault, then restores from it with right or
 * wrong passwords and the Merge or Overwrite option. Picker, password and option steps go through
 * MediaVaultTest's helpers. The vault is read back as a list of ids through the same VaultManager
 * that setUp fills with items a and b. setUp also stores a one-day licence and makes biometrics
 * report that they can't authenticate.
 */
package com.zalmefen.passguardpro;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.zalmefen.passguardpro.MediaVaultTest.choose;
import static com.zalmefen.passguardpro.MediaVaultTest.enter;
import static com.zalmefen.passguardpro.MediaVaultTest.image;
import static com.zalmefen.passguardpro.MediaVaultTest.pick;
import static com.zalmefen.passguardpro.MediaVaultTest.width;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;

import com.google.android.material.navigation.NavigationView;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.LicenseManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/** The backup screen: encrypted file and stealth image, written and restored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared with the activities, which read and write the same app storage, so ids() sees what a
     * restore did.
     */
    private VaultManager vaultManager;

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        vaultManager = new VaultManager(context);
        // A licence valid for a day keeps MainActivity open in openBackup instead of sending it to
        // activation.
        new LicenseManager(context).saveLicense(System.currentTimeMillis() + 86_400_000L);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // Saved in this order, so ids() starts as [a, b] and the backups below hold exactly these
        // two items.
        vaultManager.saveItem(new VaultItem("a", "Bank", "ann", "pw-1", "", 1L));
        vaultManager.saveItem(new VaultItem("b", "Mail", "ann", "pw-2", "", 2L));
    }

    @Test
    public void backupFileRestoresByMergeAndOverwriteButNotWithAWrongPassword() throws Exception {
        BackupActivity backup = openBackup();
        backup.findViewById(R.id.btn_create_backup).performClick();
        enter("backup-pass", BUTTON_POSITIVE);
        // The file handed to the picker as the save target; the restores later read the same path.
        File file = new File(context.getCacheDir(), "passguard_backup.enc");
        pick(backup, Uri.fromFile(file));
        assertEquals("Encrypted backup created successfully", ShadowToast.getTextOfLatestToast());

        vaultManager.deleteItem("a");
        vaultManager.saveItem(new VaultItem("c", "Shop", "ann", "pw-3", "", 3L));
        // A wrong password with Overwrite must leave the vault as it was, [b, c], with a not
        // brought back.
        restore(backup, R.id.btn_restore_backup, Uri.fromFile(file), "wrong-pass", "Overwrite");
        assertEquals("Incorrect password or invalid backup", ShadowToast.getTextOfLatestToast());
        assertEquals("[b, c]", ids());
        // Merge keeps c and adds a at the end, giving [b, c, a], while the toast counts the
        // backup's 2 items.
        restore(backup, R.id.btn_restore_backup, Uri.fromFile(file), "backup-pass", "Merge");
        assertEquals("Restored 2 items successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("[b, c, a]", ids());
        // Overwrite replaces the whole vault with the backup: c is gone and the order is the
        // backup's, [a, b].
        restore(backup, R.id.btn_restore_backup, Uri.fromFile(file), "backup-pass", "Overwrite");
        assertEquals("[a, b]", ids());
    }

    @Test
    public void stealthImageBackupRestoresTheVault() throws Exception {
        BackupActivity backup = openBackup();
        backup.findViewById(R.id.btn_create_stealth_backup).performClick();
        // An 80-pixel-wide JPEG cover. The stealth output must decode at the same width, so it
        // still reads as the same picture.
        Uri cover = image("cover.jpg", 80);
        pick(backup, cover);
        enter("image-pass", BUTTON_POSITIVE);
        File photo = new File(context.getCacheDir(), "secure_photo_backup.jpg");
        pick(backup, Uri.fromFile(photo));
        assertEquals("Stealth Image Backup created!", ShadowToast.getTextOfLatestToast());
        assertEquals(80, width(new FileInputStream(photo)));

        // The untouched cover carries no backup, so restoring from it must say so and change
        // nothing.
        restore(backup, R.id.btn_restore_stealth, cover, "image-pass", "Merge");
        assertEquals("No stealth data found in this image", ShadowToast.getTextOfLatestToast());
        // Emptying the vault first makes [a, b] afterwards come only from the image.
        vaultManager.deleteItem("a");
        vaultManager.deleteItem("b");
        restore(backup, R.id.btn_restore_stealth, Uri.fromFile(photo), "image-pass", "Merge");
        assertEquals("[a, b]", ids());
    }

    private BackupActivity openBackup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_backup, 0);
        // Robolectric doesn't launch started activities, so BackupActivity is built from the
        // intent MainActivity started.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        MediaVaultTest.idle(); // the authentication posted by onCreate
        return backup;
    }

    /**
     * The steps follow the screen's order: button, file picker, password dialog, then the Merge or
     * Overwrite choice.
     */
    private static void restore(BackupActivity backup, int button, Uri uri, String password, String option) {
        backup.findViewById(button).performClick();
        pick(backup, uri);
        enter(password, BUTTON_POSITIVE);
        choose(option);
    }

    private String ids() {
        List<String> ids = new ArrayList<>();
        // Ids in the order getItems returns them, as a string such as [a, b] for one-line
        // comparisons.
        for (VaultItem item : vaultManager.getItems()) ids.add(item.getId());
        return ids.toString();
    }
}
