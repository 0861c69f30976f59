/*
 * Base for Robolectric tests of the ad details screens. Before each test StubServer is started and
 * reset, and NetworkUtils is initialised with the application context. login writes a logged-in
 * UserSession straight to storage. await turns the main looper until an async result arrives. The
 * dialog helpers answer the newest AlertDialog through its positive button or its first list item.
 */
package ir.galverex.bazarkhodro.userinterface.ad_details;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import stub.StubServer;

/** Screens of the details, upgrade and pay jobs against the stand-in server (seed data reloaded per test). */
@RunWith(RobolectricTestRunner.class)
public abstract class DetailsScreenTest {
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
        NetworkUtils.init(context);
    }

    /**
     * Skips the login screen: the session is saved with this token and flagged logged in, so only
     * screens and tasks that load the session afterwards see the user.
     */
    protected void login(String email, String password, String token) {
        UserSession session = new UserSession(context);
        session.setEmail(email);
        session.setPassword(password);
        session.setToken(token);
        session.setLoggedIn(true);
        session.save();
    }

    /** Runs the main looper until the condition holds (tasks post their results there). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Unlike FormScreenTest.waitFor, each round runs only what is already due, without moving
        // the looper clock forward, and the condition may throw.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Collects every TextView's text in the subtree depth-first, one entry each, so callers
        // test for an exact string.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    protected static void awaitSnackbar(Activity activity, int message) throws Exception {
        String text = activity.getString(message);
        // Waits until some TextView under the content view shows exactly the string resource's
        // text.
        await(() -> texts(activity.findViewById(android.R.id.content)).contains(text));
    }

    /** Says yes to the latest dialog, a confirm dialog. */
    protected static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the first item of the latest dialog, a list. */
    protected static void pickFirst() {
        latestDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog posted by a click is shown before it is taken. The cast
        // fails if the newest dialog is not a support AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
