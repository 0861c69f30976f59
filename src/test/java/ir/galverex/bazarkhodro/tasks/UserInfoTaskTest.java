/*
 * Runs UserInfoTask for each ActionType against StubServer and checks the callback name, result
 * code and values. Steps within one test build on each other. The registration, profile edit and
 * password change leave state that later calls rely on, such as logging in with "pass2".
 */
package ir.galverex.bazarkhodro.tasks;

import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.FAIL;
import static ir.galverex.bazarkhodro.tools.NetworkUtils.ResultCode.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import ir.galverex.bazarkhodro.tasks.UserInfoTask.ActionType;
import ir.galverex.bazarkhodro.tools.NetworkUtils.NetworkMode;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;

public class UserInfoTaskTest extends StubServerTest {

    /**
     * Each call makes a new online task and waits for its single callback.
     */
    private List<Object> run(ActionType type, String... args) throws InterruptedException {
        new UserInfoTask(context, type, NetworkMode.ONLINE, recorder(UserInfoTask.ChangeListener.class)).execute(args);
        return next();
    }

    @Test
    public void registerLoginEditPasswordForgotAndUserInfo() throws Exception {
        // The arguments are email, password, name, mobile and city id. The third value is the new
        // user id, above zero.
        List<Object> registered = run(ActionType.USER_REGISTER, "new@example.com", "pass1", "نیما", "09351234567", "3");
        assertEquals(Arrays.asList("onRegisterResult", SUCCESS), registered.subList(0, 2));
        assertTrue((Integer) registered.get(2) > 0);
        // Registering the same email again gives 0 instead of an id.
        assertEquals(0, run(ActionType.USER_REGISTER, "new@example.com", "x", "y", "z", "1").get(2));
        assertEquals(Arrays.asList("onLoginResult", SUCCESS, true), run(ActionType.USER_LOGIN, "new@example.com", "pass1"));
        // A wrong password reports false rather than a missing result.
        assertEquals(false, run(ActionType.USER_LOGIN, "new@example.com", "wrong").get(2));

        // This edit changes the mobile and the city id, which GET_USER_INFO shows later.
        assertEquals(Arrays.asList("onProfileSaved", SUCCESS, true),
                run(ActionType.EDIT_USER_INFO, "new@example.com", "pass1", "نیما ک", "09350000000", "2"));
        assertEquals(Arrays.asList("onPasswordChangeResult", SUCCESS, true),
                run(ActionType.CHANGE_USER_PASS, "new@example.com", "pass1", "pass2"));
        assertEquals(Arrays.asList("onForgotPassResult", SUCCESS, true), run(ActionType.USER_FORGOT_PASS, "new@example.com"));
        // Forgot-password reports true only for a known email.
        assertEquals(false, run(ActionType.USER_FORGOT_PASS, "nobody@example.com").get(2));

        List<Object> info = run(ActionType.GET_USER_INFO, "new@example.com", "pass2");
        assertEquals("onUserInfoLoaded", info.get(0));
        UserSession user = (UserSession) info.get(2);
        assertEquals("09350000000", user.getMobile());
        assertEquals("2", user.getCityId());
        assertEquals("کاربر عادی", user.getLevelName());
        assertEquals(3, user.getImageLimit());
        assertTrue(user.getToken().length() > 0);
        // After the password change the old password fails, with a null session.
        assertEquals(Arrays.asList("onUserInfoLoaded", FAIL, null), run(ActionType.GET_USER_INFO, "new@example.com", "pass1"));
    }

