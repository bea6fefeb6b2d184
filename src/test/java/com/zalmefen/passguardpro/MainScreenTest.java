/*
 * Robolectric tests that drive MainActivity, and the screens it opens, as a user with a valid
 * license. setUp installs the key store stub and saves a license that ends a day later. Each test
 * seeds "app_prefs" flags or vault items first, because the screen reads them while starting, and
 * then builds the activity with main(). Clicks and drawer actions are each followed by draining
 * the main looper, so that posted work, started activities and dialogs exist before the asserts.
 * Biometric outcomes are either switched off with noBiometrics or answered through
 * ShadowBiometricPrompt on its current session.
 */
package com.zalmefen.passguardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.IntruderManager;
import com.zalmefen.passguardpro.utils.LicenseManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The main screen as a licensed user sees it: analyzer, generator, dashboard, drawer and vault unlock. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new instance for each test, so this context and the prefs below are fetched
     * anew per test.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same preference file name the app reads; mode 0 is MODE_PRIVATE. Tests write flags here
     * with commit, so the values are stored before the activity is built.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("app_prefs", 0);

    @Before
    public void setUp() {
        // Installed before the license is saved and before any test creates a manager, so
        // everything built later finds the stub in place.
        AndroidKeyStoreStub.install();
        // Expiry is now plus 86,400,000 ms, which is 24 hours, so the license stays valid for the
        // whole test and the main screen opens licensed.
        new LicenseManager(context).saveLicense(System.currentTimeMillis() + 86_400_000L);
    }

    /**
     * setup() runs the activity through create, start and resume; the idle afterwards runs what it
     * posted while starting, such as dashboard counts or an app lock prompt.
     */
    private static MainActivity main() {
        return idle(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Returns its argument so calls can be wrapped. In idle(button.performClick()) the argument is
     * evaluated before the body, so the click runs first, then the looper is drained and the
     * click's result passed back.
     */
    private static <T> T idle(T any) {
        shadowOf(Looper.getMainLooper()).idle();
        return any;
    }

    /**
     * Makes the shadowed BiometricManager report that it cannot authenticate. It must run before
     * the screen is built or the drawer entry is chosen; in the drawer test this lets vault
     * entries start their screen with no prompt session.
     */
    private void noBiometrics() {
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    /**
     * performIdentifierAction runs the item's handler as a tap would, with no flags; idling
     * afterwards lets the handler's started activity, dialog or toast be recorded.
     */
    private static void selectDrawer(Activity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(id, 0);
        idle(nav);
    }

    /**
     * The cast assumes an androidx AlertDialog. ShadowDialog returns the most recently shown
     * dialog even after it is dismissed, which is why isShowing can be checked on it.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void analyzerShowsResultAndRefusesEmptyField() {
        MainActivity activity = main();
        EditText field = activity.findViewById(R.id.etPassword);
        // An empty field must be refused: the field gets an error and the result card stays GONE.
        activity.findViewById(R.id.btnAnalyze).performClick();
        assertNotNull(field.getError());
        assertEquals(View.GONE, activity.findViewById(R.id.cardResult).getVisibility());

        field.setText("password");
        activity.findViewById(R.id.btnAnalyze).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardResult).getVisibility());
        // Only the end of the strength label is compared, so any prefix before "Compromised"
        // passes; the same input also makes the breach warning visible.
        assertTrue(((TextView) activity.findViewById(R.id.tvStrength)).getText().toString().endsWith("Compromised"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvBreachWarning).getVisibility());
    }

    @Test
    public void generatorUsesTickedClassesAndCopies() {
        MainActivity activity = main();
        // Unticks three classes and leaves cbNumbers as the only one; the test relies on it being
        // ticked at start.
        for (int id : new int[]{R.id.cbUppercase, R.id.cbLowercase, R.id.cbSymbols}) {
            ((CheckBox) activity.findViewById(id)).setChecked(false);
        }
        activity.findViewById(R.id.btnGenerate).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutGenerated).getVisibility());
        String password = ((TextView) activity.findViewById(R.id.etGeneratedPassword)).getText().toString();
        // The password doubles as the failure message; the pattern checks both the length, 16, and
        // that every character is a digit.
        assertTrue(password, password.matches("[0-9]{16}"));

        // The copy action is the end icon of the material text input layout around the generated
        // field; its click must put exactly the shown text on the clipboard.
        activity.findViewById(R.id.layoutGenerated).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((CheckBox) activity.findViewById(R.id.cbNumbers)).setChecked(false);
        // With all four classes unticked, generating is refused with a toast.
        activity.findViewById(R.id.btnGenerate).performClick();
        assertEquals("Select at least one option", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dashboardCountsItemsAndShowsBackupWrittenByBackupScreen() throws Exception {
        // Items are saved before main() so the dashboard counts them on start.
        VaultManager vault = new VaultManager(context);
        long now = System.currentTimeMillis();
        // A fresh item whose password is "password" counts as compromised but not stale.
        vault.saveItem(new VaultItem("1", "Mail", "me", "password", "", now));
        // Dated 200 days back (200 × 86,400,000 ms), this item is stale, while its strong password
        // keeps it out of the compromised count, so each counter reads 1.
        vault.saveItem(new VaultItem("2", "Bank", "me", "Xk9#mPq2$vLw8!tR", "", now - 200L * 86_400_000L));
        MainActivity activity = main();
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvCompromisedCount)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.tvStaleCount)).getText().toString());
        // With no backup recorded the label reads "Never".
        assertEquals("Never", ((TextView) activity.findViewById(R.id.tvLastBackupDays)).getText().toString());

        // Switched off before BackupActivity is built, so creating the backup needs no prompt.
        noBiometrics();
        BackupActivity backup = idle(Robolectric.buildActivity(BackupActivity.class).setup().get());
        backup.findViewById(R.id.btn_create_backup).performClick();
        ((EditText) latestDialog().findViewById(R.id.et_backup_password)).setText("s3cret");
        // Confirming the password dialog makes the backup screen start a CREATE_DOCUMENT picker
        // for a result.
        idle(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowActivity.IntentForResult pick = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        File file = new File(context.getCacheDir(), "backup.enc");
        // Answering the picker with a file Uri in the cache makes the screen write the encrypted
        // backup there; the idle lets that finish before the size check.
        shadowOf(backup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle(backup);
        assertTrue(file.length() > 0);

        // A newly built main screen reads the time the backup screen recorded; a backup made the
        // same day shows "0d".
        assertEquals("0d", ((TextView) main().findViewById(R.id.tvLastBackupDays)).getText().toString());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // Without biometrics each vault entry starts VaultActivity at once, so the next started
        // intent is the drawer's.
        noBiometrics();
        MainActivity activity = main();
        // Each row holds the menu item, the expected screen, and a boolean extra that must be
        // true, or null for none. The eight VaultActivity rows are checked apart only through that
        // extra.
        Object[][] entries = {
                {R.id.nav_vault, VaultActivity.class, null}, {R.id.nav_photos, VaultActivity.class, "TRIGGER_IMPORT"},
                {R.id.nav_videos, VaultActivity.class, "IS_VIDEO"}, {R.id.nav_documents, VaultActivity.class, "IS_DOCUMENT"},
                {R.id.nav_notes, VaultActivity.class, "IS_NOTE"}, {R.id.nav_contacts, VaultActivity.class, "IS_CONTACT"},
                {R.id.nav_cards, VaultActivity.class, "IS_CARD"}, {R.id.nav_finance, VaultActivity.class, "IS_FINANCE"},
                {R.id.nav_ghost_tunnel, GhostTunnelActivity.class, null}, {R.id.nav_audit, SecurityAuditActivity.class, null},
                {R.id.nav_intruder_logs, IntruderLogsActivity.class, null}, {R.id.nav_backup, BackupActivity.class, null},
                {R.id.nav_settings, SettingsActivity.class, null}, {R.id.nav_guide, UserGuideActivity.class, null}};
        for (Object[] entry : entries) {
            selectDrawer(activity, (Integer) entry[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
            if (entry[2] != null) assertTrue((String) entry[2], started.getBooleanExtra((String) entry[2], false));
            // The target is built from the very intent the drawer started, so its extras reach it;
            // asSubclass gives buildActivity the Activity class type it needs.
            Activity screen = idle(Robolectric.buildActivity(((Class<?>) entry[1]).asSubclass(Activity.class), started).setup().get());
            // A screen that rejected its intent would already be finishing after setup; the simple
            // class name is the failure message.
            assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
            // Started activities, whoever starts them, go into one queue that is read here through
            // the main activity's shadow. Emptying it keeps the next row reading the drawer's own
            // intent.
            while (shadowOf(activity).getNextStartedActivity() != null) { } // what the screen itself starts
        }

        selectDrawer(activity, R.id.nav_developer);
        AlertDialog developer = latestDialog();
        ArrayList<View> ok = new ArrayList<>();
        // The developer dialog's OK is found by its text in the dialog window and the first match
        // is clicked; the dialog must then be closed.
        developer.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        idle(ok.get(0).performClick());
        assertFalse(developer.isShowing());
        selectDrawer(activity, R.id.nav_privacy);
        // The privacy entry opens a dialog whose title is the privacy_policy_title string.
        assertEquals(context.getString(R.string.privacy_policy_title),
                ((TextView) latestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        selectDrawer(activity, R.id.nav_rate);
        assertEquals("Please rate us 5 stars!", ShadowToast.getTextOfLatestToast());
        selectDrawer(activity, R.id.nav_home);
        // The queue was emptied in the loop, so any intent found here could only come from the
        // home selection, which must start nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appLockHidesContentUntilPromptSucceedsAndFailureCloses() {
        // Set before main() because the lock is applied while the activity starts; commit stores
        // it at once.
        prefs.edit().putBoolean("app_lock_enabled", true).commit();
        MainActivity activity = main();
        View content = activity.findViewById(R.id.drawer_layout);
        // While the prompt is up the content is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, content.getVisibility());
        // Another looper pass before answering, so a prompt posted during start is the current
        // session.
        idle(activity);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(activity);
        assertEquals(View.VISIBLE, content.getVisibility());

        // The flag is still set, so this second instance prompts again, and its prompt is the
        // session answered below; cancelling it must close the screen.
        MainActivity other = main();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle(other);
        assertTrue(other.isFinishing());
    }

    @Test
    public void duressPinOpensFakeVaultAnyOtherPinAsksBiometric() {
        // The duress PIN is kept in the vault store and set before the screen starts; biometrics
        // stay available here, unlike in the drawer test.
        new VaultManager(context).setDuressPin("2468");
        MainActivity activity = main();
        // "2468" is the duress PIN and "1111" any other PIN.
        for (String pin : new String[]{"2468", "1111"}) {
            selectDrawer(activity, R.id.nav_vault);
            ((EditText) latestDialog().findViewById(R.id.et_backup_password)).setText(pin);
            // The PIN dialog reuses the backup password field id.
            idle(latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            // Only a non-duress PIN leads to a biometric prompt, answered here; the duress PIN
            // starts the vault without one.
            if (!pin.equals("2468")) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            // idle wraps the shadow, so the looper runs before the started intent is read.
            Intent started = idle(shadowOf(activity)).getNextStartedActivity();
            assertEquals(VaultActivity.class.getName(), started.getComponent().getClassName());
            // The fake vault flag is true for the duress PIN and false for the other.
            assertEquals(pin.equals("2468"), started.getBooleanExtra("USE_FAKE_VAULT", false));
        }
    }

    @Test
    public void failedVaultUnlocksAreCountedCapturedAndWarnBeforeSelfDestruct() {
        // Limit 5 with intruder capture on; the camera grant lets each failure record an intruder
        // log.
        prefs.edit().putInt("destruct_limit", 5).putBoolean("intruder_capture_enabled", true).commit();
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = main();
        // Expected toasts for failures 1 to 4, where null means none. With a limit of 5, the
        // warning appears once 2 or fewer attempts remain, e.g. 5 − 3 = 2 at the third failure.
        String[] warnings = {null, null, "CRITICAL: 2 attempts remaining before SELF-DESTRUCT",
                "CRITICAL: 1 attempts remaining before SELF-DESTRUCT"};
        for (int failed = 1; failed <= 4; failed++) {
            // Clearing toasts makes a round that shows none read as null instead of the previous
            // round's text.
            ShadowToast.reset();
            selectDrawer(activity, R.id.nav_vault);
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
            idle(activity);
            assertEquals(failed, prefs.getInt("failed_attempts", 0));
            assertEquals(warnings[failed - 1], ShadowToast.getTextOfLatestToast());
            // There is one intruder log per failure.
            assertEquals(failed, new IntruderManager(context).getLogs().size());
        }
        // Four failures stay below the limit of 5, so the screen is still open.
        assertFalse(activity.isFinishing());

        selectDrawer(activity, R.id.nav_vault);
        idle(activity);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(activity);
        // Success resets the counter to 0; the -1 default proves 0 is really stored rather than
        // missing.
        assertEquals(0, prefs.getInt("failed_attempts", -1));
        assertEquals(VaultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With the limit set to 0, a cancelled prompt leaves the counter at 0 instead of counting
        // up.
        prefs.edit().putInt("destruct_limit", 0).commit();
        selectDrawer(activity, R.id.nav_vault);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle(activity);
        assertEquals(0, prefs.getInt("failed_attempts", -1));
    }
}
