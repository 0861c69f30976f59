/*
 * Tests the notification list and details screens and the Firebase services against StubServer. An
 * online list from the server replaces what DbStore held, while offline the list comes from
 * DbStore. A failed connection still closes the loading dialog, and push messages become system
 * notifications whose tap opens the details screen. NetworkUtils.init is called again after every
 * change to the shadow network, so the app reads the new state. Tests that go offline put the
 * previous network back in a finally block.
 */
package ir.galverex.bazarkhodro.userinterface.notifications;

import static ir.galverex.bazarkhodro.userinterface.main.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.analytics.MyFirebaseIDService;
import ir.galverex.bazarkhodro.analytics.MyFirebaseMessagingService;
import ir.galverex.bazarkhodro.database.DbStore;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Used to seed notifications before a screen opens and to check read state and removals
     * afterwards.
     */
    private final DbStore store = new DbStore(app);

    @Before
    public void online() throws Exception {
        StubServer.start();
        StubServer.reset();
        NetworkUtils.init(app);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.activity_notifications_list);
    }

    private static View row(Activity activity, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the list out
        // findViewHolderForAdapterPosition only finds rows that have been laid out, which is why
        // the idle comes first.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void onlineListReplacesStoredOnesAndDetailsMarkReadShownOnReturn() throws Exception {
        store.insertNotification(new NotificationItem("9"));
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        // The online list has 2 items, and the stored "9" is deleted because the server's list
        // replaced it.
        assertNull(store.getNotification("9"));

        row(activity, 1).performClick();   // "1", the older
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The details screen is built from the exact intent the list started, as the app would
        // receive it.
        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, open).setup().get();
        // Opening the details marks notification "1" as read in the store.
        waitFor(() -> store.getNotification("1").isRead());
        assertEquals(View.VISIBLE, details.findViewById(R.id.activity_not_details_sub_title_view).getVisibility());
        WebView body = details.findViewById(R.id.activity_not_details_webview);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>فروش خودرو</b>"));

        details.onBackPressed();
        // The details screen's result intent is handed back to the list by hand. The row for "1"
        // must then hide its unread mark while row 0 keeps it.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.notifications_row_unread).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.notifications_row_unread).getVisibility());
    }

    @Test
    public void offlineListComesFromTheStore() throws Exception {
        NotificationItem stored = new NotificationItem("7");
        stored.setTitle("ذخیره شده");
        store.insertNotification(stored);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Re-init while the shadow reports no network, so the screen takes its offline path.
        NetworkUtils.init(app);
        try {
            NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
            waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
            assertEquals("ذخیره شده", ((TextView) row(activity, 0).findViewById(R.id.notifications_row_title)).getText().toString());
        } finally {
            shadowOf(cm).setActiveNetworkInfo(network);
            // The saved network is restored and re-read even if an assertion failed, so
            // NetworkUtils does not stay offline.
            NetworkUtils.init(app);
        }
    }

    @Test
    public void unreachableServerClosesTheLoadingDialog() throws Exception {
        ProxySelector direct = ProxySelector.getDefault();
        // ProxySelector is global to the JVM, so the default is saved here and put back in
        // finally.
        ProxySelector.setDefault(new ProxySelector() {   // every request goes to a port nothing serves
            @Override public List<Proxy> select(URI uri) { return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            Robolectric.buildActivity(NotificationsActivity.class).setup();
            // The loading dialog shown during setup must be dismissed once the connection fails.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void pushShowsSystemNotificationsOpeningDetailsAndTokenRefreshIsLogged() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("id", "2");
        data.put("title", "تخفیف");
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The first message carries a data payload with id and title. The second carries only a
        // notification title, passed as the third argument.
        service.onMessageReceived(new RemoteMessage("/topics/all", data, null));
        service.onMessageReceived(new RemoteMessage("/topics/all", null, "فقط عنوان"));
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        // The order of shown notifications is not fixed, so the data message is identified by
        // having a content intent.
        Notification withData = shown.get(0).contentIntent != null ? shown.get(0) : shown.get(1);
        Notification titleOnly = shown.get(0) == withData ? shown.get(1) : shown.get(0);
        assertEquals("تخفیف", shadowOf(withData).getContentText());
        assertEquals("فقط عنوان", shadowOf(titleOnly).getContentText());
        // The title-only message shows its title but opens nothing when tapped.
        assertNull(titleOnly.contentIntent);

        Intent open = shadowOf(withData.contentIntent).getSavedIntent();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkUtils.init(app);                  // last known offline; the network is up when the tap starts the app
        shadowOf(cm).setActiveNetworkInfo(network);
        ((Application) app).onCreate();
        // The details screen, opened from the notification's saved intent, shows the title from
        // the payload. It then fetches the body from the server into the WebView.
        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, open).setup().get();
        assertEquals("تخفیف", ((TextView) details.findViewById(R.id.activity_not_details_title)).getText().toString());
        WebView body = details.findViewById(R.id.activity_not_details_webview);
        waitFor(() -> shadowOf(body).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("نیم بها"));

        Robolectric.setupService(MyFirebaseIDService.class).onTokenRefresh();
        // The log line under tag FirebaseIDService must end with the current token.
        assertTrue(ShadowLog.getLogsForTag("FirebaseIDService").get(0).msg.endsWith(FirebaseInstanceId.getInstance().getToken()));
    }
}
