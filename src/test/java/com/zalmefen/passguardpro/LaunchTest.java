/*
 * Doubles as a test and a helper: launch resolves the package's launch intent to an activity
 * class, following an alias's targetActivity. It then builds each screen from the intent the
 * previous one started, idling the main looper five seconds and saving a screenshot after each. It
 * stops at the first screen that starts nothing and returns it. forgetFileProviderRoots and launch
 * are static so other test classes can call them. The two tests check where the start ends with
 * and without a stored licence.
 */
package com.zalmefen.passguardpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import com.zalmefen.passguardpro.stubs.AndroidKeyStoreStub;
import com.zalmefen.passguardpro.utils.LicenseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as the launcher does (its enabled launcher alias), lets each screen run its course,
 * follows every screen it starts and writes a PNG of each to target/screens. The README's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LaunchTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
    }

    /**
     * FileProvider keeps its roots in a static cache that outlives a Robolectric test, while every
     * test has a new data folder: tests that share files forget them first.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is read by reflection. Clearing the map makes
        // FileProvider build its roots again for the current data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Runs the launcher intent to its last screen; returns that screen. */
    public static Activity launch(String run) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // A launcher alias resolves to an ActivityInfo whose targetActivity names the real class.
        // A plain activity has none, so its own name is used.
        Class<?> screen = Class.forName(info.targetActivity != null ? info.targetActivity : info.name);
        Activity activity = null;
        // step numbers the screenshots, so a run called licensed writes licensed-1-<first screen>,
        // licensed-2-<next> and so on.
        for (int step = 1; intent != null; step++) {
            activity = (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup().get();
            // Five seconds of looper time let posted and delayed main-thread work run, so a screen
            // that moves on after a delay has done so before its next intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            screenshot(activity, run + "-" + step + "-" + screen.getSimpleName());
            // A null next intent ends the loop, leaving the last built screen in activity.
            intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) screen = Class.forName(intent.getComponent().getClassName());
        }
        System.out.println("Start (" + run + ") ended on " + activity.getClass().getSimpleName());
        return activity;
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the @Config qualifiers set at
        // 411×891 dp, xxhdpi.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory the tests run in; mkdirs leaves an existing folder as
        // it is.
        File folder = new File(System.getProperty("user.dir"), "target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + ": " + new File(folder, name + ".png"));
    }

    @Test
    public void withoutLicenceTheStartEndsOnActivation() throws Exception {
        assertEquals(ActivationActivity.class, launch("unlicensed").getClass());
    }

    @Test
    public void withStoredLicenceTheStartEndsOnMain() throws Exception {
        new LicenseManager(context).saveLicense(System.currentTimeMillis() + 86_400_000L);
        assertEquals(MainActivity.class, launch("licensed").getClass());
    }
}
