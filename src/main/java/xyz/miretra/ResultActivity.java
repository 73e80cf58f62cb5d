/*
 * Shows a web page in a WebPageView, taking the URL and title from the launching intent's "url"
 * and "title" extras. onCreate fixes theme and orientation and sets the title. initLayout then
 * attaches the JavaScript bridge and loads either the requested URL, when isAppPageUrl accepts it,
 * or the default results page. The up button closes the activity, and back walks the page history
 * first.
 */
package xyz.miretra;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import xyz.miretra.components.WebPageView;

public class ResultActivity extends AppCompatActivity  {

    private static final String DEFAULT_RESULT_URL = "https://results.example/inapp/results";

    WebPageView webPageView;

    protected String url, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Forces light mode; setDefaultNightMode is process-wide, so it also affects other
        // activities.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Rotation follows the user's setting only when this build flag is on; otherwise the
        // orientation is left as it is.
        if (BuildConfig.AllowAutoRotate) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        Intent activityIntent = getIntent();

        url = activityIntent.getStringExtra("url");
        title = activityIntent.getStringExtra("title");

        // A missing or empty title falls back to a fixed default string.
        if (title == null || title.isEmpty()) {
            title = "Pemberitahuan";
        }

        setTitle(title);

        initLayout();
    }

    private void initLayout() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_result);

        webPageView = findViewById(R.id.browser);

        BrowserNativeAPI bnaInterface = new BrowserNativeAPI(this, webPageView);
        // Pages loaded in this view can call BrowserNativeAPI under the JavaScript name "miretra",
        // which is why the URL is checked first.
        webPageView.addJavascriptInterface(bnaInterface, "miretra");

        if (url != null && !url.isEmpty() && isAppPageUrl(url)) {
            webPageView.loadUrl(url);
        }
        else {
            webPageView.loadUrl(DEFAULT_RESULT_URL);
        }

    }

    private static boolean isAppPageUrl(String pageUrl) {
        Uri uri = Uri.parse(pageUrl.trim());
        String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(Utils.endpointURL("")).getHost())
                || host.equalsIgnoreCase(Uri.parse(DEFAULT_RESULT_URL).getHost());
    }

    private void backHome() {
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initLayout finishes the activity and skips the page history.
        if (item.getItemId() == android.R.id.home) {
            backHome();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through page history first and closes the activity only when no earlier page
        // remains.
        if(webPageView != null && webPageView.canGoBack()) {
            webPageView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
}
