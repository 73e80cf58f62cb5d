/*
 * Tests the app's push handling end to end. MyFirebaseMessagingService is created the way Android
 * does, and RemoteMessage bundles are handed to it from a background thread, as FCM delivers them.
 * The tests then read the effects: notifications posted through Robolectric's NotificationManager
 * shadow, counters kept in preferences, the token returned by the bridge, and the screen opened
 * when a posted notification is tapped. A local HTTP server provides the notification image, so
 * the image download runs for real.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays FCM's part only: creates the messaging service as Android does and hands it what FCM
 * would; the rest runs through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final MyFirebaseMessagingService service =
            Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager notifications =
            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * A single thread runs the pushes one after another, and push waits for each before the test
     * goes on.
     */
    private final ExecutorService fcmThread = Executors.newSingleThreadExecutor();

    /** Delivers the push off the main thread, as FCM does. */
    private void push(String from, String... data) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // data is read as key, value pairs; an odd count throws at the missing value.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // get() waits for the handler and rethrows any failure wrapped in ExecutionException, so a
        // crash in the service fails the test.
        fcmThread.submit(() -> service.onMessageReceived(new RemoteMessage(bundle))).get();
    }

    @After
    public void stopFcmThread() {
        // shutdownNow stops the worker thread so that no test's executor outlives it.
        fcmThread.shutdownNow();
    }

    private List<Notification> posted() {
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void tokenIsTheBridgesInstallationId() {
        // The token reaches a MainActivity started afterwards, so it outlasts the service call
        // that received it.
        service.onNewToken("fcm-token-42");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("fcm-token-42", BridgeTest.bridgeOf(act).call("getInstallationID", ""));
    }

    @Test
    public void pushesCountAndNotify() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ic_stat_onesignal_default.png"));
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            // The mode and color values carry surrounding spaces, and the mode is in mixed case.
            // The assertions below show they are still recognised: the result count rises and the
            // color becomes 0xFFFF0000.
            push("/topics/xyz.miretra.ig", "mode", " Result ", "title", "Hasil", "body", "Nilai keluar",
                    "android_accent_color", " #FF0000 ",
                    "notif_image", "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png");
        } finally {
            // push has already waited for the service to finish, so the image has been fetched
            // before the server stops, as the Bitmap check confirms.
            server.stop(0);
        }
        Notification first = posted().get(0);
        assertEquals("Hasil", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nilai keluar", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0xFFFF0000, first.color);
        assertTrue(first.extras.getParcelable(Notification.EXTRA_PICTURE) instanceof Bitmap);
        assertNotNull(notifications.getNotificationChannel(service.getString(R.string.default_notification_channel_id)));
        assertEquals(1, Utils.getPrefLong(service, MainActivity.PREF_NOTIF_RESULT_COUNT));

        // Neither of these two pushes posts a notification, and together they raise the news count
        // by exactly one.
        push("/topics/other.app", "mode", "news", "body", "Bukan untuk kita");
        push("1234567890", "mode", "NEWS", "body", "  ");
        assertEquals(1, posted().size());
        assertEquals(1, Utils.getPrefLong(service, MainActivity.PREF_NOTIF_NEWS_COUNT));

        Thread.sleep(1000); // notification ids are seconds: the next one gets its own
        // An unknown mode still posts: it uses the app name as the title, and it falls back to the
        // default accent because the color cannot be parsed. The news count stays at 1.
        push("1234567890", "mode", "promo", "body", "Diskon", "android_accent_color", "blue-ish");
        assertEquals(2, posted().size());
        Notification promo = posted().stream()
                .filter(n -> "Diskon".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
                .findFirst().get();
        assertEquals(service.getString(R.string.app_name), promo.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ContextCompat.getColor(service, R.color.app_main_accent), promo.color);
        assertEquals(1, Utils.getPrefLong(service, MainActivity.PREF_NOTIF_NEWS_COUNT));
    }

    private static Intent resultScreenStartedBy(MainActivity act) {
        // Drains the queue of started activities until a ResultActivity start turns up, skipping
        // the others; returns null when the queue runs out.
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ResultActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void tappedNotificationOpensTheResultScreen() throws Exception {
        push("/topics/xyz.miretra.ig", "mode", "news", "title", "Berita", "body", "Baru",
                "open_url", "https://service.example/news/5");
        // The pending intent's saved intent shows that a tap opens MainActivity rather than the
        // result screen directly.
        Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // A fresh start with the tapped intent opens the result screen with the push's open_url
        // and title.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        Intent result = resultScreenStartedBy(started);
        assertEquals("https://service.example/news/5", result.getStringExtra("url"));
        assertEquals("Berita", result.getStringExtra("title"));

        // An activity that is already running opens no result screen by itself, but it does once
        // the tapped intent arrives through newIntent.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(resultScreenStartedBy(running.get()));
        running.newIntent(tapped);
        result = resultScreenStartedBy(running.get());
        assertEquals("https://service.example/news/5", result.getStringExtra("url"));
    }
}
