/*
 * Fills in and sends the new-ad form as a user does, then reads the stored ad back from the server
 * through ServerApi to check what was sent. After a successful post the screen opens the upgrade
 * screen, whose adId extra tells the test the new ad's id. The tests cover validation messages,
 * and images from the gallery and the camera. They also cover a guest who must log in before
 * sending, an instalment ad in the user's sub-city, and editing an ad passed under adEdit.
 */
package ir.galverex.bazarkhodro.userinterface.ad_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.ServerApi;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.userinterface.FormScreenTest;
import ir.galverex.bazarkhodro.userinterface.main.MainActivity;
import ir.galverex.bazarkhodro.userinterface.user.LoginActivity;
import ir.galverex.bazarkhodro.userinterface.user.UpgradeAdActivity;

public class NewAdActivityTest extends FormScreenTest {

    /**
     * Reads the snackbar right after the click, so a validation refusal is returned at once;
     * returns null when there is no snackbar.
     */
    private static String send(NewAdActivity ad) {
        ad.findViewById(R.id.send).performClick();
        return snackbar(ad);
    }

    /** The id of the ad the screen posted, from the upgrade screen it opens next (request 4). */
    private static String posted(NewAdActivity ad) throws InterruptedException {
        // peek leaves the start queued, so it can be checked every round. Earlier starts, such as
        // the image picker or login, must already be consumed, or they would block the check.
        waitFor(() -> shadowOf(ad).peekNextStartedActivityForResult() != null && shadowOf(ad).peekNextStartedActivityForResult().requestCode == 4);
        Intent upgrade = shadowOf(ad).getNextStartedActivityForResult().intent;
        assertEquals(UpgradeAdActivity.class.getName(), upgrade.getComponent().getClassName());
        return upgrade.getStringExtra("adId");
    }

