/*
 * Holds the immutable result of one version check: whether an update exists, whether it must be
 * installed, and its download address, all fixed at construction.
 */
package ir.galverex.bazarkhodro.update;

/**
 * The server's newest app version as AppVersionTask found it.
 */
public class AppVersion {
    private final boolean updateAvailable;
    private final boolean forced;
    /**
     * Taken from the server's reply as is; its format is not checked.
     */
    private final String url;

    public AppVersion(boolean updateAvailable, boolean forced, String url) {
        this.updateAvailable = updateAvailable;
        this.forced = forced;
        this.url = url;
    }

    /** The server has a newer version than this app. */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /** The newer version must be installed. */
    public boolean isForced() {
        return forced;
    }

    /** Where the newer version is downloaded from. */
    public String getUrl() {
        return url;
    }
}
