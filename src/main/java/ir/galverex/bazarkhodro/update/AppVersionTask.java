/*
 * Runs one version check. doInBackground calls the server's "version" endpoint through ServerApi
 * with no parameters and builds an AppVersion from the reply's version, forced and url fields.
 * onPostExecute maps a null result to FAIL. Any exception in the call or the parsing ends as null,
 * so a finished task reports to the listener whether or not the call worked.
 */
package ir.galverex.bazarkhodro.update;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;

import ir.galverex.bazarkhodro.tasks.ServerApi;
import ir.galverex.bazarkhodro.tools.NetworkUtils;

/**
 * Asks the server for the newest app version and compares it with this app's; the answer goes to
 * onVersionChecked on the main thread (FAIL with null when the server can't be asked).
 */
public class AppVersionTask extends AsyncTask<Void, Void, AppVersion> {

    public interface VersionListener {
        void onVersionChecked(NetworkUtils.ResultCode result, AppVersion appVersion);
    }

    private static final String APP_VERSION = "3.5";

    private final Context context;
    private final VersionListener listener;

    public AppVersionTask(Context context, VersionListener listener) {
        // Holds the application context, not the caller's, for use on the background thread.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected AppVersion doInBackground(Void... args) {
        try {
            JSONObject json = (JSONObject) ServerApi.call(context, "version", new ArrayList<Pair<String, String>>(), null);
            // A missing key, a version part that is not a number, or a reply that is not a
            // JSONObject throws here and becomes null.
            return new AppVersion(isNewer(json.getString("version"), APP_VERSION), json.getBoolean("forced"), json.getString("url"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Compares dotted versions part by part as numbers: "3.10" is newer than "3.5". */
    static boolean isNewer(String version, String than) {
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        // Missing parts count as 0. "3.5" against "3.5.0" is equal, so false; "3.10" against "3.5"
        // differs at 10 > 5, so true.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(AppVersion appVersion) {
        listener.onVersionChecked(appVersion == null ? NetworkUtils.ResultCode.FAIL : NetworkUtils.ResultCode.SUCCESS, appVersion);
    }
}
