/*
 * Checks how NetworkUtils tracks connectivity. init() puts off the first report until the main
 * looper runs. A broadcast with an unchanged mode reports nothing, and a switch to offline reports
 * false. The listener is the context handed to init(), so the reports reach that context.
 */
package ir.galverex.bazarkhodro.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    /**
     * Wraps the application so one object serves both as the context given to init() and as the
     * listener that records each report.
     */
    static class Listening extends ContextWrapper implements NetworkUtils.NetworkListener {
        final ArrayList<Boolean> calls = new ArrayList<>();

        Listening() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onFirstLoad(boolean isOnline) {
            calls.add(isOnline);
        }
    }

    @Test
    public void listenerHearsTheFirstModeAndEachChange() {
        Listening context = new Listening();
        // Robolectric's shadow of this manager lets the test set the active network directly.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(ConnectivityManager.class);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        NetworkUtils.init(context);
        assertEquals(0, context.calls.size()); // not during the caller's onCreate
        // Idling runs the postponed first report, which records true.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkUtils.NetworkMode.ONLINE, NetworkUtils.getNetworkMode());

        NetworkUtils.getReceiver().onReceive(context, change); // same mode: nothing to tell
        // A null active network counts as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // The receiver is called directly rather than through a sent broadcast.
        NetworkUtils.getReceiver().onReceive(context, change);
        assertEquals(NetworkUtils.NetworkMode.OFFLINE, NetworkUtils.getNetworkMode());
        // onFirstLoad is called on each mode change too, not only the first time.
        assertEquals("[true, false]", context.calls.toString());
    }
}
