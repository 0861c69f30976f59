/*
 * Keeps one process-wide network mode in static fields and reads it from ConnectivityManager. It
 * reports that mode to a single listener: the context passed to init, if it implements
 * NetworkListener. The receiver and init both call the same onFirstLoad, so the listener hears
 * once after init and again on every online/offline switch.
 */
package ir.galverex.bazarkhodro.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * The app's network state. init reads it once and tells the listener (on the main thread, after the
 * caller's onCreate); the receiver, registered by the activity for CONNECTIVITY_ACTION, keeps it
 * current and tells the listener again when the mode changes, so a start without network can still
 * load once the network comes.
 */
public class NetworkUtils
{
    public enum NetworkMode { ONLINE, OFFLINE }

    public enum ResultCode { SUCCESS, FAIL }

    public interface NetworkListener
    {
        void onFirstLoad(boolean isOnline);
    }

    /**
     * Stays OFFLINE until init or the receiver has read the real state.
     */
    private static NetworkMode mode = NetworkMode.OFFLINE;
    private static NetworkListener listener;

    private static final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NetworkMode newMode = readMode(context);
            // Repeated broadcasts with an unchanged mode call nothing; only a switch reaches the
            // listener.
            if (newMode != mode)
            {
                mode = newMode;
                if (listener != null)
                    listener.onFirstLoad(mode == NetworkMode.ONLINE);
            }
        }
    };

    public static void init(Context context)
    {
        mode = readMode(context);
        // A context that is not a NetworkListener clears any earlier listener, so later changes
        // are then reported to no one.
        listener = context instanceof NetworkListener ? (NetworkListener) context : null;
        if (listener != null)
        {
            final NetworkListener first = listener;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads mode when the post runs, not when init ran, so a change picked up in
                    // between is reported as the newer value.
                    first.onFirstLoad(mode == NetworkMode.ONLINE);
                }
            });
        }
    }

    public static BroadcastReceiver getReceiver()
    {
        return receiver;
    }

    public static NetworkMode getNetworkMode()
    {
        return mode;
    }

    private static NetworkMode readMode(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as OFFLINE.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? NetworkMode.ONLINE : NetworkMode.OFFLINE;
    }
}
