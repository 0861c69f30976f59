/*
 * Runs the version check, the update download and the image cache against the local test server,
 * reading each listener call through the recorder inherited from StubServerTest. The update test
 * chains the steps, feeding the checked version's URL into the download and then clearing the
 * downloaded file.
 */
package ir.galverex.bazarkhodro.update;

import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ir.galverex.bazarkhodro.tasks.StubServerTest;
import ir.galverex.bazarkhodro.tools.ImageLoader;

public class UpdateTest extends StubServerTest {

    @Test
    public void newerVersionIsFoundDownloadedAndHandedToInstall() throws Exception {
        new AppVersionTask(context, recorder(AppVersionTask.VersionListener.class)).execute();
        List<Object> checked = next();
        assertEquals(SUCCESS, checked.get(1));
        AppVersion version = (AppVersion) checked.get(2);
        assertTrue(version.isUpdateAvailable());
        assertFalse(version.isForced());
        // 3.10 counts as newer than 3.5, so the comparison is not a plain string compare; an equal
        // version is not newer.
        assertTrue(AppVersionTask.isNewer("3.10", "3.5"));
        assertFalse(AppVersionTask.isNewer("3.5", "3.5"));

        // On success the download reaches the listener as installDownloadedUpdate and writes to
        // ImageLoader.getUpdatePath, which clearOldFiles later deletes.
        new UpdateDownloadTask(context, recorder(UpdateDownloadTask.DownloadListener.class)).execute(version.getUrl());
        assertEquals("installDownloadedUpdate", next().get(0));
        File update = new File(ImageLoader.getUpdatePath());
        assertTrue(new String(Files.readAllBytes(update.toPath()), "UTF-8").startsWith("stand-in update package of version 3.6"));
        ImageLoader.clearOldFiles(context);
        assertFalse(update.exists());
    }

    @Test
    public void imagesAreDownloadedOnceIntoTheCache() throws Exception {
        String path = ImageLoader.load(context, "http://127.0.0.1:8642/images/car1.png", ImageLoader.ImageSource.ADS, false);
        assertTrue(path.startsWith(context.getCacheDir().getPath()));
        assertEquals(124, new File(path).length());
        // Overwriting the cached file with one byte shows that the second load returns the same
        // path without downloading again.
        Files.write(new File(path).toPath(), new byte[]{7});
        assertEquals(path, ImageLoader.load(context, "http://127.0.0.1:8642/images/car1.png", ImageLoader.ImageSource.ADS, false));
        assertEquals(1, new File(path).length());
        // An image the server lacks makes load return an empty string instead of a path.
        assertEquals("", ImageLoader.load(context, "http://127.0.0.1:8642/images/none.png", ImageLoader.ImageSource.ADS, false));
    }
}
