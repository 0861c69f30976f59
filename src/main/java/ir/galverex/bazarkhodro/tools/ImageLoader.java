/*
 * Maps an image URL to a file in the app's cache and downloads it through ServerApi when the file
 * is missing or a refresh is asked for. clearOldFiles empties the same folders and removes the
 * downloaded update. load and clearOldFiles both get the folder from cacheDir, so they always
 * agree on it.
 */
package ir.galverex.bazarkhodro.tools;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import ir.galverex.bazarkhodro.tasks.ServerApi;

/**
 * Images are downloaded once into the app's cache (a folder per ImageSource) and used from there;
 * a downloaded update goes to getUpdatePath().
 */
public class ImageLoader {

    public enum ImageSource {
        ADS
    }

    /**
     * Blocks until the image at url is in the cache and returns its file path, or "" when it
     * can't be had (also when called on the main thread of a device, which forbids the network
     * there: the edit screen finds the images that the details screen cached). refresh downloads
     * it again even when it is cached already.
     */
    public static String load(Context context, String url, ImageSource source, boolean refresh) {
        // The file name is the URL's hash in hex plus its last path segment, so two URLs ending in
        // the same file name get different files. Two URLs with the same hash and the same last
        // segment would share one file.
        File file = new File(cacheDir(context, source),
                Integer.toHexString(url.hashCode()) + "_" + Uri.parse(url).getLastPathSegment());
        // With refresh, the cached file is replaced only if the new download succeeds, because
        // download writes to a part file first.
        if (refresh || !file.exists()) {
            try {
                ServerApi.download(url, file);
            } catch (IOException | RuntimeException e) {
                return "";
            }
        }
        return file.getAbsolutePath();
    }

    /** Deletes a downloaded update and the cached images. */
    public static void clearOldFiles(Context context) throws IOException {
        delete(new File(getUpdatePath()));
        for (ImageSource source : ImageSource.values()) {
            // listFiles returns null while the folder doesn't exist, for example before any image
            // was loaded.
            File[] files = cacheDir(context, source).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Stops at the first file it can't remove, leaving the remaining ones in
                    // place.
                    delete(file);
                }
            }
        }
    }

    /**
     * Where an update is downloaded to: the downloads folder under external storage, whose root
     * FileProvider serves (external-path); built from that root so that both agree on every host.
     */
    public static String getUpdatePath() {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS),
                "car-ads-update.apk").getAbsolutePath();
    }

    private static File cacheDir(Context context, ImageSource source) {
        // Locale.ENGLISH keeps the folder name the same on every device locale; a Turkish locale,
        // for example, would otherwise change the case mapping of 'I'.
        return new File(context.getCacheDir(), source.name().toLowerCase(Locale.ENGLISH));
    }

    private static void delete(File file) throws IOException {
        // A missing file counts as deleted; only a failed delete of an existing file throws.
        if (file.exists() && !file.delete()) {
            throw new IOException("can't delete " + file);
        }
    }
}