    /**
     * Asks the server's ads/details for this id and returns the JSON it holds for that ad.
     */
    private JSONObject details(String id) throws Exception {
        return (JSONObject) ServerApi.call(RuntimeEnvironment.getApplication(), "ads/details", Collections.singletonList(new Pair<>("id", id)), null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)      // as the app's start (AppStart) runs: the picked images are decoded and shown
    public void guestIsRefusedThenPostsACashAdWithTwoImagesAfterLogin() throws Exception {
        startApp();
        NewAdActivity ad = Robolectric.buildActivity(NewAdActivity.class).setup().get();
        // For a guest the location row is hidden through its parent.
        assertEquals(View.GONE, ((View) ad.findViewById(R.id.activity_ad_new_location).getParent()).getVisibility());
        ad.gearboxTypes = null;                  // a list that failed to load is loaded when its field is tapped
        pick(ad, "گیربکس", 0);
        pick(ad, "سوخت", 0);
        pick(ad, "وضعیت بدنه", 0);
        pick(ad, "رنگ بدنه", 0);
        // With only the pickers above set, sending stops at the first missing choice, the brand.
        assertEquals(ad.getString(R.string.messages_select_brand), send(ad));
        pick(ad, "برند", 0);
        pick(ad, "مدل", 0);
        pick(ad, "سال", 9);                      // 1394
        type(ad, "کارکرد", "0");
        // A usage of 0 is refused, and below that a six-digit price is refused for its length.
        assertEquals(ad.getString(R.string.messages_select_usage_value), send(ad));
        type(ad, "کارکرد", "85000");
        type(ad, "قیمت (تومان)", "123456");
        assertEquals(ad.getString(R.string.messages_select_price_value_length), send(ad));
        type(ad, "قیمت (تومان)", "350000000");
        type(ad, "توضیحات", "تمیز");
        // a gallery image, after the storage permission is granted, and a camera photo
        tap(ad, "تصویر ۱");
        // Tapping the first image slot asks for READ_EXTERNAL_STORAGE. The test grants it in the
        // shadow and calls onRequestPermissionsResult itself with request code 120, because
        // Robolectric does not answer the request.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(ad).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(ad.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ad.onRequestPermissionsResult(120, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Item 0 of the source dialog opens the gallery, whose result carries a file URI of a PNG.
        choose(0);
        shadowOf(ad).receiveResult(shadowOf(ad).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/server/images/car1.png"))));
        // Item 1 takes a camera photo, returned as a 4x4 bitmap in the data extra.
        pick(ad, "تصویر ۲", 1);
        shadowOf(ad).receiveResult(shadowOf(ad).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

        // A guest's send starts LoginActivity for a result instead of posting. Once that result is
        // handed back, the screen shows the login snackbar and goes on to post.
        send(ad);                                // a guest logs in first
        LoginActivity login = logIn(follow(ad, LoginActivity.class), "sara@example.com", "secret2");
        giveBack(login, ad);
        assertEquals(ad.getString(R.string.messages_login_ok), snackbar(ad));
        JSONObject sent = details(posted(ad));
        // The server stored both images and the last typed price.
        assertEquals(2, sent.getJSONArray("images").length());
        assertEquals("350000000", sent.getString("price"));
        MainActivity main = startApp();
        // Reopened, the main list shows the new ad first, with its row texts joined by spaces.
        assertTrue(shownAds(main).get(0).startsWith("پژو 206 1394 350000000"));
    }

    /** Logs in on the login screen; the session then holds the user's info from the server, city included. */
    private static LoginActivity logIn(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pass)).setText(password);
        // The login screen finishes once the server accepts the login, so waiting for isFinishing
        // waits for that reply.
        login.findViewById(R.id.activity_login_login).performClick();
        waitFor(login::isFinishing);
        return login;
    }

    @Test
    public void userPostsAnInstalmentAdInTheirSubCity() throws Exception {
        startApp();
        logIn(Robolectric.setupActivity(LoginActivity.class), "sara@example.com", "secret2");
        NewAdActivity ad = Robolectric.buildActivity(NewAdActivity.class).setup().get();
        // The form takes the city from the logged-in session and loads its sub-cities, so the
        // sub-city row appears only after that request returns.
        waitFor(() -> row(ad, "محله") != null && shown(ad, "شهر").equals("اصفهان"));
        pick(ad, "محله", 1);
        pick(ad, "برند", 1);
        pick(ad, "مدل", 1);
        pick(ad, "سال", 10);
        // Tapping this check box is what makes the sent usageCode firstHand.
        tap(ad, "صفر کیلومتر");
        pick(ad, "گیربکس", 1);
        pick(ad, "سوخت", 1);
        pick(ad, "وضعیت بدنه", 0);
        pick(ad, "رنگ بدنه", 1);
        // Switching to instalments removes the price row and adds the instalment rows filled in
        // next.
        tap(ad, "اقساطی");
        assertNull(row(ad, "قیمت (تومان)"));
        type(ad, "پیش پرداخت اول", "50000000");
        type(ad, "پیش پرداخت دوم", "20000000");
        pick(ad, "زمان تحویل", 1);
        type(ad, "مبلغ هر قسط", "5000000");
        pick(ad, "تعداد اقساط", 10);
        pick(ad, "موعد پرداخت", 0);
        send(ad);
        JSONObject sent = details(posted(ad));
        // Picker indexes map to server values: model row 1 is id 22, year row 10 is 1398, and
        // sub-city row 1 is 202.
        assertEquals(Arrays.asList(true, "22", "1398", "firstHand", "202"), Arrays.asList(sent.getBoolean("installment"),
                sent.getString("modelId"), sent.getString("year"), sent.getString("usageCode"), sent.getString("subCityId")));
        // Delivery row 1 is sent as 7, instalment count row 10 as 12, and payment time row 0 as 1.
        assertEquals(Arrays.asList("50000000", "20000000", "7", "5000000", "12", "1"), Arrays.asList(sent.getString("prePayment1"),
                sent.getString("prePayment2"), sent.getString("deliveryTime"), sent.getString("installmentPrice"),
                sent.getString("installmentCount"), sent.getString("paymentTime")));
    }

    @Test
    public void ownerEditsTheirAdAndTheChangeIsSaved() throws Exception {
        startApp();
        logIn(Robolectric.setupActivity(LoginActivity.class), "ali@example.com", "secret1");
        // A one-element array lets the lambda store its result. Every callback writes to it,
        // keeping the second argument only when it is an AdDetails, and null otherwise.
        AdDetails[] ad1 = new AdDetails[1];
        new AdDetailsFetchTask(RuntimeEnvironment.getApplication(), AdDetailsFetchTask.AdListType.AD_DETAILS, NetworkUtils.NetworkMode.ONLINE,
                (AdDetailsFetchTask.AdDetailsListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AdDetailsFetchTask.AdDetailsListener.class},
                        (proxy, method, args) -> ad1[0] = args[1] instanceof AdDetails ? (AdDetails) args[1] : null)).execute("1");
        waitFor(() -> ad1[0] != null);
        // The fetched AdDetails under adEdit opens the form for editing, prefilled from the ad.
        NewAdActivity ad = Robolectric.buildActivity(NewAdActivity.class, new Intent().putExtra("adEdit", ad1[0])).setup().get();
        waitFor(() -> row(ad, "محله") != null);
        // Usage is an edit field, so it is read from form_field_edit instead of through shown.
        assertEquals(Arrays.asList("پژو", "206", "1394", "85000", "ونک"), Arrays.asList(shown(ad, "برند"), shown(ad, "مدل"),
                shown(ad, "سال"), ((EditText) row(ad, "کارکرد").findViewById(R.id.form_field_edit)).getText().toString(), shown(ad, "محله")));
        pick(ad, "محله", 2);
        type(ad, "قیمت (تومان)", "300000000");
        send(ad);
        // An edit ends by finishing with RESULT_OK, while a new post opens the upgrade screen.
        waitFor(ad::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        JSONObject saved = details("1");
        // The saved ad has the new price, sub-city row 2 stored as 103, and its two images kept.
        assertEquals(Arrays.asList("300000000", "103", 2), Arrays.asList(saved.getString("price"), saved.getString("subCityId"),
                saved.getJSONArray("images").length()));
    }
}
