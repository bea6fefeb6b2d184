/*
 * Robolectric tests for the secondary screens: note editing with auto-lock and sharing, the
 * security audit, intruder logs, settings, the launcher disguise, the guide, the autofill service
 * and timed clipboard clearing. setUp installs the key store stub and a license that ends a day
 * later. Each test seeds items with password() or writes prefs directly, opens the screen with
 * open() and drives it with clicks and the dialog helpers. The main looper is paused, so idle(ms)
 * both advances its clock and runs the tasks due; timed behaviour is checked by idling to just
 * before and just after its delay. List rows are reached through row(), which lays the list out
 * first.
 */
package com.zalmefen.passguardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalmefen.passguardpro.model.IntruderLog;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.services.MyAutofillService;
import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.BackupCrypto;
import com.zalmefen.passguardpro.utils.IntruderManager;
import com.zalmefen.passguardpro.utils.LicenseManager;
import com.zalmefen.passguardpro.utils.VaultManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screens the drawer and settings open: notes, audit, intruder logs, settings, disguise, guide, autofill, clipboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStub.install();
        LaunchTest.forgetFileProviderRoots();
        // The expiry is a day ahead (86,400,000 ms), so the license stays valid during the test.
        new LicenseManager(ctx).saveLicense(System.currentTimeMillis() + 86_400_000L);
    }

    private static void idle(long ms) {
        // idleFor moves the looper clock forward by ms and runs every task due by then; idle(0)
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static AlertDialog dialog() {
        // Idles first, so a dialog shown by posted work is already there; the result is null when
        // no dialog was shown, which the clipboard test checks.
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(int which) {
        // performItemClick with no view, and with the position also passed as the id, fires the
        // list's click listener as a tap on that row would.
        dialog().getListView().performItemClick(null, which, which);
        idle(0);
    }

    private static void clickButton(AlertDialog dialog, int which) {
        // Idles after the click, so the button's work and any dialog or toast it posts are done.
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** The row at position, after a layout pass of the list. */
    private static View row(Activity activity, int listId, int position) {
        // Measures and lays the list out at exactly 1080 × 2000 px; without a layout pass no
        // holders are bound and findViewHolderForAdapterPosition returns null. Only rows that fit
        // in that height can be found.
        RecyclerView rv = activity.findViewById(listId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume with the given intent; the idle runs what the
        // screen posted while starting.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(0);
        return activity;
    }

    private VaultItem password(String title, String user, String pass, long time) {
        // The id joins title and time, e.g. "Mail" at time 1000 gets "Mail1000", so same-time
        // items with different titles stay distinct; the item is stored before the screen under
        // test opens.
        VaultItem item = new VaultItem(title + time, title, user, pass, "", time);
        new VaultManager(ctx).saveItem(item);
        return item;
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private void biometricsUnavailable() {
        ((ShadowBiometricManager) Shadow.extract(ctx.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    }

    /** The notes category creates a note in the editor, edits it after auto-lock, shares it as .pgp. */
    @Test
    public void notesCreateEditAutoLockAndSecureShare() throws Exception {
        // As MainActivity.openVault sends the drawer's Notes entry.
        Intent notes = new Intent(ctx, VaultActivity.class).putExtra("USE_FAKE_VAULT", false)
                .putExtra("TRIGGER_IMPORT", true).putExtra("IS_NOTE", true);
        // The controller is kept so the vault's lifecycle can be cycled later, as returning from
        // the editor would.
        ActivityController<VaultActivity> vaultController = Robolectric.buildActivity(VaultActivity.class, notes).setup();
        VaultActivity vault = vaultController.get();
        vault.findViewById(R.id.fabAdd).performClick();
        // clickItem chooses by position, so this relies on the order of the add options.
        clickItem(0); // Create New Note
        NoteEditorActivity editor = open(NoteEditorActivity.class, shadowOf(vault).getNextStartedActivity());
        text(editor, R.id.et_note_title, "Shopping list");
        text(editor, R.id.et_note_content, "milk, eggs");
        editor.findViewById(R.id.btn_save_note).performClick();
        // Saving closes the editor and stores one item of type 3 with the text in its notes.
        assertTrue(editor.isFinishing());
        List<VaultItem> stored = new VaultManager(ctx).getItems();
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).getType());
        assertEquals("milk, eggs", stored.get(0).getNotes());

        // Back on the list the note shows; tapping it opens the editor filled in.
        vaultController.pause().stop().restart().start().resume();
        row(vault, R.id.rvVault, 0).performClick();
        editor = open(NoteEditorActivity.class, shadowOf(vault).getNextStartedActivity());
        assertEquals("Shopping list", ((TextView) editor.findViewById(R.id.et_note_title)).getText().toString());
        // The overlay that covers the editor once it auto-locks.
        View overlay = editor.findViewById(R.id.view_blur_overlay);
        // The overlay is still hidden at 14 s of looper time and shown by 15.5 s, so the auto-lock
        // delay falls between the two; tapping the overlay hides it again.
        idle(14_000);
        assertEquals(View.GONE, overlay.getVisibility());
        idle(1_500);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        text(editor, R.id.et_note_content, "milk, eggs, bread");
        // Saving an opened note updates that item: the vault still holds one item, now with the
        // new text.
        editor.findViewById(R.id.btn_save_note).performClick();
        stored = new VaultManager(ctx).getItems();
        assertEquals(1, stored.size());
        assertEquals("milk, eggs, bread", stored.get(0).getNotes());

        // Secure note share writes Shopping_list.pgp, readable with the sharing password.
        vaultController.pause().stop().restart().start().resume();
        // The transfer icon on the row opens the share password dialog.
        row(vault, R.id.rvVault, 0).findViewById(R.id.ivTransfer).performClick();
        AlertDialog share = dialog();
        ((EditText) share.findViewById(R.id.et_backup_password)).setText("s3cret");
        clickButton(share, DialogInterface.BUTTON_POSITIVE);
        // The file name is the title with its space turned into an underscore, "Shopping list" to
        // Shopping_list.pgp, in the cache; its text decrypts with the share password to JSON
        // holding the latest content.
        File pgp = new File(ctx.getCacheDir(), "Shopping_list.pgp");
        String json = BackupCrypto.decrypt(new String(Files.readAllBytes(pgp.toPath())), "s3cret");
        assertTrue(json.contains("milk, eggs, bread"));
        // A chooser is then started to send the file.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(vault).getNextStartedActivity().getAction());

        // A note has no file, so exporting a selection of notes finishes with none saved.
        shadowOf(vault).clickMenuItem(R.id.action_select);
        // Selects every note in selection mode, then exports them.
        shadowOf(vault).clickMenuItem(R.id.action_select_all);
        shadowOf(vault).clickMenuItem(R.id.action_export);
        // The export runs in the background, so the final toast is polled for up to 50 times with
        // a 100 ms sleep each, about 5 s; notes have no file, so zero items are saved.
        for (int i = 0; i < 50 && !"Export Complete: 0 items saved to Downloads.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertEquals("Export Complete: 0 items saved to Downloads.", ShadowToast.getTextOfLatestToast());
    }

    /** Weak (score under 60) and reused passwords are counted over password items only. */
    @Test
    public void securityAuditCountsWeakAndReusedPasswords() {
        // Two password items share abc123 and one has a strong password.
        long now = System.currentTimeMillis();
        password("Mail", "me", "abc123", now);
        password("Shop", "me", "abc123", now);
        password("Bank", "me", "Vx7#qLm2$Rt9!wZk", now);
        // This item, built with the shorter constructor, has abc123 in its text and must be left
        // out of both counts.
        new VaultManager(ctx).saveItem(new VaultItem("n1", "Note", "abc123", now));
        SecurityAuditActivity audit = open(SecurityAuditActivity.class, new Intent(ctx, SecurityAuditActivity.class));
        // Both abc123 items are weak and reused, the strong one is neither, so each count is 2 and
        // the weak list holds 2 rows.
        assertEquals("2", ((TextView) audit.findViewById(R.id.tv_weak_count)).getText().toString());
        assertEquals("2", ((TextView) audit.findViewById(R.id.tv_reused_count)).getText().toString());
        assertEquals(2, ((RecyclerView) audit.findViewById(R.id.rv_weak_passwords)).getAdapter().getItemCount());
        // The summary quotes how many accounts share a password.
        assertTrue(((TextView) audit.findViewById(R.id.tv_audit_summary)).getText().toString()
                .contains("reusing passwords across 2 accounts"));
    }

    /** Logs show with their photos; one is deleted with its photo, then all are cleared. */
    @Test
    public void intruderLogsShowPhotosDeleteOneAndClearAll() throws Exception {
        IntruderManager intruders = new IntruderManager(ctx);
        // No photo file is ever written for this log, so it stands for a log whose photo is gone;
        // added first, it is the oldest.
        intruders.addLog(new File(intruders.getIntruderDir(), "deleted.png").getAbsolutePath(), "Photo deleted");
        File[] photos = new File[2];
        for (int i = 0; i < 2; i++) {
            // Two real 8 × 8 PNGs, one for each further log.
            photos[i] = new File(intruders.getIntruderDir(), "intruder_" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            intruders.addLog(photos[i].getAbsolutePath(), "Failed attempt " + i);
        }
        IntruderLogsActivity logs = open(IntruderLogsActivity.class, new Intent(ctx, IntruderLogsActivity.class));
        // Row 0 shows the newest log, "Failed attempt 1", and the log without a photo ends up at
        // position 2.
        View first = row(logs, R.id.rv_intruder_logs, 0);
        assertEquals("Failed attempt 1", ((TextView) first.findViewById(R.id.tv_intruder_details)).getText().toString());
        ImageView photo = first.findViewById(R.id.iv_intruder_photo);
        // The photo loads in the background: up to 500 rounds of 10 ms of looper time plus a 20 ms
        // sleep.
        for (int i = 0; i < 500 && photo.getDrawable() == null; i++) {
            idle(10);
            Thread.sleep(20);
        }
        assertNotNull(photo.getDrawable());

        // Recycled for the log whose photo is gone, the row shows no photo.
        RecyclerView list = logs.findViewById(R.id.rv_intruder_logs);
        // Rebinding the same holder to the log without a file must clear the old photo instead of
        // keeping it; the holder is then bound back to position 0 so its delete button acts on
        // that log.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(first), 2);
        idle(0);
        assertNull(photo.getDrawable());
        list.getAdapter().bindViewHolder(list.getChildViewHolder(first), 0);

        // Deleting removes the log and its photo file; getLogs also puts the newest first, so
        // "Failed attempt 0" leads what is left.
        first.findViewById(R.id.iv_delete_log).performClick();
        List<IntruderLog> left = intruders.getLogs();
        assertEquals(2, left.size());
        assertEquals("Failed attempt 0", left.get(0).getDetails());
        assertFalse(photos[1].exists());

        // Clearing asks for confirmation, then removes every log and the remaining photo and shows
        // the empty text.
        logs.findViewById(R.id.btn_clear_logs).performClick();
        clickButton(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(intruders.getLogs().isEmpty());
        assertFalse(photos[0].exists());
        assertEquals(View.VISIBLE, logs.findViewById(R.id.tv_intruder_empty).getVisibility());
    }

    /** After authentication the switches and the four dialogs store to app_prefs and the vault. */
    @Test
    public void settingsSwitchesAndDialogsPersist() {
        // With no biometrics the settings open without a prompt, so the root is visible at once.
        biometricsUnavailable();
        // The camera permission is granted before the intruder switch is turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SettingsActivity settings = open(SettingsActivity.class, new Intent(ctx, SettingsActivity.class));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.root_settings).getVisibility());
        // One click per switch flips it from its stored default: four become true, while
        // screenshot protection, on by default, turns off.
        for (int id : new int[]{R.id.switch_usb_shield, R.id.switch_app_lock, R.id.switch_screenshot, R.id.switch_intruder, R.id.switch_air_gap}) {
            settings.findViewById(id).performClick();
        }
        SharedPreferences prefs = ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("usb_forensic_shield", false));
        assertTrue(prefs.getBoolean("app_lock_enabled", false));
        assertFalse(prefs.getBoolean("screenshot_protection", true));
        assertTrue(prefs.getBoolean("intruder_capture_enabled", false));
        assertTrue(prefs.getBoolean("air_gap_mode", false));
        // A dialog is showing after the switches; it is dismissed before the rows below open their
        // own.
        dialog().dismiss();

        settings.findViewById(R.id.layout_currency).performClick();
        // Row 1 of the currency list is EUR; the click updates both the stored name and the label.
        clickItem(1);
        assertEquals("EUR", prefs.getString("currency_name", null));
        assertEquals("€ (EUR)", ((TextView) settings.findViewById(R.id.tv_current_currency)).getText().toString());

        settings.findViewById(R.id.layout_tunnel_identity).performClick();
        AlertDialog tunnel = dialog();
        ((EditText) tunnel.findViewById(R.id.et_tunnel_nickname)).setText("  Falcon ");
        // The nickname is trimmed before it is stored: "  Falcon " becomes "Falcon".
        clickButton(tunnel, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Falcon", prefs.getString("tunnel_nickname", null));

        // Two failed attempts are stored first, to show that saving the limit sets the counter
        // back to 0.
        prefs.edit().putInt("failed_attempts", 2).apply();
        settings.findViewById(R.id.layout_destruct).performClick();
        AlertDialog destruct = dialog();
        ((SeekBar) destruct.findViewById(R.id.seekbar_destruct)).setProgress(5);
        // The save control has no id here; it is the last child of the layout holding the limit
        // label.
        LinearLayout body = (LinearLayout) destruct.findViewById(R.id.tv_destruct_limit).getParent();
        body.getChildAt(body.getChildCount() - 1).performClick(); // SAVE SETTING
        // Seek bar progress 5 is stored as a limit of 5.
        assertEquals(5, prefs.getInt("destruct_limit", 0));
        assertEquals(0, prefs.getInt("failed_attempts", -1));

        settings.findViewById(R.id.layout_duress).performClick();
        AlertDialog duress = dialog();
        ((EditText) duress.findViewById(R.id.et_duress_pin)).setText("4321");
        clickButton(duress, DialogInterface.BUTTON_POSITIVE);
        // The duress PIN is kept by VaultManager, not in app_prefs.
        assertEquals("4321", new VaultManager(ctx).getDuressPin());

        // Reopened, the screen shows what was stored.
        SettingsActivity again = open(SettingsActivity.class, new Intent(ctx, SettingsActivity.class));
        // A new settings screen reads back what was stored.
        assertTrue(((CompoundButton) again.findViewById(R.id.switch_app_lock)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switch_screenshot)).isChecked());
        assertEquals("Falcon", ((TextView) again.findViewById(R.id.tv_tunnel_identity)).getText().toString());
    }

    /** While the prompt is up nothing of the settings shows, and a too short duress PIN is refused. */
    @Test
    public void settingsStayHiddenBehindThePromptAndRefuseAShortDuressPin() {
        // Biometrics are still available, so the screen stays INVISIBLE and a BiometricPrompt
        // fragment is added.
        SettingsActivity locked = open(SettingsActivity.class, new Intent(ctx, SettingsActivity.class));
        assertEquals(View.INVISIBLE, locked.findViewById(R.id.root_settings).getVisibility());
        assertFalse(locked.getSupportFragmentManager().getFragments().isEmpty()); // the BiometricPrompt

        // With biometrics off and a PIN stored, a fresh screen opens straight away.
        biometricsUnavailable();
        new VaultManager(ctx).setDuressPin("9999");
        SettingsActivity settings = open(SettingsActivity.class, new Intent(ctx, SettingsActivity.class));
        settings.findViewById(R.id.layout_duress).performClick();
        AlertDialog duress = dialog();
        // The dialog comes filled with the stored PIN.
        assertEquals("9999", ((EditText) duress.findViewById(R.id.et_duress_pin)).getText().toString());
        ((EditText) duress.findViewById(R.id.et_duress_pin)).setText("12");
        // "12" is shorter than 4 digits, so it is refused with a toast and the stored PIN stays.
        clickButton(duress, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9999", new VaultManager(ctx).getDuressPin());
        assertEquals("PIN must be at least 4 digits", ShadowToast.getTextOfLatestToast());
    }

    /** The disguise enables the calculator alias only, and the launcher start goes through it. */
    @Test
    public void disguiseSwitchesTheLauncherAlias() throws Exception {
        AppDisguiseActivity disguise = open(AppDisguiseActivity.class, new Intent(ctx, AppDisguiseActivity.class));
        disguise.findViewById(R.id.card_calculator).performClick();
        // Applying the chosen calculator disguise changes which launcher alias is enabled.
        disguise.findViewById(R.id.btn_apply_disguise).performClick();
        // Drops the pending System.exit, which would end the test JVM.
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
        // Only the calculator alias is enabled; the default and notes aliases are disabled.
        PackageManager pm = ctx.getPackageManager();
        String pkg = ctx.getPackageName();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".LauncherCalculator")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".LauncherDefault")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".LauncherNotes")));

        // The launcher intent now resolves to the calculator alias, which targets SplashActivity,
        // and a launcher start through LaunchTest ends on MainActivity.
        ActivityInfo alias = pm.resolveActivity(pm.getLaunchIntentForPackage(pkg), 0).activityInfo;
        assertEquals(pkg + ".LauncherCalculator", alias.name);
        assertEquals(SplashActivity.class.getName(), alias.targetActivity);
        assertEquals(MainActivity.class, LaunchTest.launch("disguised").getClass());

        // Opened again, the screen reads the enabled alias back.
        AppDisguiseActivity reopened = open(AppDisguiseActivity.class, new Intent(ctx, AppDisguiseActivity.class));
        // The radio button for the enabled alias is checked.
        assertTrue(((CompoundButton) reopened.findViewById(R.id.rb_calculator)).isChecked());
    }

    /** The guide shows its text. */
    @Test
    public void userGuideShowsItsText() {
        UserGuideActivity guide = open(UserGuideActivity.class, new Intent(ctx, UserGuideActivity.class));
        String shown = ((TextView) guide.findViewById(R.id.tv_guide_content)).getText().toString();
        // Only the start of the guide text is compared.
        assertTrue(shown.startsWith("PassGuard Pro - User Guide"));
    }

    /** Another app's login form gets the matching item's username and password. */
    @Test
    public void autofillFillsAnotherAppsLoginFromTheMatchingItem() {
        long now = System.currentTimeMillis();
        // The Shop item is the one that must fill the form; Bank is a second item that must not be
        // used.
        password("Shop", "alice", "Pa55word!", now);
        password("Bank", "bob", "other", now);

        // Another app's login screen, as the framework captures it for autofill.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A form with a username field and then a password field, each marked only by its autofill
        // hint.
        LinearLayout form = new LinearLayout(other);
        EditText user = new EditText(other);
        user.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        EditText pass = new EditText(other);
        pass.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        form.addView(user);
        form.addView(pass);
        other.setContentView(form);
        // Runs the looper so the views are in place before the structure is captured.
        idle(0);
        // Captures the form as the framework would for autofill. The component's package has the
        // Shop item's title as one of its name parts.
        AssistStructure structure = new AssistStructure(other, true, 0);
        structure.setActivityComponent(new ComponentName("com.shop.app", "com.shop.app.LoginActivity"));
        // One fill context holds the structure, with the username field as the focused id; the
        // remaining arguments are empty or null.
        FillRequest request = new FillRequest(1, new ArrayList<>(Arrays.asList(new FillContext(1, structure, user.getAutofillId()))),
                new ArrayList<>(), null, 0, null, null);

        FillResponse[] answer = new FillResponse[1];
        // A dynamic proxy stands in for the framework's callback binder and keeps the response
        // passed to onSuccess; every other call returns null.
        IFillCallback binder = (IFillCallback) Proxy.newProxyInstance(IFillCallback.class.getClassLoader(), new Class<?>[]{IFillCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onSuccess")) answer[0] = (FillResponse) args[0];
                    return null;
                });
        MyAutofillService service = Robolectric.setupService(MyAutofillService.class);
        // The service is called directly, with a fresh cancellation signal.
        service.onFillRequest(request, new android.os.CancellationSignal(), new FillCallback(binder, 1));

        List<Dataset> datasets = answer[0].getDatasets();
        assertEquals(1, datasets.size());
        // One dataset fills the username and then the password with the Shop item's values.
        assertEquals(Arrays.asList(user.getAutofillId(), pass.getAutofillId()), datasets.get(0).getFieldIds());
        assertEquals("alice", datasets.get(0).getFieldValues().get(0).getTextValue().toString());
        assertEquals("Pa55word!", datasets.get(0).getFieldValues().get(1).getTextValue().toString());

        // No item matches an unknown app, nor one whose package name only contains a title: the
        // service answers with no response.
        for (String app : new String[]{"org.unknown", "com.workshop.app"}) {
            structure.setActivityComponent(new ComponentName(app, app + ".Login"));
            // Cleared first so the previous answer cannot pass the null check.
            answer[0] = null;
            service.onFillRequest(request, new android.os.CancellationSignal(), new FillCallback(binder, 2));
            assertNull(answer[0]);
        }
    }

    /** A password copied from the stale list (shown after authentication) clears after 30 s; a later foreign clip stays. */
    @Test
    public void copiedPasswordClearsItselfAfterItsDelay() {
        // Dated 200 days back, so the item is listed as stale.
        password("Old", "me", "Stale#Pass1", System.currentTimeMillis() - 200L * 24 * 3600 * 1000);
        MainActivity main = open(MainActivity.class, new Intent(ctx, MainActivity.class));
        // Tapping the stale card shows nothing until the biometric prompt succeeds; after that the
        // list dialog opens.
        main.findViewById(R.id.layoutStale).performClick();
        assertNull(dialog());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AlertDialog stale = dialog();
        // The copy icon on the first row of that dialog's list.
        View copy = ((RecyclerView) stale.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.ivCopy);
        ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
        copy.performClick();
        // The password is still there at 29 s and emptied to "" by 30.5 s, so the clearing falls
        // between the two.
        idle(29_000);
        assertEquals("Stale#Pass1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        idle(1_500);
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        copy.performClick();
        // Another clip replaces the copy before the delay ends; 31 s later it is left as it was,
        // so the clearing only wipes the app's own copy.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("other app", "mine"));
        idle(31_000);
        assertEquals("mine", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
