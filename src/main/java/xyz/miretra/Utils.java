/*
 * Static helpers for preferences, dialogs, app version and user-agent strings, URL building and
 * checks, date formatting, cache deletion and logging. Every preference helper uses one private
 * file named after MainActivity's class, and saves use commit, so they finish before returning.
 * The three dialog helpers start from createDialogBuilder, which gives a non-cancelable dialog
 * titled with the app name that the back key still dismisses. endpointURL holds the service base
 * address that urlIsOnDomain and ResultActivity compare hosts against.
 */
package xyz.miretra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import xyz.miretra.components.IStringCallback;

public class Utils {

    /**
     * Every getter and saver goes through this one file, so a key written by one helper can be
     * read by any other using the same key and type.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    public static String getPrefString(Context context, String key) {
        return getPrefString(context, key, "");
    }

    public static String getPrefString(Context context, String key, String defaultValue) {
        SharedPreferences shp = getSharedPreferences(context);
        return shp.getString(key, defaultValue);
    }

    /**
     * A missing key gives 0.
     */
    public static long getPrefLong(Context context, String key) {
        SharedPreferences shp = getSharedPreferences(context);
        return shp.getLong(key, 0);
    }

    /**
     * commit writes synchronously on the calling thread and returns false when the write fails.
     */
    public static boolean savePrefLong(Context context, String key, long value) {
        SharedPreferences.Editor shpedit = getSharedPreferences(context).edit();
        shpedit.putLong(key, value);
        return shpedit.commit();
    }

    public static boolean savePrefString(Context context, String key, String value) {
        SharedPreferences.Editor shpedit = getSharedPreferences(context).edit();
        shpedit.putString(key, value);
        return shpedit.commit();
    }

    /**
     * Stores the FCM token under a fixed key; getInstallationID returns an empty string until one
     * is saved.
     */
    public static boolean saveInstallationID(Context context, String instID) {
        return savePrefString(context, "FCM_INSTALLATION_ID", instID);
    }

    public static String getInstallationID(Context context) {
        return getPrefString(context, "FCM_INSTALLATION_ID", "");
    }

