/*
 * Typed access to one private SharedPreferences file. open() must run before any getter or setter,
 * since prefs is null until then. All setters share one lazily made Editor. Until close() applies
 * it, the getters still return the earlier stored values.
 */
package ir.galverex.bazarkhodro.userinterface.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own state across starts: the version the install counter was last sent for, and
 * whether an update download or install was left pending. Changes are written on close().
 */
public class AppPreferences
{
    private final Context context;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public AppPreferences(Context context)
    {
        // Keeping the application context means holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public void open()
    {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public void close()
    {
        // apply() writes asynchronously. A close() with no setter call since the last close writes
        // nothing.
        if (editor != null)
            editor.apply();
        // Dropping the editor makes the next setter start a fresh one.
        editor = null;
    }

    /** No version was ever saved: the install was never counted. */
    public boolean isFreshInstall()
    {
        return !prefs.contains("savedVersion");
    }

    public boolean hasPendingUpdate()
    {
        // Either flag alone counts as pending. Both default to false when never stored.
        return prefs.getBoolean("downloadPending", false) || prefs.getBoolean("installPending", false);
    }

    public String getSavedVersion()
    {
        // Returns an empty string when nothing was saved; isFreshInstall tells that case apart.
        return prefs.getString("savedVersion", "");
    }

    public void setSavedVersion(String version)
    {
        edit().putString("savedVersion", version);
    }

    public void setDownloadPending(boolean pending)
    {
        edit().putBoolean("downloadPending", pending);
    }

    public void setInstallPending(boolean pending)
    {
        edit().putBoolean("installPending", pending);
    }

    private SharedPreferences.Editor edit()
    {
        if (editor == null)
            editor = prefs.edit();
        return editor;
    }
}
