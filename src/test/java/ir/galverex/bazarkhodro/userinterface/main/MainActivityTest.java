/*
 * Drives MainActivity under Robolectric against StubServer on a local port. It covers ad list
 * paging and refresh, the offline retry, the right-hand drawer, the toolbar notification counter
 * and the update check. The server is reset before every test, so counts such as the 4 ads seen on
 * a fresh start hold in each test. Requests finish on background threads and post results to the
 * main thread. The tests therefore poll with waitFor, which sleeps and then idles the main looper,
 * and use idle to move the looper's clock past delayed work. Test data is created by posting form
 * bodies to the server directly.
 */
package ir.galverex.bazarkhodro.userinterface.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.database.DbStore;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tools.ImageLoader;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkhodro.userinterface.notifications.NotificationsActivity;
import ir.galverex.bazarkhodro.userinterface.preferences.AppPreferences;
import ir.galverex.bazarkhodro.userinterface.user.ProfileActivity;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /**
     * Polls every 10 ms for up to 10 seconds. The sleep gives background requests time, and idle
     * runs whatever they posted to the main thread. The closing assert makes a timeout fail the
     * test. It is public static because NotificationsTest reuses it.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock, running animations and delayed posts due within
        // that many seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String post(String api, String form) throws Exception {
        // setDoOutput turns the request into a POST to /api/ followed by the given path, with the
        // url-encoded form written as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642/api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        // Every non-digit is stripped from the reply, so the result is all of its digits joined.
        // The tests compare this with ad ids.
        return new String(c.getInputStream().readAllBytes(), "UTF-8").replaceAll("\\D", "");
    }

    private static String postAd(String email, String password) throws Exception {
        // Every ad gets the same brand, model, year and price; only the owner differs.
        return post("ads/new", "email=" + email + "&password=" + password + "&brand=1&model=11&yearOfBirth=1395&price=9");
    }

    private static String snackbarText(MainActivity activity) throws InterruptedException {
        // The snackbar is added to the view tree after a post, so the test waits until its text
        // view exists.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listPagesOnScrollHidesFabsRefreshMergesNewAdsAndTapOpensDetails() throws Exception {
        // 10 accounts times 2 ads each gives the 20 newer ads.
        for (int i = 0; i < 10; i++) {   // 20 ads newer than the 4 seed ones
            post("user/register", "email=u" + i + "@x.ir&password=p&name=n&mobile=0912&cityId=1");
            postAd("u" + i + "@x.ir", "p");
            postAd("u" + i + "@x.ir", "p");
        }
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.adsList);
        // The first load shows 20 items, so the 4 older ads are not on it yet.
        waitFor(() -> list.getAdapter().getItemCount() == 20);

        FloatingActionButton fab = activity.findViewById(R.id.fab_filter);
        // Starting a nested scroll before scrolling lets nested-scroll handling see the movement.
        // Scrolling far down then both pages in the remaining 4 (20 + 4 = 24) and hides the filter
        // button.
        list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 24);
        idle(1);
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        // A short upward scroll must bring the filter button back.
        list.scrollBy(0, -100);
        idle(1);
        assertEquals(View.VISIBLE, fab.getVisibility());

        String newId = postAd("sara@example.com", "secret2");
        activity.onRefresh();
        // Refresh merges the single new ad into the list, giving 25 without dropping the loaded
        // pages.
        waitFor(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(0);
        idle(1);
        // After scrolling to the top and letting a frame lay rows out, position 0 is the newest
        // ad. Its click starts AdDetailsActivity with that Ad as the serializable "ad" extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(newId, ((Ad) details.getSerializableExtra("ad")).getId());
    }

    @Test
    public void offlineStartShowsRetryAndTheListLoadsOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at launch, the activity shows the not-connected snackbar instead
        // of loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.snackbar_not_connected), snackbarText(activity));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Reporting a connected Wi-Fi network and broadcasting the connectivity change is enough
        // for the list to load the 4 ads present after reset.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        RecyclerView list = activity.findViewById(R.id.adsList);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void drawerOpensFromTheRightLogsOutAndOpensSellAndSite() throws Exception {
        UserSession user = new UserSession(app);
        user.setLoggedIn(true);
        // The logged-in session is saved before launch, so the drawer builds its logged-in menu.
        user.save();
        MainActivity activity = launch();
        activity.findViewById(R.id.toolbar_drawer_button).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        idle(1);
        drawer.computeScroll();   // the slide's last step (a software window draws no frames)
        idle(1);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

        ListView menu = activity.findViewById(R.id.activity_main_drawer_menu);
        // In the logged-in menu, item 2 is exit. getView builds a fresh row, so the click must be
        // handled by the row view itself.
        assertEquals(R.id.nav_exit, menu.getAdapter().getItemId(2));
        menu.getAdapter().getView(2, null, menu).performClick();
        assertEquals(app.getString(R.string.messages_logout_ok), snackbarText(activity));
        // Reloading from storage shows that the logout was persisted, not only held in memory.
        user.load();
        assertFalse(user.isLoggedIn());
        // After logout the menu is rebuilt, and item 0 is now the user entry.
        assertEquals(R.id.nav_user, menu.getAdapter().getItemId(0));

        menu.getAdapter().getView(1, null, menu).performClick();
        Intent sell = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), sell.getComponent().getClassName());
        // Item 1 opens the profile screen with openNewAdd set, so the user goes straight to a new
        // ad.
        assertTrue(sell.getBooleanExtra("openNewAdd", false));
        activity.findViewById(R.id.activity_main_drawer_footer).performClick();
        assertEquals("http://www.vendor.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void toolbarShowsTheTitleAndANotificationsButtonThatCountsStoredOnesSyncsAfterFiveSecondsAndOpensTheList() throws Exception {
        new DbStore(app).insertNotification(new NotificationItem("9"));
        MainActivity activity = launch();
        TextView count = activity.findViewById(R.id.toolbar_notifications_count);
        // One stored notification is shown as a count of one in Persian digits, written by the
        // app.
        waitFor(() -> "۱".contentEquals(count.getText()));
        TextView title = activity.findViewById(R.id.toolbar_title);   // the label, between the two buttons
        assertEquals(app.getString(R.string.app_name), title.getText().toString());
        assertTrue(title.getWidth() > 0);
        // After five seconds a sync runs. The count becomes two and the stored item "9" is gone,
        // so the sync replaces the stored list.
        idle(5);
        waitFor(() -> "۲".contentEquals(count.getText()));
        assertNull(new DbStore(app).getNotification("9"));

        activity.findViewById(R.id.toolbar_notifications_button).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startCountsInstallAsksStorageAndInstallsAConfirmedUpdate() throws Exception {
        MainActivity activity = launch();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AppPreferences prefs = new AppPreferences(app);
        prefs.open();
        // Start-up records the version in AppPreferences; the test waits for the value the server
        // answers with.
        waitFor(() -> "3.5".equals(prefs.getSavedVersion()));

        idle(6);
        // The update dialog appears only after the delayed check, hence the six idle seconds
        // first.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Intent.ACTION_VIEW.equals(shadowOf(activity).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded package is offered through the app's provider authority with the
        // package-archive MIME type.
        assertEquals("ir.galverex.bazarkhodro.provider", install.getData().getAuthority());
        File update = new File(ImageLoader.getUpdatePath());
        assertTrue(update.exists());
        launch();                                // the next start removes the downloaded update
        assertFalse(update.exists());
    }
}
