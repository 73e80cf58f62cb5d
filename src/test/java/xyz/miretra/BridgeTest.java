/*
 * Tests the JavaScript bridge of a started MainActivity by calling it the way a page does: through
 * call(name, param) on the interface registered on the top menu view. Before each test a fresh
 * activity is built and its main view, top view and bridge are fetched. Each test then checks what
 * a call changes: URLs loaded into the main view, result screens started, the title, the
 * notification counters and the top menu height. Answers that come back later are checked by
 * idling the main looper and reading the script last evaluated in the top view.
 */
package xyz.miretra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import xyz.miretra.components.WebPageView;

/**
 * Calls the bridge the way a page of the started MainActivity does: through the interface the
 * top menu view registers as "miretra".
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    MainActivity act;
    WebPageView main, top;
    BrowserNativeAPI api;

    @Before
    public void start() {
        act = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        main = act.findViewById(R.id.browser);
        top = act.findViewById(R.id.top_browser);
        api = bridgeOf(act);
    }

    /** The bridge that MainActivity hands its top menu's pages as "miretra". */
    static BrowserNativeAPI bridgeOf(MainActivity act) {
        // Read through Robolectric's WebView shadow, which records interfaces added by
        // addJavascriptInterface under their names.
        return (BrowserNativeAPI) shadowOf((WebPageView) act.findViewById(R.id.top_browser))
                .getJavascriptInterface("miretra");
    }

    private Intent startedResultScreen() {
        // Takes the next activity start the shadow recorded and fails if it is not ResultActivity,
        // so starts must be checked in the order they happened.
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void navigation() {
        // Both calls answer OK, but only the first is loaded: afterwards the main view's last
        // loaded URL is still /a.
        assertEquals("OK", api.call("loadMainURL", "https://portal.example/a"));
        assertEquals("OK", api.call("loadMainURL", "https://portal.example/b"));
        assertEquals("https://portal.example/a", shadowOf(main).getLastLoadedUrl());

        // A plain loadUrl loads into the main view and clears its history.
        assertEquals("OK", api.call("loadUrl", "{\"url\":\"https://portal.example/news\"}"));
        assertEquals("https://portal.example/news", shadowOf(main).getLastLoadedUrl());
        assertTrue(shadowOf(main).wasClearHistoryCalled());
        // __home__ is not loaded as written; it goes back to the URL kept from the first
        // loadMainURL.
        api.call("loadUrl", "{\"url\":\"__home__\"}");
        assertEquals("https://portal.example/a", shadowOf(main).getLastLoadedUrl());

        // With new_window set, the URL opens in a ResultActivity with url and title as extras
        // instead of in the main view.
        api.call("loadUrl", "{\"url\":\"https://service.example/r\",\"title\":\"Hasil\",\"new_window\":true}");
        Intent result = startedResultScreen();
        assertEquals("https://service.example/r", result.getStringExtra("url"));
        assertEquals("Hasil", result.getStringExtra("title"));
        // Malformed JSON gets an error string back, not an exception.
        assertEquals("INVALID JSON PARAM", api.call("loadUrl", "{url"));

        api.call("setActivityTitle", "Beranda");
        assertEquals("Beranda", act.getTitle().toString());

        main.loadUrl("https://portal.example/it's");
        // currentURL answers at once with a pending marker. After idling, the real value arrives
        // as a script calling the page's callback with the given id, cb7. The apostrophe in the
        // URL is escaped as \' inside the single-quoted JS string.
        assertEquals("THREAD_PENDING", api.call("currentURL", "cb7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DeviceAPI.__callbackResult('cb7', 'https://portal.example/it\\'s');",
                shadowOf(top).getLastEvaluatedJavascript());
        // No js_ method matches with either signature, so the base class's unknown-function answer
        // comes back.
        assertEquals("ERR_UNKNOWN_FUNCTION", api.call("noSuchFunction", ""));
    }

    @Test
    public void resultWindow() {
        assertEquals("OK", api.call("openResultWindow", "{\"url\":\"__result__\",\"title\":\"Hasil\"}"));
        Intent result = startedResultScreen();
        assertEquals(BuildConfig.RESULT_SERVER_URL, result.getStringExtra("url"));
        assertEquals("Hasil", result.getStringExtra("title"));
        api.call("openResultWindow", "{\"url\":\"https://service.example/x\"}");
        assertEquals("https://service.example/x", startedResultScreen().getStringExtra("url"));
        assertEquals("INVALID JSON PARAM", api.call("openResultWindow", "[]"));
    }

    @Test
    public void counters() {
        act.addNotifResultCount();
        act.addNotifResultCount();
        act.addNotifNewsCount();
        assertEquals("2", api.call("notifResultCount", ""));
        assertEquals("1", api.call("notifNewsCount", ""));
        assertEquals("3", api.call("notifCount", ""));
        // Clearing the result count leaves the news count untouched, so the total drops from 3 to
        // 1. The param, whether clear_notif or null, does not change the answer.
        assertEquals("OK", api.call("clearResultCount", "clear_notif"));
        assertEquals("0", api.call("notifResultCount", ""));
        assertEquals("1", api.call("notifCount", ""));
        assertEquals("OK", api.call("clearNewsCount", null));
        assertEquals("0", api.call("notifCount", ""));
    }

    @Test
    public void topMenuHeight() {
        int height = top.getLayoutParams().height;
        // The call answers OK. After idling, the layout height equals the value read before the
        // call.
        assertEquals("OK", api.call("topMenuHeight", "80"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(height, top.getLayoutParams().height);
        // A value that is not a plain integer is rejected with ERR_INVALID_PARAM.
        assertEquals("ERR_INVALID_PARAM", api.call("topMenuHeight", "80px"));
    }
}
