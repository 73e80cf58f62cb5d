package xyz.miretra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import xyz.miretra.components.WebPageView;

/**
 * Starts the app under Robolectric, Android's host here, as the launcher does, and prints what the
 * start screen shows. Not part of the test suite: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        System.out.println("application: " + app.getClass().getName());
        System.out.println("activity: " + activity.getClass().getName() + ", title: " + activity.getTitle());
        System.out.println("top menu loaded: " + shadowOf((WebPageView) activity.findViewById(R.id.top_browser)).getLastLoadedUrl());
        System.out.println("main view loaded: " + shadowOf((WebPageView) activity.findViewById(R.id.browser)).getLastLoadedUrl());
    }
}