    public static AlertDialog.Builder createDialogBuilder(Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getString(R.string.app_name))
                .setCancelable(false);
        // setCancelable(false) blocks back and outside taps, so this listener brings back-key
        // dismissal back by hand and consumes that key; other keys pass through.
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        return alertBuilder;
    }

    public static void alert(Context context, String mess) {
        alert(context, mess, null);
    }

    /**
     * The callback runs before the dialog is dismissed; with a null callback the button only
     * closes it.
     */
    public static void alert(Context context, String mess, final DialogInterface.OnClickListener callback) {
        AlertDialog.Builder a_builder = createDialogBuilder(context);
        a_builder.setMessage(mess)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (callback != null) {
                            callback.onClick(dialog, id);
                        }
                        dialog.dismiss();
                    }
                });

        a_builder.show();
    }

    /**
     * The positive button hands the click straight to yes_callback; cancel only dismisses.
     */
    public static void confirm(Context context, String mess, DialogInterface.OnClickListener yes_callback) {
        AlertDialog.Builder a_builder = createDialogBuilder(context);
        a_builder.setMessage(mess)
                .setPositiveButton(R.string.okay, yes_callback)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        a_builder.show();
    }

    public static void prompt(Context context, String mess, final IStringCallback callback) {

        final AppCompatEditText editText = new AppCompatEditText(context);
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not density-independent units, so the inset looks narrower on
        // dense screens.
        params.setMargins(20, 0, 20, 0);
        editText.setLayoutParams(params);
        container.addView(editText);

        AlertDialog.Builder a_builder = createDialogBuilder(context);
        a_builder.setMessage(mess)
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses first, then passes the typed text to the callback. An empty
                        // field gives an empty string, and cancel never calls back.
                        dialog.dismiss();
                        if (callback != null) {
                            String result = editText.getText().toString();
                            callback.onCallback(result);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        a_builder.setView(container);
        a_builder.show();
    }

    /**
     * Returns an empty string, as getAppVersionCode returns 0, when the package manager cannot
     * find this package.
     */
    public static String getAppVersion(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return "";
        }
    }

    public static int getAppVersionCode(Context ctx) {
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionCode;
        }catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return 0;
        }
    }

    public static String endpointURL(String path) {
        return String.format("%s%s", "https://service.example", path);
    }

    public static boolean urlIsOnDomain(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(Uri.parse(endpointURL("")).getHost());
    }

    public static String getDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url.trim().toLowerCase());
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    /**
     * Appends the app tag and integer version code to the prefix: "Mozilla/5.0" with code 42 gives
     * "Mozilla/5.0 Miretra-WV/42". The no-prefix overload yields " Miretra-WV/42" with a leading
     * space.
     */
    public static String HttpUserAgent(Context ctx, String string) {
        return String.format("%s Miretra-WV/%s", string, Utils.getAppVersionCode(ctx));
    }

    public static String HttpUserAgent(Context ctx) {
        return HttpUserAgent(ctx, "");
    }

    public static Bundle mapToBundle(Map<String, String> data) {
        Bundle bundle = new Bundle();

        for (String k : data.keySet()) {
            bundle.putString(k, data.get(k));
        }
        return bundle;
    }
    
    /**
     * Keys are written unencoded and values are form-encoded, so {"q": "a b"} becomes "q=a+b&".
     * Pair order follows the map's key iteration order.
     */
    public static String mapToUrlQuery(Map<String, String> data) {
        StringBuilder query = new StringBuilder();

        for (String k : data.keySet()) {
            try {
                // A null value makes encode throw, and that pair is dropped whole. The result ends
                // with "&" when any pair is written.
                String value = URLEncoder.encode(data.get(k), "UTF8");
                query.append(k);
                query.append("=");
                query.append(value);
                query.append("&");
            } catch (Exception e) { }
        }
        return query.toString();
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW and always returns an empty string.
     * startActivity throws ActivityNotFoundException when no app can open it.
     */
    public static String openURL(Activity act, String url) {
        Uri webpage = Uri.parse(url);
        Intent openWebpageIntent = new Intent(Intent.ACTION_VIEW, webpage);
        act.startActivity(openWebpageIntent);
        return "";
    }

    /**
     * Returns null when the stored "ongoing_shipment" value is absent or not valid JSON, since the
     * empty default also fails to parse; errors are printed, not thrown.
     */
    public static JSONObject getOnGoingShipment(Context ctx) {
        JSONObject _json = null;
        try {
            String tempStr = getPrefString(ctx, "ongoing_shipment");
            _json = new JSONObject(tempStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return _json;
    }

    /**
     * Formats the current time in the default locale and appends the device's time-zone offset.
     */
    public static String timestampWithTz() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault()).format(new Date());
    }

    /**
     * Input must match "yyyy-MM-dd HH:mm:ss". Any other shape prints the trace and returns the
     * literal "INVALID DATE" instead of throwing. The one-argument overloads use the output
     * pattern "dd MMM yyyy HH:mm".
     */
    public static String formatDate(String dateStr, String outputFormat) throws ParseException {
        String strReturn;
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date d = sdf.parse(dateStr);
            strReturn = formatDate(d, outputFormat);
        }
        catch (java.text.ParseException pex){
            pex.printStackTrace();
            strReturn = "INVALID DATE";
        }
        return strReturn;
    }

    public static String formatDate(String dateStr) throws ParseException {
        return formatDate(dateStr, "dd MMM yyyy HH:mm");
    }

    public static String formatDate(Date date) {
        return formatDate(date, "dd MMM yyyy HH:mm");
    }

    /**
     * Uses android.text.format.DateFormat, so Android's formatter reads the pattern in the
     * device's default locale.
     */
    public static String formatDate(Date date, String outputFormat){
        return DateFormat.format(outputFormat, date).toString();
    }

    /**
     * Any failure in the recursive delete is printed and swallowed, so callers get no result.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, because a directory must be empty before its own delete succeeds. The
     * first child that fails stops the walk and returns false, leaving the rest in place. A null
     * or nonexistent path returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile()) {
            return dir.delete();
        }
        else {
            return false;
        }
    }

    /**
     * Logs at info level under tag "app.utils", while stderr logs at error level under
     * "lex.utils", so filtering them needs both tags.
     */
    public static void stdout(Object text) {
        Log.i("app.utils", text.toString());
    }

    public static void stderr(Object text) {
        Log.e("lex.utils", text.toString());
    }

    /**
     * Renders the full trace, including causes, into a string rather than the standard error
     * stream.
     */
    public static String exceptionStackTrace(Exception ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static void log(String text) {
        Utils.stdout(text);
    }

    /**
     * Sends the trace through stdout, so it is logged at info level, not error level.
     */
    public static void logException(Exception ex) {
        Utils.log(Utils.exceptionStackTrace(ex));
    }

}
