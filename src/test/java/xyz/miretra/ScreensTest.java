/*
 * Tests the app's screens under Robolectric: MainActivity's loading mask following page progress,
 * ResultActivity limiting what it loads, the answers to a page's file input, back navigation, the
 * one-shot history clearing, and the dialogs from Utils. Activities are built and set up through
 * the small helpers below. Timed UI changes are driven by moving the paused main looper forward
 * with idle. Web events are fired by calling the clients that WebPageView installed, fetched from
 * the WebView shadow, instead of loading real pages.
 */
package xyz.miretra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import xyz.miretra.components.WebPageView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static ResultActivity startResult(String url, String title) {
        Intent intent = new Intent().putExtra("url", url).putExtra("title", title);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static void idle(long millis) {
        // idleFor runs every task on the main looper that falls due within the given time, so
        // delayed work can be checked at exact points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertBackWalksHistoryThenLeaves(Activity act, WebPageView view) {
        // Two history entries: the first back press goes to the earlier entry and keeps the screen
        // open. With nothing left to go back to, the second press finishes the activity.
        shadowOf(view).pushEntryToHistory("https://service.example/a");
        shadowOf(view).pushEntryToHistory("https://service.example/b");
        act.onBackPressed();
        assertEquals("https://service.example/a", view.getUrl());
        assertFalse(act.isFinishing());
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void loadingMaskFollowsMainPageProgress() {
        MainActivity act = startMain();
        WebPageView main = act.findViewById(R.id.browser);
        View mask = act.findViewById(R.id.app_loader_mask);
        TextView text = act.findViewById(R.id.progress_text);
        ProgressBar bar = act.findViewById(R.id.mask_progressbar);

        // Progress is padded to two digits, so 7 shows as 07% while 100 shows in full.
        shadowOf(main).getWebChromeClient().onProgressChanged(main, 7);
        assertEquals("07%", text.getText().toString());
        assertEquals(7, bar.getProgress());
        assertEquals(View.VISIBLE, mask.getVisibility());
        shadowOf(main).getWebChromeClient().onProgressChanged(main, 100);
        assertEquals("100%", text.getText().toString());
        // After reaching 100 the mask stays up for a while: it is still visible at 900 ms and
        // INVISIBLE by 2400 ms.
        idle(900);
        assertEquals(View.VISIBLE, mask.getVisibility());
        idle(1500);
        assertEquals(View.INVISIBLE, mask.getVisibility());
    }

    @Test
    public void resultScreenLoadsOnlyAppPages() {
        ResultActivity act = startResult("https://service.example/inapp/results?id=3", "Hasil");
        WebPageView view = act.findViewById(R.id.browser);
        assertEquals("https://service.example/inapp/results?id=3", shadowOf(view).getLastLoadedUrl());
        assertEquals("Hasil", act.getTitle().toString());
        // ResultActivity registers the same bridge under the same name but refuses calls that need
        // the main screen, each with its own error string.
        BrowserNativeAPI api = (BrowserNativeAPI) shadowOf(view).getJavascriptInterface("miretra");
        assertEquals("FAIL_UNSUPPORTED_ACTIVITY", api.call("openResultWindow", "{\"url\":\"__result__\"}"));
        assertEquals("ERR_NOT_SUPPORTED", api.call("topMenuHeight", "80"));

        assertBackWalksHistoryThenLeaves(act, view);

        // Plain http, another host, and null each end up loading the fixed results page instead of
        // the given URL, and a null title gives the default one.
        for (String other : new String[]{"http://service.example/x", "https://evil.example/x", null}) {
            ResultActivity fallback = startResult(other, null);
            assertEquals("https://results.example/inapp/results",
                    shadowOf((WebPageView) fallback.findViewById(R.id.browser)).getLastLoadedUrl());
            assertEquals("Pemberitahuan", fallback.getTitle().toString());
        }
        ResultActivity up = startResult(null, null);
        // The up button in the action bar is handled and closes the screen.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(up.onOptionsItemSelected(home));
        assertTrue(up.isFinishing());
    }

    @Test
    public void fileInputGetsPickedCameraOrNoFile() throws Exception {
        MainActivity act = startMain();
        WebPageView main = act.findViewById(R.id.browser);
        // A one-element array lets the lambda store the callback's answer. It is reset each round
        // to a marker value, so a round that gets no answer is noticed.
        Uri[][] answer = new Uri[1][];

        for (int round = 0; round < 4; round++) {
            // Returning true confirms that an activity was attached and a chooser was started.
            assertTrue(shadowOf(main).getWebChromeClient().onShowFileChooser(main, v -> answer[0] = v, null));
            Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            answer[0] = new Uri[]{Uri.EMPTY};
            // Read right after the chooser starts, when showFileChooser has just set this round's
            // camera file path.
            String cameraPath = act.mCameraPhotoPath;
            // Round 0: the picker's data Uri is handed back. Round 1: no data means the camera
            // wrote to the prepared file. Round 2: a bitmap in the data extra is saved as a
            // non-empty .jpg. Round 3: cancelling answers null.
            if (round == 0) {
                shadowOf(act).receiveResult(chooser, Activity.RESULT_OK,
                        new Intent().setData(Uri.parse("content://media/images/9")).putExtra("from", "picker"));
                assertArrayEquals(new Uri[]{Uri.parse("content://media/images/9")}, answer[0]);
            } else if (round == 1) {
                shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, null);
                assertArrayEquals(new Uri[]{Uri.parse(cameraPath)}, answer[0]);
            } else if (round == 2) {
                Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
                shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
                File saved = new File(answer[0][0].getPath());
                assertTrue(saved.getName().endsWith(".jpg"));
                assertTrue(saved.length() > 0);
            } else {
                shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
                assertNull(answer[0]);
            }
        }
    }

    @Test
    public void backWalksHistoryAndClearHistoryWaitsForPageEnd() {
        MainActivity act = startMain();
        WebPageView main = act.findViewById(R.id.browser);
        assertBackWalksHistoryThenLeaves(act, main);

        // clear_history only sets the flag. History pushed after it stays until the first
        // onPageFinished clears it, and a page that finishes later leaves new history alone.
        BridgeTest.bridgeOf(act).call("loadUrl", "{\"url\":\"https://portal.example/home\",\"clear_history\":true}");
        shadowOf(main).pushEntryToHistory("https://portal.example/old");
        shadowOf(main).pushEntryToHistory("https://portal.example/home");
        assertTrue(main.canGoBack());
        shadowOf(main).getWebViewClient().onPageFinished(main, "https://portal.example/home");
        assertFalse(main.canGoBack());
        shadowOf(main).pushEntryToHistory("https://portal.example/home");
        shadowOf(main).pushEntryToHistory("https://portal.example/next");
        shadowOf(main).getWebViewClient().onPageFinished(main, "https://portal.example/next");
        assertTrue(main.canGoBack());
    }

    private static EditText findEditText(View view) {
        // Depth-first search of the dialog's view tree, used because the prompt's input field is
        // looked up without an id.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void dialogsShowAndPromptHandsBackText() {
        MainActivity act = startMain();
        // Index 0 records the alert's button click, index 1 the confirm's.
        boolean[] clicked = new boolean[2];
        Utils.alert(act, "Tersimpan", (d, w) -> clicked[0] = true);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tersimpan", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main thread before the checks.
        idle(10);
        assertTrue(clicked[0]);
        assertFalse(alert.isShowing());

        Utils.confirm(act, "Hapus?", (d, w) -> clicked[1] = true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button dismisses the dialog without calling the listener given to confirm.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertFalse(clicked[1]);
        assertFalse(confirm.isShowing());

        String[] typed = new String[1];
        Utils.prompt(act, "Nama?", value -> typed[0] = value);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Text typed into the prompt's field reaches the IStringCallback when the positive button
        // is pressed.
        findEditText(prompt.getWindow().getDecorView()).setText("Sari");
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("Sari", typed[0]);
    }
}
