/*
 * Tests the ad details screen as the main list and the profile open it. An ad from the server's
 * first page goes into the intent, and the screen fetches the full details itself. The tests cover
 * shown fields and the image slide show, parking with a login detour, sharing and dialing, and
 * reporting. They also cover the owner's delete, update, upgrade and edit actions, which use the
 * dialog helpers of DetailsScreenTest.
 */
package ir.galverex.bazarkhodro.userinterface.ad_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.userinterface.ad_new.NewAdActivity;
import ir.galverex.bazarkhodro.userinterface.user.LoginActivity;
import ir.galverex.bazarkhodro.userinterface.user.UpgradeAdActivity;

public class AdDetailsActivityTest extends DetailsScreenTest {

    /** Opens the ad as the main list hands it over; owner adds Profile's "my ads" extras. */
    private AdDetailsActivity open(String id, boolean owner) throws Exception {
        // The listener is a dynamic proxy that returns null for every callback and keeps only
        // onAdsLoaded's second argument, the loaded list. A failed fetch therefore shows up as
        // await timing out.
        List<Ad> page = new ArrayList<>();
        new AdDetailsFetchTask(context, AdDetailsFetchTask.AdListType.ADS_LIST, NetworkUtils.NetworkMode.ONLINE,
                (AdDetailsFetchTask.AdDetailsListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{AdDetailsFetchTask.AdDetailsListener.class}, (p, m, args) -> {
                            if (m.getName().equals("onAdsLoaded")) page.addAll((List<Ad>) args[1]);
                            return null;
                        })).execute("0", "20");
        await(() -> !page.isEmpty());
        Intent intent = new Intent(context, AdDetailsActivity.class);
        // Only ads on the fetched page can be opened this way; the matching Ad is put under the
        // "ad" extra.
        for (Ad ad : page) if (ad.getId().equals(id)) intent.putExtra("ad", ad);
        // With these owner flags the extra toolbar is hidden and the remove, update, upgrade and
        // edit buttons come into use.
        if (owner) intent.putExtra("userMode", true).putExtra("userUpdateEnabled", true).putExtra("userEditEnabled", true);
        AdDetailsActivity activity = Robolectric.buildActivity(AdDetailsActivity.class, intent).setup().get();
        // The intent carries a plain Ad. The screen's ad field becomes an AdDetails only when its
        // own details fetch finishes, which marks the screen as loaded.
        await(() -> activity.ad instanceof AdDetails);
        return activity;
    }

