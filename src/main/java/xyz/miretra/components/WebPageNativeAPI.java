package xyz.miretra.components;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The JavaScript bridge's base: a page calls call(name, param) on the object added under the
 * bridge's name, which runs the subclass's js_name method, with the param when that method takes
 * one, and returns its answer.
 */
public class WebPageNativeAPI {

    public static final String ERR_UNKNOWN_FUNCTION = "ERR_UNKNOWN_FUNCTION";

    protected Activity activity;
    protected WebView view;
    protected WebView topView;

    public WebPageNativeAPI(Activity activity, WebView view) {
        this.activity = activity;
        this.view = view;
    }

    public void setTopView(WebView topView) {
        this.topView = topView;
    }

    /**
     * Runs the script in the target view, or in the bridge's own view when there is none.
     */
    public void sendJavascript(String js, WebView target) {
        (target != null ? target : view).evaluateJavascript(js, null);
    }

    @JavascriptInterface
    public String call(String name, String param) {
        Method method;
        Object[] args;
        try {
            method = getClass().getMethod("js_" + name, String.class);
            args = new Object[]{param};
        } catch (NoSuchMethodException withParam) {
            try {
                method = getClass().getMethod("js_" + name);
                args = new Object[0];
            } catch (NoSuchMethodException withoutParam) {
                return ERR_UNKNOWN_FUNCTION;
            }
        }
        try {
            return String.valueOf(method.invoke(this, args));
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new RuntimeException(ex);
        }
    }
}
