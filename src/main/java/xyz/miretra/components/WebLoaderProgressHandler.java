package xyz.miretra.components;

import android.webkit.WebView;

/**
 * Told of a WebPageView's page loading progress, 0 to 100.
 */
public interface WebLoaderProgressHandler {
    void onWebviewProgressChanged(WebView view, int newProgress);
}
