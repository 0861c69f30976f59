/*
 * Exercises the account screens end to end against StubServer through StubServerTest's context:
 * login, forgot password, register, profile, editing user info and changing password. The helpers
 * type into a form's EditTexts in layout order, wait for the loading dialog to close after each
 * request, and read the latest snackbar. For ordering cases, held queues every AsyncTask, so a
 * test decides which request answers first or fails. Robolectric does not pass results between
 * activities, so each screen's result is handed to the one that started it with receiveResult.
 */
package ir.galverex.bazarkhodro.userinterface.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.tasks.StubServerTest;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;

/** Login, forgot password, register, profile, edit user and change password against the stand-in server. */
public class AccountScreensTest extends StubServerTest {
    @Before
    public void online() {
        // Every test starts with NetworkUtils reading the current, online, state.
        NetworkUtils.init(context);
    }

    @Test
    public void loginRefusesAWrongPasswordAndKeepsTheUserOnARightOne() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login(login, "ali@example.com", "wrong");
        // A wrong password leaves the screen open and shows the invalid email or password
        // snackbar.
        assertEquals(text(R.string.messages_invalid_email_pass), snack(login));

        login(login, "ali@example.com", "secret1");
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        UserSession user = session();
        assertTrue(user.isLoggedIn());
        // The four session values are joined with spaces so a single assert checks the id, name,
        // token and level name the server returned.
        assertEquals("1 علی رضایی token-ali کاربر عادی",
                user.getUserId() + " " + user.getName() + " " + user.getToken() + " " + user.getLevelName());
    }

    @Test
    public void loginEmailFieldTakesTextOfTheEmailKind() {
        EditText email = Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.activity_login_email);
        // The email field must combine the text class with the email-address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
    }

    @Test
    public void forgotPasswordTellsAKnownEmailFromAnUnknownOne() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        forgot(login, "nobody@example.com");
        assertEquals(text(R.string.messages_forgot_pass_email_not_found), snack(login));
        forgot(login, "ali@example.com");
        // The same screen gives a distinct snackbar for an unknown email and a known one. Each
        // request goes through the confirmation dialog in forgot.
        assertEquals(text(R.string.messages_forgot_pass_ok), snack(login));
    }

    @Test
    public void registerRefusesATakenEmailThenLogsTheNewUserInAndShowsTheProfile() throws Exception {
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class); // logged out: opens login
        Intent toLogin = shadowOf(profile).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.activity_login_register).performClick();
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        ViewGroup info = register.findViewById(R.id.activity_register_info);
        // Texts go to the EditTexts in layout order: name, email, mobile. The email already
        // exists, so the server refuses it.
        type(info, "نیما", "ali@example.com", "09351234567");
        // City index 2 is saved as city id "3", as checked below.
        pickCity(info, 2);
        type(register.findViewById(R.id.activity_register_pass), "pass1", "pass1");
        register.findViewById(R.id.accept_rules).performClick();
        register.findViewById(R.id.register).performClick();
        await();
        assertEquals(text(R.string.messages_user_duplicate), snack(register));

        // Only the first two EditTexts are retyped; the mobile keeps its earlier value.
        type(info, "نیما", "nima@example.com");
        register.findViewById(R.id.register).performClick();
        await();
        assertTrue(register.isFinishing());
        // Register's result is handed back to login, which then finishes with RESULT_FIRST_USER.
        shadowOf(login).receiveResult(started, shadowOf(register).getResultCode(), null);
        until(login::isFinishing);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        UserSession user = session();
        assertTrue(user.isLoggedIn() && !user.getUserId().isEmpty());
        assertEquals("nima@example.com 3", user.getEmail() + " " + user.getCityId());

        shadowOf(profile).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        // Waiting for a "(" in the tab title means the ad counts have loaded. The expected text
        // goes through ViewUtils.reshape because the shown titles are reshaped too.
        until(() -> tab(profile, 1).contains("("));
        assertEquals("nima@example.com", ((TextView) profile.findViewById(R.id.activity_profile_email)).getText().toString());
        assertEquals(ViewUtils.reshape("آگهی‌ها (0)"), tab(profile, 1));
    }

    @Test
    public void registerCityTapWhileEveryFetchFailsStopsWaitingAfterOneFetch() throws Exception {
        // Queued before launch, so the city fetch made when the screen opens never runs on its
        // own.
        List<Runnable> fetches = held();
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        fail(fetches); // offline: the city list never comes
        ViewGroup info = register.findViewById(R.id.activity_register_info);
        info.getChildAt(info.getChildCount() - 1).performClick();
        fail(fetches);
        // A tap on the city row after a failed fetch starts exactly one more fetch. Once that
        // fails too, nothing is queued and no dialog is left showing.
        assertTrue(fetches.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void profileShowsTheUserTheTabCountsAndOpensAnOwnAdInOwnerMode() throws Exception {
        saveSession("ali@example.com", "secret1");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        TextView level = profile.findViewById(R.id.activity_profile_level);
        // The screen is ready only when both tab counts and the level text have arrived.
        until(() -> tab(profile, 0).contains("(") && tab(profile, 1).contains("(") && level.length() > 0);
        assertEquals(ViewUtils.reshape("پارکینگ (1)") + " " + ViewUtils.reshape("آگهی‌ها (2)") + " کاربر عادی",
                tab(profile, 0) + " " + tab(profile, 1) + " " + level.getText());

        RecyclerView ads = profile.findViewById(R.id.userAdsList);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the rows out
        // Tapping the first own ad opens the details for result, in owner mode and with editing
        // enabled.
        ads.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("userMode", false) && details.getBooleanExtra("userEditEnabled", false));
        // Either of the user's two ads may come first, so both ids are accepted.
        assertTrue(Arrays.asList("1", "4").contains(((Ad) details.getSerializableExtra("ad")).getId()));
    }

    @Test
    public void editUserInfoChecksTheMobileThenSavesNameMobileAndCity() throws Exception {
        saveSession("ali@example.com", "secret1");
        EditUserInfoActivity edit = Robolectric.setupActivity(EditUserInfoActivity.class);
        // formView and cities are read directly from the activity to know when the form and the
        // city list exist.
        until(() -> edit.formView != null && edit.cities != null);
        ViewGroup info = edit.findViewById(R.id.activity_edit_user_info);
        type(info, "علی ر", "0912");
        edit.findViewById(R.id.activity_edit_user_ok).performClick();
        // A short mobile number is refused before any request is sent.
        assertEquals(text(R.string.messages_invalid_mobile), snack(edit));

        type(info, "علی ر", "09120000000");
        // City index 1 is saved as city id "2".
        pickCity(info, 1);
        edit.findViewById(R.id.activity_edit_user_ok).performClick();
        await();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("2", session().getCityId());

        EditUserInfoActivity again = Robolectric.setupActivity(EditUserInfoActivity.class);
        until(() -> again.formView != null);
        // A fresh screen shows the saved name and mobile, which shows they reached the server.
        assertEquals("علی ر 09120000000", again.formView.getField("name").getText() + " " + again.formView.getField("mobile").getText());
    }

    @Test
    public void editUserInfoFillsTheCityFromALateListAndATapBeforeItOpensThePicker() throws Exception {
        saveSession("ali@example.com", "secret1");
        List<Runnable> fetches = held();
        EditUserInfoActivity edit = Robolectric.setupActivity(EditUserInfoActivity.class);
        // Of the two queued requests, the one at index 1 is run first. The form appears before the
        // city list exists.
        fetches.remove(1).run(); // the user info answers before the city list
        until(() -> edit.formView != null);
        ViewGroup info = edit.findViewById(R.id.activity_edit_user_info);
        info.getChildAt(info.getChildCount() - 1).performClick();
        while (!fetches.isEmpty()) fetches.remove(0).run();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The tap made before the list came still opens the picker once the list arrives. The city
        // field is filled from that late list.
        assertEquals("تهران", edit.formView.getField("city").getText());
    }

    @Test
    public void changePasswordChecksLengthAndMatchThenTheNewPasswordLogsIn() throws Exception {
        saveSession("ali@example.com", "secret1");
        ChangePassActivity change = Robolectric.setupActivity(ChangePassActivity.class);
        View info = change.findViewById(R.id.activity_change_pass_info);
        View ok = change.findViewById(R.id.activity_change_pass_ok);
        type(info, "abcd", "abcd");
        ok.performClick();
        // A 4-letter password is refused as too short, and a mismatch is refused next, both
        // without a request.
        assertEquals(text(R.string.messages_invalid_pass_length), snack(change));
        type(info, "abcde", "abcdf");
        ok.performClick();
        assertEquals(text(R.string.messages_invalid_pass_equal), snack(change));
        type(info, "newpass", "newpass");
        ok.performClick();
        await();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class); // filled from the session
        // The login screen is prefilled from the session, which must now hold the new password.
        assertEquals("newpass", ((EditText) login.findViewById(R.id.activity_login_pass)).getText().toString());
        login.findViewById(R.id.activity_login_login).performClick();
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    // ---------------------------------------------------------------- helpers

    private void saveSession(String email, String password) {
        // The token is the same for every email.
        UserSession user = new UserSession(context);
        user.setLoggedIn(true);
        user.setEmail(email);
        user.setPassword(password);
        user.setToken("token-ali");
        user.save();
    }

    /** The screens' requests wait here until the test runs or fails them. */
    private static List<Runnable> held() {
        List<Runnable> fetches = new ArrayList<>();
        // Every AsyncTask executed from now on is added to the list instead of running, in the
        // order the tasks were executed.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        return fetches;
    }

    /** The first waiting request fails: it ends with no answer. */
    private static void fail(List<Runnable> fetches) {
        ((FutureTask<?>) fetches.remove(0)).cancel(false);
        // Cancelling the FutureTask stops the task's work from running. AsyncTask then posts its
        // cancelled callback to the main looper, which idle runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tab(ProfileActivity profile, int index) {
        TabHost host = profile.findViewById(R.id.tabHost);
        // Reads the title TextView of the tab at index.
        return ((TextView) host.getTabWidget().getChildAt(index).findViewById(android.R.id.title)).getText().toString();
    }

    private UserSession session() {
        UserSession user = new UserSession(context);
        // A fresh UserSession loaded from storage shows what was saved, not what an activity holds
        // in memory.
        user.load();
        return user;
    }

    private String text(int id) {
        return context.getString(id);
    }

    private void login(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        ((EditText) login.findViewById(R.id.activity_login_pass)).setText(password);
        login.findViewById(R.id.activity_login_login).performClick();
        // Fills both fields, taps login and waits for the request's loading dialog to close.
        await();
    }

    private void forgot(LoginActivity login, String email) throws InterruptedException {
        ((EditText) login.findViewById(R.id.activity_login_email)).setText(email);
        login.findViewById(R.id.activity_login_forgot_pass).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
    }

    /** Taps the form's last row (the city) and picks the city at index from the list dialog. */
    private static void pickCity(ViewGroup form, int index) throws InterruptedException {
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The picker may open only after the city list arrives, so the helper waits for a showing
        // AlertDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
    }

    /** Types the texts into the form's text fields, in order. */
    static void type(View form, String... texts) {
        List<EditText> edits = new ArrayList<>();
        collect(form, edits);
        // Fewer texts than EditTexts leave the rest unchanged. More texts than EditTexts throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) edits.get(i).setText(texts[i]);
    }

    private static void collect(View view, List<EditText> edits) {
        // Walks the tree depth first in child order, so the list follows the layout order.
        if (view instanceof EditText) edits.add((EditText) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), edits);
    }

    /** Waits until the loading dialog of the request just sent is closed. */
    static void await() throws InterruptedException {
        // Needs a dialog to have been shown already, since getLatestDialog is read straight away.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Unlike waitFor, the deadline is checked before each wait, and a timeout fails with
            // the message "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text of the snackbar shown last. */
    static String snack(Activity activity) {
        // One second of looper time lets the snackbar be added. Null is returned when none is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView view = activity.findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }
}
