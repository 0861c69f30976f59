/*
 * Drives FilterActivity from the main screen. Each picked field refreshes a count of matching ads
 * in the title, and inverted year or price ranges are refused with a snackbar. A saved filter is
 * handed back to MainActivity, which reloads its list. Reopening shows the saved form, and refresh
 * resets it. The second test cuts connectivity before tapping the city field and checks that the
 * field still loads once the network returns.
 */
package ir.galverex.bazarkhodro.userinterface.ad_filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.userinterface.FormScreenTest;
import ir.galverex.bazarkhodro.userinterface.main.MainActivity;

public class FilterActivityTest extends FormScreenTest {

    /** Waits for the live count in the title, and for its animation (a thread per count) to end. */
    private static void count(FilterActivity filter, String count) throws InterruptedException {
        TextView title = filter.findViewById(R.id.action_bar_title);
        waitFor(() -> title.getText().toString().equals(count + " آگهی"));
        // An earlier count's animation can briefly show the target number before it overwrites it,
        // so the half-second sleep and second wait check that the number stays.
        Thread.sleep(500);
        waitFor(() -> title.getText().toString().equals(count + " آگهی"));
    }

    private static FilterActivity open(MainActivity main) {
        // The fab starts FilterActivity for a result, which follow builds from the recorded
        // intent.
        main.findViewById(R.id.fab_filter).performClick();
        return follow(main, FilterActivity.class);
    }

    private static String save(FilterActivity filter) {
        // In the filter screen the same fab id saves, and the snackbar, if any, carries the
        // refusal.
        filter.findViewById(R.id.fab_filter).performClick();
        return snackbar(filter);
    }

    @Test
    public void filterCountsLiveRefusesInvertedRangesFiltersTheListAndIsRestoredAndReset() throws Exception {
        MainActivity main = startApp();
        // Unfiltered, the list shows four ads.
        assertEquals(4, shownAds(main).size());
        FilterActivity filter = open(main);
        count(filter, "۴");
        pick(filter, "برند", 0);                 // Peugeot: ads 1 and 4
        count(filter, "۲");
        pick(filter, "شهر", 0);                  // Tehran; its sub-cities come from the server
        // The sub-city row is added only after those sub-cities arrive.
        waitFor(() -> row(filter, "محله") != null);
        pick(filter, "محله", 0);
        pick(filter, "مدل", 0);                  // 206, built 1385 to 1397
        pick(filter, "از سال", 5);
        pick(filter, "تا سال", 10);
        count(filter, "۱");
        // Swapping the indexes makes from later than to, which save refuses.
        pick(filter, "از سال", 10);
        pick(filter, "تا سال", 5);
        assertEquals(filter.getString(R.string.messages_select_year_range), save(filter));
        pick(filter, "از سال", 5);
        pick(filter, "تا سال", 10);
        type(filter, "قیمت از", "500");          // millions
        type(filter, "قیمت تا", "100");
        // 500 to 100 is inverted too; neither refusal finishes the screen.
        assertEquals(filter.getString(R.string.messages_select_price_value_range), save(filter));
        assertFalse(filter.isFinishing());
        type(filter, "قیمت از", "");
        type(filter, "قیمت تا", "330");           // ad 1 costs 320 million
        // An upper price of 330 alone is a valid range, so save finishes the screen.
        save(filter);
        giveBack(filter, main);
        waitFor(() -> shownAds(main).size() == 1);
        assertTrue(shownAds(main).get(0).startsWith("پژو 206 1394"));

        // reopened, the form is the saved one; reset clears it and saving then brings every ad back
        FilterActivity again = open(main);
        // Picked values come back with Persian digits: from-year index 5 gave 1390 and to-year
        // index 10 gave 1395.
        assertEquals(Arrays.asList("تهران", "ونک", "پژو", "۲۰۶", "۱۳۹۰", "۱۳۹۵"), Arrays.asList(shown(again, "شهر"),
                shown(again, "محله"), shown(again, "برند"), shown(again, "مدل"), shown(again, "از سال"), shown(again, "تا سال")));
        count(again, "۱");
        // Refresh resets the form: the count returns to all four, the model is empty and the
        // sub-city row is removed.
        again.findViewById(R.id.fab_refresh).performClick();
        count(again, "۴");
        assertEquals("", shown(again, "مدل"));
        assertNull(row(again, "محله"));
        // Saving the reset form hands back an empty filter, and the list shows all four ads again.
        save(again);
        giveBack(again, main);
        waitFor(() -> shownAds(main).size() == 4);
    }

    @Test
    public void cityTappedOfflineLeavesNoSpinnerAndLoadsOnceOnline() throws Exception {
        MainActivity main = startApp();
        // Connectivity is cut in the shadow ConnectivityManager and announced with
        // CONNECTIVITY_ACTION. The original network info is kept so that it can be restored.
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        FilterActivity filter = open(main);
        tap(filter, "شهر");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());   // the spinner is gone, the form usable
        // Back online, a second tap loads the cities. The wait ends when the newest dialog is a
        // support AlertDialog with a list.
        shadowOf(cm).setActiveNetworkInfo(network);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        tap(filter, "شهر");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        choose(0);
        assertEquals("تهران", shown(filter, "شهر"));
    }
}
