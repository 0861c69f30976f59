/*
 * Base for Robolectric tests that drive the form screens through their visible labels, with
 * StubServer started and reset before each test. MainActivity is started with startApp, screens
 * started for a result are built with follow, and their results are returned with giveBack.
 * waitFor advances the paused main looper in small steps so that async task results and delayed
 * frames get delivered. A field is found by searching the view tree for a TextView whose whole
 * text equals its label, and the label's parent is taken as the form row. A picker is driven by
 * tapping its row and clicking an item in the newest AlertDialog.
 */
package ir.galverex.bazarkhodro.userinterface;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.userinterface.main.MainActivity;
import stub.StubServer;

/** Drives the form screens as a user does, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class FormScreenTest {

    @Before
    public void startServer() throws Exception {
        StubServer.start();
        StubServer.reset();
    }

    /** Lets the list's image downloads end and show here, not in the next test's set-up. */
    @After
    public void settle() throws InterruptedException {
        // 30 rounds of 10 ms real sleep plus 10 ms of looper time, about 300 ms in all, so
        // background downloads can finish and have their posted results run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Polls for up to 10 seconds of wall time. Each round sleeps so worker threads make progress,
     * then moves the looper 10 ms forward. A final check fails with "timed out", and it also
     * passes a condition that turns true in the last round.
     */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // frames too
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The app started as a user starts it, with its first page of ads shown. */
    protected static MainActivity startApp() throws InterruptedException {
        // setup takes the activity through create, start and resume. A non-empty list means the
        // first page of ads has come back from the server.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !shownAds(main).isEmpty());
        return main;
    }

    /** Opens the screen that activity started for a result. */
    protected static <T extends Activity> T follow(Activity activity, Class<T> type) {
        // getNextStartedActivityForResult consumes the recorded start, so each started screen can
        // be followed only once. The new screen is built from that same intent, so it receives the
        // extras.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the activity that started it. */
    protected static void giveBack(Activity from, Activity to) {
        // The screen must already have called finish. Its recorded result code and data are
        // delivered to the starter's onActivityResult, with the original intent identifying the
        // request.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The texts of the main list's rows. */
    protected static List<String> shownAds(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.adsList);
        // The RecyclerView has no real window, so it is measured and laid out by hand at 480x4000
        // px to make it bind rows as children. Rows beyond that height are not counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static String texts(View view) {
        // Every TextView's text is followed by a space, so a row reads as its texts joined in view
        // order, which callers match with startsWith.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the label, or
     * null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The form row labelled so, or null. */
    protected static View row(Activity activity, String label) {
        View view = find(activity.findViewById(android.R.id.content), label);
        // The label's parent is the row, which holds the edit or value view that type and shown
        // look up by id.
        return view == null ? null : (View) view.getParent();
    }

    /** Taps a field, check box or radio button by its label, as a user does. */
    protected static void tap(Activity activity, String label) {
        // Check boxes and radio buttons take the click themselves, while other fields are clicked
        // through the label's parent row. idle then runs what the click posted, such as opening a
        // dialog.
        View view = find(activity.findViewById(android.R.id.content), label);
        (view instanceof CompoundButton ? view : (View) view.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a picker field and picks the row at index in the list it opens. */
    protected static void pick(Activity activity, String label, int index) {
        tap(activity, label);
        choose(index);
    }

    /** Picks the row at index in the list dialog on top. */
    protected static void choose(int index) {
        // The cast fails if the newest dialog is not a support AlertDialog. performItemClick uses
        // index as both position and id and fires the dialog's item listener.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the row's form_field_edit text directly, without key events; an empty string clears the
     * field.
     */
    protected static void type(Activity activity, String label, String text) {
        ((EditText) row(activity, label).findViewById(R.id.form_field_edit)).setText(text);
    }

    /** The shown text of the picker field labelled so. */
    protected static String shown(Activity activity, String label) {
        // Picker rows show their choice in form_field_value instead of an edit box.
        return ((TextView) row(activity, label).findViewById(R.id.form_field_value)).getText().toString();
    }

    /** The last snackbar's message on the screen. */
    protected static String snackbar(Activity activity) {
        // Idles first so that a snackbar shown by a posted callback is attached. Returns null when
        // the activity has no snackbar text view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
