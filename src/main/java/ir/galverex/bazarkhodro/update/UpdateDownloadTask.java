/*
 * Downloads one update file in three steps across threads. onPreExecute marks the download pending
 * on the main thread, and doInBackground writes the file with ServerApi.download. Only on success
 * does onPostExecute mark the install pending and hand over to the listener.
 */
package ir.galverex.bazarkhodro.update;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import ir.galverex.bazarkhodro.tasks.ServerApi;
import ir.galverex.bazarkhodro.tools.ImageLoader;
import ir.galverex.bazarkhodro.userinterface.preferences.AppPreferences;

/**
 * Downloads the update at the url given to execute into ImageLoader.getUpdatePath(), then asks
 * the listener to install it (on the main thread). A failed download asks nothing. The download
 * and the install are marked pending in AppPreferences, so the next start removes the file.
 */
public class UpdateDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface DownloadListener {
        void installDownloadedUpdate();
    }

    private final DownloadListener listener;
    private final AppPreferences appPrefs;

    public UpdateDownloadTask(Context context, DownloadListener listener) {
        this.listener = listener;
        this.appPrefs = new AppPreferences(context);
    }

    @Override
    protected void onPreExecute() {
        appPrefs.open();
        // Set before the download starts, so it stays set even when the download fails and no
        // install flag follows.
        appPrefs.setDownloadPending(true);
        appPrefs.close();
    }

    @Override
    protected Boolean doInBackground(String... url) {
        try {
            ServerApi.download(url[0], new File(ImageLoader.getUpdatePath()));
            return true;
        } catch (IOException e) {
            // Only IOException is turned into false; other exceptions are not caught here.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded) {
            appPrefs.open();
            appPrefs.setInstallPending(true);
            appPrefs.close();
            listener.installDownloadedUpdate();
        }
    }
}
