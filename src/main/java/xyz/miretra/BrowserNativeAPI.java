/*
 * Exposes native actions to web pages as js_ methods that take a string, often JSON, and return a
 * status string. It extends WebPageNativeAPI, which holds the activity and a target WebView.
 * isFromMainActivity is fixed in the constructor and gates the actions that need MainActivity.
 * Work that touches views is posted to the UI thread, so a returned "OK" only means the action was
 * queued. js_currentURL instead reports back later by running DeviceAPI.__callbackResult through
 * topView.
 */
package xyz.miretra;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import xyz.miretra.components.WebPageNativeAPI;
import xyz.miretra.components.WebPageView;

public class BrowserNativeAPI extends WebPageNativeAPI {

    /**
     * Set once in the constructor; methods that cast activity to MainActivity check this flag
     * first.
     */
    public boolean isFromMainActivity = false;

    public BrowserNativeAPI(Activity context, WebView view) {
        super(context, view);
        this.view = view;
        isFromMainActivity = context instanceof MainActivity;
    }

    /**
     * Reads the JSON keys url, title, new_window (default false) and clear_history (default true),
     * then loads the page either in a result window or in this view.
     */
    public String js_loadUrl(String data)
    {
        Log.d("BNA", "loadurl param: "+data);

        JSONObject json = null;

        try  {
            json = new JSONObject(data);
        }catch(JSONException ex) {
            return "INVALID JSON PARAM";
        }

        final String title = json.optString("title");
        String url = json.optString("url");
        final boolean new_window = json.optBoolean("new_window", false);

        boolean isHome = false;
        // The "__home__" placeholder always clears history and resolves to the last main URL saved
        // by MainActivity.loadMainURL.
        if(url.equals("__home__")) isHome = true;
        boolean clear_history = isHome || json.optBoolean("clear_history", true);



        if(isHome) {
            url = Utils.getPrefString(activity,
                    MainActivity.PREF_LAST_URL,
                    BuildConfig.SERVER_URL);
            // A stored value shorter than 3 characters, such as an empty preference, counts as
            // unset, so the build's SERVER_URL is used instead.
            if(url.length() < 3) {
                url = BuildConfig.SERVER_URL;
            }
        }

        final String finalUrl = url;
        // WebView and activity calls must run on the UI thread, so the load is posted there and
        // "OK" is returned before it happens.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // new_window is honoured only when the host is MainActivity; otherwise the URL
                // loads in this view even if new_window is true.
                if(new_window && isFromMainActivity == true) {
                    ((MainActivity)activity).showResultPage(finalUrl, title);
                } else {
                    view.stopLoading();

                    // History is cleared only for a WebPageView, because setClearHistoryOnFinished
                    // exists only on that subclass.
                    if(clear_history && view instanceof WebPageView) {
                        Log.d("BNA", "clear history");
                        view.clearHistory();

                        ((WebPageView) view).setClearHistoryOnFinished(true);
                    }
                    view.loadUrl(finalUrl);
                }
            }
        });


        return "OK";
    }

    /**
     * Returns "OK" even when MainActivity ignores the request because its main URL was already
     * loaded once.
     */
    public String js_loadMainURL(String url)
    {
        if(!isFromMainActivity) {
            return "NOT_SUPPORTED_ACT";
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)activity).loadMainURL(url);
            }
        });

        return "OK";
    }

    public String js_setActivityTitle(final String title) {
        if(activity==null) return "FAIL_NOT_SUPPORTED";
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activity.setTitle(title);
                }catch(Exception ex) {
                    Log.e("BNA", "ERROR SET TITLE", ex);
                }
            }
        });
        return "OK";
    }

    /**
     * Opens ResultActivity through MainActivity.showResultPage; the url "__result__" is swapped
     * for the build's RESULT_SERVER_URL.
     */
    public String js_openResultWindow(final String data) {
        if(!( activity instanceof MainActivity)) {
            return "FAIL_UNSUPPORTED_ACTIVITY";
        }

        String title,url;
        JSONObject json;

        try  {
            json = new JSONObject(data);
        }catch(JSONException ex) {
            return "INVALID JSON PARAM";
        }


        title = json.optString("title");
        url = json.optString("url");

        if(url != null && url.equals("__result__")) {
            url = BuildConfig.RESULT_SERVER_URL;
        }
        final String finalUrl = url;

        activity.runOnUiThread(new Runnable() {
           public void run() {
               ((MainActivity)activity).showResultPage(finalUrl, title);
           }
        });

        return "OK";
    }

    public String js_notifResultCount(String data) {
        // Returns the stored counter as a decimal string, for example 3 becomes "3".
        return Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT)+"";

    }

    public String js_notifNewsCount(String data) {
        return Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT)+"";
    }

    public String js_getInstallationID() {
        return Utils.getInstallationID(activity);
    }

    /**
     * Sums both counters before converting to text, so 2 results and 5 news return "7".
     */
    public String js_notifCount(String data) {
        return (Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT)
                + Utils.getPrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT))
                + "";
    }

    public String js_clearResultCount(String data) {
        try {
            if (data.equals("clear_notif")) {

            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        // The counter is reset to zero whatever data contains; the check above does not affect the
        // outcome.
        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_RESULT_COUNT, 0L);
        return "OK";
    }

    public String js_clearNewsCount(String data) {
        try {
            if (data.equals("clear_notif")) {

            }
        }catch(Exception e) {
            e.printStackTrace();
        }

        Utils.savePrefLong(activity, MainActivity.PREF_NOTIF_NEWS_COUNT, 0L);
        return "OK";
    }

    /**
     * Takes a height in dp as a decimal string; forceTopmenuHeight converts it to pixels, so "60"
     * at density 2.0 gives 120 px. Non-numeric input returns ERR_INVALID_PARAM.
     */
    public String js_topMenuHeight(String data) {
        if(!isFromMainActivity) return "ERR_NOT_SUPPORTED";

        int value;
        try {
            value = Integer.parseInt(data);
        }catch(Exception ex) {
            return "ERR_INVALID_PARAM";
        }
        ((MainActivity)activity).forceTopmenuHeight(value);
        return "OK";
    }

    /**
     * The URL must be read on the UI thread, so the caller gets "THREAD_PENDING" now and the real
     * value later through the named callback function.
     */
    public String js_currentURL(final String threadCallbackFn)
    {
        if(view==null) return "NO_VIEW";

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = view.getUrl();
                // escape the url so it stays inside the single-quoted JS string
                if(url != null) url = url.replace("\\", "\\\\").replace("'", "\\'");

                String js = String.format("DeviceAPI.__callbackResult('%s', '%s');", threadCallbackFn, url);


                // The callback script is sent with topView, the menu page that BrowserNativeAPI is
                // attached to, rather than with view.
                sendJavascript(js, topView);

            }
        });
        return "THREAD_PENDING";
    }

}
