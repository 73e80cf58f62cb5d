/*
 * Tests how MainActivity starts: that it is the launcher's target, the permission requests it
 * makes, the menu page loaded at once, the main page loaded only after a delay, the saved main URL
 * used on the next start, and the rationale dialog. Permission requests are captured by a
 * PermissionCompatDelegate that is installed only while the activity is set up. The delay is
 * stepped through by idling the main looper in two parts.
 */
package xyz.miretra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.miretra.components.WebPageView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMenuThenMainUrlAfterEightSeconds() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("xyz.miretra");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        List<String[]> asked = new ArrayList<>();
        // Returning false from both methods lets ActivityCompat carry on with its normal handling
        // after the request has been recorded.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int code) {
                asked.add(permissions);
                return false;
            }

            @Override
            public boolean onActivityResult(Activity activity, int code, int result, Intent data) {
                return false;
            }
        });
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Removed right after setup, because the delegate is static and would otherwise catch
        // requests in later tests.
        ActivityCompat.setPermissionCompatDelegate(null);
        // The notification launcher's request, then one request for all that are not granted.
        assertEquals(2, asked.size());

        assertTrue(act.getApplication() instanceof MainApplication);
        // The last request must include all four permissions; containsAll allows extra entries and
        // any order.
        assertTrue(Arrays.asList(shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.POST_NOTIFICATIONS)));
        WebPageView top = act.findViewById(R.id.top_browser);
        WebPageView main = act.findViewById(R.id.browser);
        assertEquals(BuildConfig.MENU_SERVER_URL, shadowOf(top).getLastLoadedUrl());
        assertTrue(shadowOf(top).getJavascriptInterface("miretra") instanceof BrowserNativeAPI);

        // After 7 s the main view has loaded nothing yet; 2 more seconds pass the delay, so it
        // ends between 7 and 9 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertNull(shadowOf(main).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BuildConfig.SERVER_URL, shadowOf(main).getLastLoadedUrl());
        // The loaded URL is also saved as the last URL, for the next start.
        assertEquals(BuildConfig.SERVER_URL, Utils.getPrefString(act, MainActivity.PREF_LAST_URL));
    }

    @Test
    public void nextStartLoadsTheSavedMainUrl() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first activity saves this URL, and an activity built afterwards loads it once its
        // delay has passed.
        BridgeTest.bridgeOf(first).call("loadMainURL", "https://portal.example/saved");

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("https://portal.example/saved",
                shadowOf((WebPageView) next.findViewById(R.id.browser)).getLastLoadedUrl());
    }

    @Test
    public void rationaleDialogWhenAndroidAsksForOne() {
        // Marking the notification permission as needing a rationale makes the start show a
        // dialog. Its positive button then requests only that permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Izinkan Notifikasi", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(act).getLastRequestedPermission().requestedPermissions);
    }
}
