/*
 * Hosts two WebPageViews. topmenuPage loads the menu URL and carries a BrowserNativeAPI named
 * "miretra", whose view is the main webPageView, so menu scripts drive the main page. The main URL
 * is loaded once, by whichever comes first: js_loadMainURL or a fallback 8 seconds after startup.
 * Load progress of the main page feeds a fading overlay through onWebviewProgressChanged. The
 * class also keeps the notification counters in preferences, opens ResultActivity for notification
 * intents and result requests, and completes WebView file-chooser requests in onActivityResult.
 */
package xyz.miretra;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import xyz.miretra.components.WebLoaderProgressHandler;
import xyz.miretra.components.WebPageView;

public class MainActivity extends AppCompatActivity implements WebLoaderProgressHandler {

    public static final String PREF_LAST_URL = "last_main_url";
    public static final String TAG = "MIRETRA_TAG";
    /**
     * Gates the progress overlay. It is cleared when a load reaches 100%, and only
     * showProgressView's end action sets it again.
     */
    boolean showLoadProgress = true;
    /**
     * Once true, loadMainURL ignores every later call, whether it comes from the menu page or from
     * the delayed fallback.
     */
    public boolean mainURLCalled = false;

    public static final String PREF_NOTIF_RESULT_COUNT = "notif_result_count";
    public static final String PREF_NOTIF_NEWS_COUNT = "notif_news_count";
    public static final String REQUEST_FLAG_NOTIFICATION = "NOTIFICATION_CODE";
    public static final int REQUEST_CODE_NOTIFICATION_RESULT = -100;
    public static final int REQUEST_CODE_NOTIFICATION_NEWS = -200;
    WebPageView webPageView, topmenuPage;
    ProgressBar loaderProgress;
    ConstraintLayout appLoaderView;
    TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // A null bundle means a fresh start rather than a recreation, so the launch intent is
        // handled and the topic is subscribed only once per fresh start.
        if(savedInstanceState==null) {
            Log.d(TAG, "NEWLY CREATED");
            handleNotificationIntent();
            //---- subscribe to topic and monitor
            FirebaseMessaging.getInstance().subscribeToTopic(BuildConfig.APPLICATION_ID)
                    .addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(Task<Void> task)
                        {
                            // The topic is named after APPLICATION_ID; a failure is always
                            // toasted, while success is toasted only in __DEV__ builds.
                            String msg = "Failed to subscribe to Notification";
                            if (!task.isSuccessful())
                            {
                                msg = "Failed to subscribe to Notification";
                                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            } else
                            {
                                msg = "TOPIC Subscribed to " + BuildConfig.APPLICATION_ID;
                                if (BuildConfig.__DEV__)
                                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                            }
                            Log.d(TAG, msg);
                        }
                    });
        }

        checkAndRequestNotificationPermission();

        //----- Fullscreen mode before setContentView (if needed)
        if(BuildConfig.HideStatusBar){
           getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


        setContentView(R.layout.activity_main_bottommenu);

        // initLayout must run before handleLoaderPercentage, because the latter calls
        // setProgressHandler on webPageView, which is only assigned in initLayout.
        initLayout();
        handleLoaderPercentage();

        // Only the permissions not yet granted are requested, in one batch with request code 1;
        // POST_NOTIFICATIONS exists only from API 33.
        ArrayList<String> permissionRequest = new ArrayList<>();
        permissionRequest.add(Manifest.permission.CAMERA);
        permissionRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        checkPermission(permissionRequest, 1);
    }

    /**
     * Looks up the overlay views and registers this activity as the progress listener of the main
     * page, which starts the onWebviewProgressChanged callbacks.
     */
    protected void handleLoaderPercentage()
    {
        appLoaderView = findViewById(R.id.app_loader_mask);
        loaderProgress = findViewById(R.id.mask_progressbar);
        progressText = findViewById(R.id.progress_text);
        webPageView.setProgressHandler(this);
    }

    private void checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When Android reports that the user declined before, an explanation dialog is
                // shown first, and its OK button launches the request.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    //promot explanation
                    showPermissionRationaleDialog();
                } else {
                    launchPermissionDialog(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }


    }

    private void showPermissionRationaleDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Izinkan Notifikasi")
                .setMessage("Izinkan Notifikasi untuk mendapat informasi terbaru lebih cepat")
                .setPositiveButton("OK", (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        launchPermissionDialog(Manifest.permission.POST_NOTIFICATIONS);
                    }
                })
                .setNegativeButton("No Thanks", (dialog, which) -> {
                    dialog.dismiss();
                })
                .create()
                .show();
    }
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity starts.
     */
    protected ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean result) {
                            Log.d(TAG, "PermissionLauncher Act Result: " + result);
                            if (result) {
                                //TODO: Handle permit OK
                            } else {
                                //TODO: Handle permit denied
                            }
                        }
                    });
    private void launchPermissionDialog(String permission) {
        permissionLauncher.launch(permission);
    }




    /**
     * Fades the overlay out over 800 ms. It then hides the overlay, resets the progress to 0%, and
     * unlocks rotation when AllowAutoRotate is set.
     */
    public void hideProgressView() {
        appLoaderView.animate()
                .alpha(0f)
                .setDuration(800)
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    if(BuildConfig.AllowAutoRotate) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    }
                    appLoaderView.setVisibility(View.INVISIBLE);
                    progressText.setText("0%");
                    loaderProgress.setProgress(0);
                }
            }).start();
    }

    /**
     * Converts the screen width to dp. For example, 1080 px at density 2.625 is about 411 dp,
     * which is over 400, so the menu is set to 50 dp, about 131 px. Nothing happens unless
     * AdjustTopBarHeight is set.
     */
    protected void adjustTopmenuHeight()
    {
        if(! BuildConfig.AdjustTopBarHeight) return;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        float dpWidth = width  / displayMetrics.density;

        if(dpWidth > 400) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topmenuPage.getLayoutParams();
            params.height = (int)( 50 * displayMetrics.density );
            topmenuPage.setLayoutParams(params);
        }
    }
    /**
     * Posted to the UI thread because it is reached from BrowserNativeAPI.js_topMenuHeight. The
     * height in dp is multiplied by density, and the call is a no-op unless AdjustTopBarHeight is
     * set.
     */
    public void forceTopmenuHeight(final int height)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!BuildConfig.AdjustTopBarHeight) return;

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topmenuPage.getLayoutParams();
                params.height = (int)( height * displayMetrics.density );
                topmenuPage.setLayoutParams(params);
            }
        });

    }
    public void showProgressView() {
        // Returning while the overlay is visible stops each progress tick from restarting the
        // fade-in.
        if(appLoaderView.getVisibility() == View.VISIBLE) return;

        appLoaderView.setAlpha(0f);
        appLoaderView.setVisibility(View.VISIBLE);
        appLoaderView.animate()
                .alpha(1f)
                .setDuration(500)
            .withEndAction(new Runnable() {
               @Override
               public void run() {
                   showLoadProgress = true;
               }
            })
                .start();
    }

    @Override
    public void onWebviewProgressChanged(WebView view, int newProgress) {
        if(!showLoadProgress) return;

        showProgressView();
        // Values are capped at 100 and padded to two digits, so 7 shows as "07%" and 100 shows as
        // "100%".
        newProgress = Math.min(newProgress, 100);
        progressText.setText(String.format("%02d%%", newProgress));
        loaderProgress.setProgress(newProgress);
        // On completion the gate is cleared first, so later ticks are ignored, and the overlay is
        // hidden one second later.
        if(newProgress >= 100) {
            showLoadProgress = false;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgressView();
                }
            }, 1000);
        }

    }

    //-- initialize WebView and other Views
    private void initLayout() {
        topmenuPage = findViewById(R.id.top_browser);
        webPageView= findViewById(R.id.browser);

        webPageView.setActivity(this);

        adjustTopmenuHeight();

        // The interface is added to topmenuPage but targets webPageView, and setTopView lets
        // js_currentURL reply to the menu page.
        BrowserNativeAPI bnaInterface =new BrowserNativeAPI(this, webPageView);
        bnaInterface.setTopView(topmenuPage);
        topmenuPage.addJavascriptInterface(bnaInterface, "miretra");

        topmenuPage.loadUrl(BuildConfig.MENU_SERVER_URL);

        topmenuPage.setBackgroundColor(Color.TRANSPARENT);

        Handler handler = new Handler(Looper.getMainLooper());
        // Fallback that loads the main page 8 seconds after setup if the menu page has not already
        // done so through js_loadMainURL.
        handler.postDelayed(new Runnable() {
           @Override
           public void run() {
               String mainUrl = Utils.getPrefString(MainActivity.this, PREF_LAST_URL);
               if(mainUrl.length() < 3) {
                   //-- ensure that mainUrl will be the default one
                   mainUrl = BuildConfig.SERVER_URL;
               }

               MainActivity.this.loadMainURL(mainUrl);
           }
        }, 8000); //8seconds

    }

    /**
     * The URL is saved before it loads, so a later js_loadUrl "__home__" resolves to it.
     */
    public void loadMainURL(String url) {
        if(mainURLCalled) return;

        //save to pref
        Utils.savePrefString(this, PREF_LAST_URL, url);

        mainURLCalled = true;
        webPageView.loadUrl(url);

    }

    @Override
    public void onBackPressed() {
        // Back steps through the main page's history first and leaves the activity only when no
        // earlier page remains.
        if(webPageView != null && webPageView.canGoBack()) {
            webPageView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /***
     * Show ResultWindow
     * Calling this method will activate ResultActivity class
     * @param url
     * @param title
     */
    protected void showResultPage(String url, String title) {

        Intent i = new Intent(MainActivity.this, ResultActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP makes a ResultActivity already on top receive the intent
        // instead of stacking a new instance.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        i.putExtra("url", url);
        i.putExtra("title", title);

        startActivity(i);

    }

    @Override
    public void onResume() {
        // The menu page is reloaded on every resume, including the first one, and its transparent
        // background is set again.
        topmenuPage.reload();
        topmenuPage.setBackgroundColor(Color.TRANSPARENT);

        super.onResume();
    }

    /**
     * Reads the stored count and writes back one more, so a count of 4 becomes 5.
     */
    public void addNotifResultCount() {
        Utils.savePrefLong(this, PREF_NOTIF_RESULT_COUNT, 1+getNotifResultCount());


    }
    public long getNotifResultCount() {
        return Utils.getPrefLong(this, PREF_NOTIF_RESULT_COUNT);
    }
    public void addNotifNewsCount() {
        Utils.savePrefLong(this, PREF_NOTIF_NEWS_COUNT, 1+getNotifNewsCount());
    }
    public long getNotifNewsCount() {
        return Utils.getPrefLong(this, PREF_NOTIF_NEWS_COUNT);
    }





    /**
     * The pending WebView file-chooser callback; onActivityResult answers it once and then clears
     * it.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    public String mCameraPhotoPath;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;

        Log.e("XXX", "RES "+requestCode+"  "+resultCode);
        // Check that the response is a good one
        if (requestCode == WebPageView.REQUEST_CODE_FILE_CHOOSER && mFilePathCallback != null) {

            if (resultCode == Activity.RESULT_OK) {
                // With no result intent the picture is expected at mCameraPhotoPath; if that path
                // is null, results stays null.
                if (data == null) {
                    Log.e("XXX", "x1");
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        Log.e("XXX", "MC: "+mCameraPhotoPath);
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    try {

                        if (!data.hasExtra("data")) {
                            String dataString = data.getDataString();
                            if (dataString != null) {
                                Log.e("XXX", "Results: "+dataString);
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        } else {
                            // A "data" extra holds a bitmap, which is written as JPEG at quality
                            // 100 to a new file so the page receives a file Uri.
                            Bitmap photo = (Bitmap) data.getExtras().get("data");
                            File photo_file = WebPageView.createImageFile();
                            String photo_path = photo_file.getAbsolutePath();

                            try (FileOutputStream out = new FileOutputStream(photo_path)) {
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                results = new Uri[]{Uri.fromFile(photo_file)};
                            } catch (IOException e) {
                                Utils.alert(this, "Error saving image: "+e.getMessage());
                            }
                        }
                    }catch(Exception e) {
                        Utils.alert(this, "Error Reading File: "+e.getMessage());
                    }
                }

            }

            // The callback runs even when results is null, such as on cancel or error, which tells
            // the WebView that nothing was chosen.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

            return;
        }
            super.onActivityResult(requestCode, resultCode, data);


    }

    private void clearCache(){
        try {
            ActivityManager mAm = (ActivityManager) getApplicationContext()
                    .getSystemService(ACTIVITY_SERVICE);
            mAm.clearApplicationUserData();

        }catch (Exception e){
            Log.e(TAG, "Error clear cache");
            e.printStackTrace();
        }
    }
    /*

            Permission Grant
     */
    public void checkPermission(String [] permissions, int action_code) {
        // Requests each denied permission separately with the same request code.
        int i;
        for (i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permissions[i]}, action_code);
            }
        }
    }

    public void checkPermission(ArrayList<String> permissions, int action_code) {
        ArrayList<String> pending_permissions = new ArrayList<>();
        for (String  p : permissions) {
            // Collects only the permissions not yet granted; if the list ends up empty, nothing is
            // requested.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "permission list was not granted: "+p);
                pending_permissions.add(p);
            }
        }

        if(pending_permissions.size() < 1) return;
        Log.i(TAG, "permission list"+pending_permissions.toString());
        ActivityCompat.requestPermissions(this, pending_permissions.toArray(new String[pending_permissions.size()]), action_code);
    }

    //----- Handle onNewIntent
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "ON_NEW_INTENT");

        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent and not the one that first
        // started the activity.
        setIntent(intent);
        handleNotificationIntent(intent);
    }

    void handleNotificationIntent() {
        handleNotificationIntent(getIntent());
    }

    /**
     * Acts only on a bundle stored under NOTIFICATION_CODE that contains "mode". The mode is
     * trimmed and lowercased, so " News " matches "news". The title falls back to the app name.
     */
    void handleNotificationIntent(Intent intent) {


        if(intent == null) return;

        if (!intent.hasExtra(REQUEST_FLAG_NOTIFICATION)) return;

        Bundle notifBdl = intent.getBundleExtra(REQUEST_FLAG_NOTIFICATION);
        if (notifBdl == null || !notifBdl.containsKey("mode")) return;


        String mode = "default";

        if (notifBdl.containsKey("mode")) mode = notifBdl.getString("mode").trim().toLowerCase();
        String title = getString(R.string.app_name);
        if (notifBdl.containsKey("title")) title = notifBdl.getString("title").trim();
        String open_url = "";       //may be null

        // Only the modes "result" and "news" do anything: they reload the menu page and open
        // ResultActivity. Any other mode is ignored.
        switch (mode) {
            case "result":
            case "news":
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            topmenuPage.reload();
                        }catch(Exception e) {

                        }
                    }
                });
                // Without an "open_url" key, open_url stays "" and the result page is still opened
                // with an empty URL; only a null value stored under that key skips it.
                if (notifBdl.containsKey("open_url"))
                    open_url = notifBdl.getString("open_url");

                if (open_url != null) {
                    showResultPage(open_url,title);
                }
                break;
        }


    }

}
