package ir.galverex.bazarkhodro.update;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import ir.galverex.bazarkhodro.tasks.ServerApi;
import ir.galverex.bazarkhodro.tools.ImageLoader;

/**
 * Downloads the update at the url given to execute into ImageLoader.getUpdatePath(), then asks
 * the listener to install it (on the main thread). A failed download asks nothing.
 */
public class UpdateDownloadTask extends AsyncTask<String, Void, Boolean> {

    public interface DownloadListener {
        void installDownloadedUpdate();
    }

    private final DownloadListener listener;

    public UpdateDownloadTask(Context context, DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... url) {
        try {
            ServerApi.download(url[0], new File(ImageLoader.getUpdatePath()));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (downloaded) {
            listener.installDownloadedUpdate();
        }
    }
}