    /**
     * Casts without a check, so the id must name a TextView on the screen.
     */
    private static String text(AdDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsAreFetchedAndShownWithASlideShowOfTheImages() throws Exception {
        AdDetailsActivity a = open("1", false);
        assertEquals("320000000", text(a, R.id.activity_ad_details_price));
        assertEquals("تهران (ونک)", text(a, R.id.activity_ad_details_city));
        assertEquals("بدون رنگ، بیمه تا آخر سال", text(a, R.id.activity_ad_details_desc));
        assertEquals("علی رضایی", text(a, R.id.activity_ad_details_contact));
        assertEquals("13", text(a, R.id.activity_ad_details_visit_count));
        // texts returns one entry per TextView, so this checks that some property view shows
        // exactly 85000.
        assertTrue(texts(a.findViewById(R.id.activity_ad_details_properties)).contains("85000"));
        // For a visitor, with no owner extras, the extra toolbar that holds report is visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_ad_details_extra_toolbar).getVisibility());

        // The slide show container's first child is the ViewPager, and its adapter has one page
        // per image, two for this ad.
        ViewPager pager = (ViewPager) ((ViewGroup) a.findViewById(R.id.activity_ad_details_slide_show)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        // Measuring makes the pager create its pages, so getChildAt(0) is then the first page's
        // ImageView.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        ImageView first = (ImageView) pager.getChildAt(0);
        // The image downloads in the background, so the page holds a BitmapDrawable only after it
        // arrives.
        await(() -> first.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void parkGoesToLoginWhenLoggedOutAndTogglesWhenLoggedIn() throws Exception {
        AdDetailsActivity a = open("2", false);
        TextView park = a.findViewById(R.id.activity_ad_details_toolbar_park);
        // When logged out, park starts LoginActivity for a result instead of parking.
        park.performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // The session is written directly, then RESULT_OK is delivered as if the login screen had
        // finished. The button turning to unpark shows that the screen parks once that result
        // arrives.
        login("ali@example.com", "secret1", "token-ali");
        shadowOf(a).receiveResult(login.intent, android.app.Activity.RESULT_OK, null);
        await(() -> park.getText().toString().equals(a.getString(R.string.buttons_unpark)));
        park.performClick();
        await(() -> park.getText().toString().equals(a.getString(R.string.buttons_park)));
    }

    @Test
    public void shareSendsTheAdAsTextAndCallDialsTheSellersNumber() throws Exception {
        AdDetailsActivity a = open("1", false);
        a.findViewById(R.id.activity_ad_details_toolbar_share).performClick();
        // The screen starts a chooser, and the ACTION_SEND intent is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String message = share.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must contain a word from the ad and end with the ad's URL on the local
        // server. The message is also the assertion's failure text.
        assertTrue(message, message.contains("کارکرده") && message.endsWith("http://127.0.0.1:8642/ads/1"));

        a.findViewById(R.id.activity_ad_details_toolbar_call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL only opens the dialer with the seller's number, so no call permission is
        // involved.
        assertEquals("tel:09121234567", dial.getDataString());
    }

    @Test
    public void reportSendsTheChosenReason() throws Exception {
        AdDetailsActivity a = open("3", false);
        // Report asks for confirmation and then a list of reasons. The first reason is sent, and
        // the success snackbar appears.
        a.findViewById(R.id.activity_ad_details_extra_toolbar_report_ad).performClick();
        confirm();
        pickFirst();
        awaitSnackbar(a, R.string.messages_ad_report_ok);
    }

    @Test
    public void ownerDeletesWithAReasonAndTheScreenCloses() throws Exception {
        // The login must come before the screen opens, because it only writes the session.
        login("ali@example.com", "secret1", "token-ali");
        AdDetailsActivity a = open("1", true);
        // In owner mode the visitor's extra toolbar is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.activity_ad_details_extra_toolbar).getVisibility());
        a.findViewById(R.id.activity_ad_details_toolbar_remove).performClick();
        confirm();
        pickFirst();
        // A successful delete finishes the screen.
        await(a::isFinishing);
    }

    @Test
    public void ownerUpdateAnswersUpdatedThenNoUpdatesLeft() throws Exception {
        login("ali@example.com", "secret1", "token-ali");
        AdDetailsActivity a = open("1", true);
        View update = a.findViewById(R.id.activity_ad_details_toolbar_update);
        // The same button is used twice: the first update is accepted, the second is refused with
        // the remaining-updates message, and the screen stays open.
        update.performClick();
        confirm();
        awaitSnackbar(a, R.string.messages_update_ok);
        update.performClick();
        confirm();
        awaitSnackbar(a, R.string.messages_user_remained_updated_error);
        assertFalse(a.isFinishing());
    }

    @Test
    public void ownerUpgradeAndEditOpenTheirScreens() throws Exception {
        login("ali@example.com", "secret1", "token-ali");
        AdDetailsActivity a = open("1", true);
        // Upgrade starts UpgradeAdActivity with the ad's id and the OLD ad type, passed as the
        // enum's ordinal.
        a.findViewById(R.id.activity_ad_details_toolbar_upgrade).performClick();
        Intent upgrade = shadowOf(a).getNextStartedActivity();
        assertEquals(UpgradeAdActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("1", upgrade.getStringExtra("adId"));
        assertEquals(UpgradeAdActivity.AdType.OLD.ordinal(), upgrade.getIntExtra("adType", -1));

        // Edit starts NewAdActivity with the full AdDetails under adEdit, the extra that
        // NewAdActivityTest uses to open the form for editing.
        a.findViewById(R.id.activity_ad_details_toolbar_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(NewAdActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1", ((AdDetails) edit.getSerializableExtra("adEdit")).getId());
    }
}
