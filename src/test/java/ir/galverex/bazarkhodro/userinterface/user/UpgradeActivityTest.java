package ir.galverex.bazarkhodro.userinterface.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.List;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.ad_details.DetailsScreenTest;
import ir.galverex.bazarkhodro.userinterface.pay.PayActivity;

public class UpgradeActivityTest extends DetailsScreenTest {

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        login("ali@example.com", "secret1", "token-ali");
        T activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
        await(() -> activity.findViewById(R.id.activity_upgrade_upgrade).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static void chooseLevel(Activity a, int index) {
        ViewGroup levels = (ViewGroup) ((ViewGroup) a.findViewById(R.id.activity_upgrade_root)).getChildAt(0);
        levels.getChildAt(index).performClick();
    }

    private static List<String> rows(Activity a) {
        return texts(a.findViewById(R.id.activity_upgrade_levels));
    }

    @Test
    public void adLevelsLoadAndTheRowsFollowTheChosenLevel() throws Exception {
        UpgradeAdActivity a = open(UpgradeAdActivity.class, new Intent().putExtra("adId", "1"));
        ViewGroup levels = (ViewGroup) ((ViewGroup) a.findViewById(R.id.activity_upgrade_root)).getChildAt(0);
        assertEquals(3, levels.getChildCount());
        assertTrue(rows(a).contains(ViewUtils.toPersian("30 روز")));
        chooseLevel(a, 1);
        List<String> rows = rows(a);
        assertTrue(rows.toString(), rows.contains("20000") && rows.contains(ViewUtils.toPersian("45 روز")) && rows.contains("نمایش در بالای فهرست"));
        assertFalse(rows.contains(ViewUtils.toPersian("30 روز")));
    }

    @Test
    public void aFreeAdLevelIsAppliedAndTheScreenClosesWithItsResult() throws Exception {
        UpgradeAdActivity a = open(UpgradeAdActivity.class, new Intent().putExtra("adId", "1"));
        a.findViewById(R.id.activity_upgrade_upgrade).performClick();
        await(a::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(a).getResultCode());
    }

    /** The pay page's bridge, called as the page's script would; only the test reports a payment. */
    private static PayActivity pay(Intent intent, boolean paid) throws Exception {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        WebView page = pay.findViewById(R.id.activity_pay_web_view);
        assertEquals(intent.getStringExtra("payUrl"), shadowOf(page).getLastLoadedUrl());
        Object bridge = shadowOf(page).getJavascriptInterface("WebPayInterface");
        Method finished = bridge.getClass().getMethod("PaymentFinished", boolean.class, int.class);
        finished.setAccessible(true);
        finished.invoke(bridge, paid, 1);
        assertTrue(pay.isFinishing());
        return pay;
    }

    @Test
    public void aPaidUserLevelOpensThePayPageAndOnlyAPaymentClosesTheScreen() throws Exception {
        UpgradeUserActivity a = open(UpgradeUserActivity.class, new Intent());
        chooseLevel(a, 1);
        a.findViewById(R.id.activity_upgrade_upgrade).performClick();
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult payment = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PayActivity.class.getName(), payment.intent.getComponent().getClassName());
        assertTrue(payment.intent.getStringExtra("payUrl").startsWith("http://127.0.0.1:8642/pay?order="));
        assertTrue(payment.intent.getBooleanExtra("userMode", false));

        PayActivity unpaid = pay(payment.intent, false);
        shadowOf(a).receiveResult(payment.intent, shadowOf(unpaid).getResultCode(), null);
        awaitSnackbar(a, R.string.messages_ad_pay_failed);
        assertFalse(a.isFinishing());

        PayActivity paid = pay(payment.intent, true);
        shadowOf(a).receiveResult(payment.intent, shadowOf(paid).getResultCode(), null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