    @Test
    public void parkDeleteBumpReportAndInstallCounter() throws Exception {
        // Starts false for ad 2. The first PARK_CHANGE returns 1 and makes PARK_CHECK true; a
        // second PARK_CHANGE returns 2.
        assertEquals(Arrays.asList("onParkChecked", SUCCESS, false), run(ActionType.PARK_CHECK, "ali@example.com", "secret1", "2"));
        assertEquals(Arrays.asList("onParkChanged", SUCCESS, 1), run(ActionType.PARK_CHANGE, "ali@example.com", "secret1", "2"));
        assertEquals(true, run(ActionType.PARK_CHECK, "ali@example.com", "secret1", "2").get(2));
        assertEquals(2, run(ActionType.PARK_CHANGE, "ali@example.com", "secret1", "2").get(2));

        // The first update of ad 1 returns 1 and a repeat returns 2, while ad 2 gives 0.
        assertEquals(Arrays.asList("onAdUpdated", SUCCESS, 1), run(ActionType.UPDATE_USER_AD, "ali@example.com", "secret1", "1"));
        assertEquals(2, run(ActionType.UPDATE_USER_AD, "ali@example.com", "secret1", "1").get(2));
        assertEquals(0, run(ActionType.UPDATE_USER_AD, "ali@example.com", "secret1", "2").get(2));

        assertEquals(Arrays.asList("onAdReported", SUCCESS, true), run(ActionType.USER_AD_REPORT, "2", "3"));
        // With last argument "3" the delete reports false; with "1" it reports true. After that,
        // PARK_CHECK on ad 1 fails.
        assertEquals(Arrays.asList("onAdDeleted", SUCCESS, false), run(ActionType.DELETE_USER_AD, "ali@example.com", "secret1", "1", "3"));
        assertEquals(true, run(ActionType.DELETE_USER_AD, "ali@example.com", "secret1", "1", "1").get(2));
        assertEquals(Arrays.asList("onParkChecked", FAIL, false), run(ActionType.PARK_CHECK, "ali@example.com", "secret1", "1"));

        // The install counter takes a version string and reports true.
        assertEquals(Arrays.asList("onInstallCounted", SUCCESS, true), run(ActionType.INSTALL_COUNTER, "3.5"));
    }

    @Test
    public void freeLevelIsAppliedAndPaidLevelGoesToAPayPageThatAnswersUnpaid() throws Exception {
        // The values after the code are: applied, payment needed, pay-page URL. The free level
        // applies at once with an empty URL. The same request with the other token fails.
        assertEquals(Arrays.asList("onLevelChangeResult", SUCCESS, true, false, ""),
                run(ActionType.AD_LEVEL_CHANGE, "token-sara", "3", "1"));
        assertEquals(Arrays.asList("onLevelChangeResult", FAIL, false, false, ""),
                run(ActionType.AD_LEVEL_CHANGE, "token-ali", "3", "1"));
        List<Object> paid = run(ActionType.USER_LEVEL_CHANGE, "token-ali", "2");
        // A paid level is not applied; it asks for payment and gives a URL as the fifth value.
        assertEquals(Arrays.asList("onLevelChangeResult", SUCCESS, false, true), paid.subList(0, 4));
        // The pay page is read over HTTP, and it reports PaymentFinished(false, …), which means
        // the payment was not done.
        String page = new Scanner(new URL((String) paid.get(4)).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("WebPayInterface.PaymentFinished(false,"));
        List<Object> info = run(ActionType.GET_USER_INFO, "ali@example.com", "secret1");
        // The level stays 1 because the payment never finished.
        assertEquals(1, ((UserSession) info.get(2)).getLevelId());
    }

    @Test
    public void offlineDeliversFailWithoutTheNetwork() throws Exception {
        new UserInfoTask(context, ActionType.USER_REGISTER, NetworkMode.OFFLINE, recorder(UserInfoTask.ChangeListener.class))
                .execute("a@example.com", "p", "n", "m", "1");
        // An offline registration reports FAIL with id -1.
        assertEquals(Arrays.asList("onRegisterResult", FAIL, -1), next());
        // run() works online, so this login shows that the offline registration stored no account.
        assertEquals(false, run(ActionType.USER_LOGIN, "a@example.com", "p").get(2));
    }
}
