/*
 * Sets up a WebView for the app's pages: it turns JavaScript on, passes load progress to an
 * optional WebLoaderProgressHandler, clears back history once after the next finished page when
 * asked, and answers a page's file input by starting a chooser through the attached MainActivity.
 * Both constructors run init, which installs the two clients; those clients read the fields that
 * the setters fill in later. File input needs setActivity to have been called first, or the page's
 * request is declined. The chosen result comes back through MainActivity, which holds the page's
 * callback and the camera file path in its own fields.
 */
package xyz.miretra.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import xyz.miretra.MainActivity;

/**
 * The app's WebView: JavaScript on for the bridge, page progress handed to a
 * WebLoaderProgressHandler, history cleared once after a page when asked, and a page's file input
 * answered through MainActivity's picker.
 */
public class WebPageView extends WebView {

    /**
     * Request code the chooser is started with; the activity's result for this code carries the
     * chosen file.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 1;

    private WebLoaderProgressHandler progressHandler;
    /**
     * One-shot flag. onPageFinished reads it and resets it, so only the first page to finish after
     * it is set loses its back history.
     */
    private boolean clearHistoryOnFinished = false;
    private MainActivity activity;

    public WebPageView(Context context) {
        super(context);
        init();
    }

    public WebPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag is reset before clearing so that later pages keep their history. Any
                // page that finishes first uses it up, even one that was already loading before
                // the flag was set.
                if (clearHistoryOnFinished) {
                    clearHistoryOnFinished = false;
                    view.clearHistory();
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // With no handler set, progress updates are dropped.
                if (progressHandler != null) {
                    progressHandler.onWebviewProgressChanged(view, newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returns true only when a chooser was started, which means the page's callback
                // will be answered later.
                return showFileChooser(filePathCallback);
            }
        });
    }

    public void setProgressHandler(WebLoaderProgressHandler progressHandler) {
        this.progressHandler = progressHandler;
    }

    public void setClearHistoryOnFinished(boolean clearHistoryOnFinished) {
        this.clearHistoryOnFinished = clearHistoryOnFinished;
    }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Offers a file picker with a camera option; MainActivity.onActivityResult hands the answer
     * to the page's callback.
     */
    private boolean showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // With no attached activity the chooser cannot be started, so the request is declined and
        // the page's callback is left untouched.
        if (activity == null) {
            return false;
        }
        // A page may ask again before the earlier answer has arrived. The earlier callback is
        // first answered with null so that its pending input is released, and only then replaced.
        if (activity.mFilePathCallback != null) {
            activity.mFilePathCallback.onReceiveValue(null);
        }
        activity.mFilePathCallback = filePathCallback;
        // Reset so that a camera path from an earlier request is not taken as this one's. It stays
        // null when no photo file can be made.
        activity.mCameraPhotoPath = null;

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo file is created before the chooser opens so the camera can write into it
        // through EXTRA_OUTPUT. The path is kept with a file: prefix so that it parses back as a
        // file Uri.
        try {
            File photoFile = createImageFile();
            activity.mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        } catch (IOException ex) {
            // With no target file the camera entry is dropped, and only the content picker is
            // offered.
            cameraIntent = null;
        }

        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker offers files of any MIME type.
        pickIntent.setType("*/*");

        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, pickIntent);
        if (cameraIntent != null) {
            // The camera intent is listed as an extra choice next to the picker.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        activity.startActivityForResult(chooser, REQUEST_CODE_FILE_CHOOSER);
        return true;
    }

    /**
     * A new, empty JPEG file in the shared pictures folder.
     */
    public static File createImageFile() throws IOException {
        // Locale.US keeps the timestamp digits ASCII. createTempFile adds its own random part, so
        // two calls within the same second still get separate files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is ignored. If the folder is missing and cannot be made,
        // createTempFile throws IOException, and the caller then drops the camera option.
        storageDir.mkdirs();
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
