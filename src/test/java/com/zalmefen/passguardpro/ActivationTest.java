/*
 * Drives the licence gate under Robolectric with a key store stub and a fixed ANDROID_ID, checking
 * which screen MainActivity and ActivationActivity lead to and what they show. Tests that contact
 * the licence server build a LicenseServerStub, and tearDown stops it. The requests finish off the
 * main thread, so await alternates idling the main looper with short sleeps until a condition
 * holds. Licence state is read back through fresh LicenseManager objects. The clock test writes
 * the encrypted preferences directly and then starts the app through LaunchTest.
 */
package com.zalmefen.passguardpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.stubs.LicenseServerStub;
import com.zalmefen.passguardpro.utils.LicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The licence gate: start, activation screen and the main screen's remote check, against the refusing stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivationTest {

    /**
     * ActivationActivity is expected to show this exact value in tvDeviceId and copy it, so it
     * must match what setUp writes as ANDROID_ID.
     */
    private static final String DEVICE_ID = "5f2c9a17e0b34d68";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never contact the server, which is why tearDown checks it before
     * stopping.
     */
    private LicenseServerStub server;

    @Before
    public void setUp() {
        // Runs before anything else in a test, so key store calls made during it, such as
        // MasterKeys.getOrCreate below, reach the stub.
        AndroidKeyStoreStub.install();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    /** Runs the main looper until done holds (the requests run on their own threads), at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. The loop ends early once done holds. A timeout
        // fails nothing here; the caller's assertion decides.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop runs what the finished request posted to the main thread
        // last, so the assertions see the final views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mainSendsUnlicensedOrExpiredUserBack() {
        // Two cases: expiry 0 saves no licence at all, and the other saves one that ran out 60,000
        // ms (a minute) ago.
        for (long expiry : new long[]{0, System.currentTimeMillis() - 60_000L}) {
            if (expiry > 0) new LicenseManager(context).saveLicense(expiry);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // In both cases setup alone must make MainActivity finish and start
            // ActivationActivity.
            assertTrue(main.isFinishing());
            assertEquals(ActivationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void startWarnsOfClockSetBackSinceLastUse() throws Exception {
        // The clock can't be turned back here, so the last use is stored an hour ahead instead.
        EncryptedSharedPreferences.create("license_prefs", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                .edit().putLong("last_used_time", System.currentTimeMillis() + 3_600_000L).commit();
        // launch follows every screen the start opens, so the toast is checked only after the
        // whole start has run.
        LaunchTest.launch("tampered");
        assertTrue(ShadowToast.showedToast("System clock tampering detected!"));
    }

    @Test
    public void deviceIdIsShownAndCopiedOnTap() {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertEquals(DEVICE_ID, text(activity, R.id.tvDeviceId));
        // Tapping the ID must copy it to the clipboard and confirm with the device_id_copied
        // toast.
        activity.findViewById(R.id.tvDeviceId).performClick();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(DEVICE_ID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.device_id_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyKeyIsRefusedAndServerRefusalIsShown() throws Exception {
        server = new LicenseServerStub(18089);
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText key = activity.findViewById(R.id.etPin);
        // With etPin empty, the click must set an error on the field and send nothing, so tvStatus
        // stays empty.
        activity.findViewById(R.id.btnActivate).performClick();
        assertNotNull(key.getError());
        assertEquals("", text(activity, R.id.tvStatus));

        key.setText("PGP-1234-5678");
        activity.findViewById(R.id.btnActivate).performClick();
        // The refusal arrives from another thread, so the test waits for the status text before
        // asserting.
        await(() -> text(activity, R.id.tvStatus).equals("License key not recognised"));
        assertEquals("License key not recognised", text(activity, R.id.tvStatus));
        // A refused key leaves the user here: the screen is not finishing, no activity is started
        // and no licence is stored.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new LicenseManager(context).isActivated());
    }

    @Test
    public void trialIsRefusedAndAskedOnlyOnce() throws Exception {
        server = new LicenseServerStub(18089);
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        View trial = activity.findViewById(R.id.btnStartTrial);
        trial.performClick();
        await(() -> text(activity, R.id.tvStatus).equals("No trial available for this device"));
        // The trial counts as claimed even though it was refused, which is what hides the button
        // now and later.
        assertTrue(new LicenseManager(context).isTrialClaimed());
        assertFalse(new LicenseManager(context).isActivated());
        assertEquals(View.GONE, trial.getVisibility());

        // Checked right away without waiting: a second tap on the hidden button leaves the status
        // as it was.
        trial.performClick();
        assertEquals("No trial available for this device", text(activity, R.id.tvStatus));
        // A new ActivationActivity must read the stored claim and start with the trial button
        // already hidden.
        ActivationActivity again = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.btnStartTrial).getVisibility());
    }

    @Test
    public void remoteCheckInvalidatesLicenceUnlessAirGapped() throws Exception {
        server = new LicenseServerStub(18089);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Gives the active network NET_CAPABILITY_INTERNET, so the code under test sees a
        // connection once air-gap mode is off.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        LicenseManager licence = new LicenseManager(context);
        // 86,400,000 ms is one day, so MainActivity opens normally with this licence.
        licence.saveLicense(System.currentTimeMillis() + 86_400_000L);
        // With air_gap_mode true in app_prefs, the first phase expects no remote check to clear
        // the licence.
        context.getSharedPreferences("app_prefs", 0).edit().putBoolean("air_gap_mode", true).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Nothing changes in the air-gapped case, so there is no condition to wait for. The test
        // waits a fixed two seconds instead.
        long twoSeconds = System.currentTimeMillis() + 2000; // the stand-in answers within milliseconds
        await(() -> System.currentTimeMillis() > twoSeconds);
        assertTrue(licence.isActivated());
        assertFalse(controller.get().isFinishing());

        context.getSharedPreferences("app_prefs", 0).edit().putBoolean("air_gap_mode", false).commit();
        // Pausing and resuming runs MainActivity's resume path again, now with air-gap mode off.
        // The test expects the remote check to follow, the refusal to clear the licence and the
        // screen to switch to activation.
        controller.pause().resume();
        await(() -> controller.get().isFinishing());
        assertFalse(licence.isActivated());
        assertEquals(ActivationActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
