/*
 * Checks that UserSession values outlive the instance that saved them. A fresh load is logged out,
 * values saved by one instance load in another, and clear empties the stored values as well.
 */
package ir.galverex.bazarkhodro.userinterface.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
    @Test
    public void savedUserComesBackUntilCleared() {
        // Both sessions use the application context, so they read and write the same stored
        // values.
        Context context = RuntimeEnvironment.getApplication();
        UserSession session = new UserSession(context);
        session.load();
        assertFalse(session.isLoggedIn());
        // With nothing saved, the image limit loads as 3.
        assertEquals(3, session.getImageLimit());

        session.setLoggedIn(true);
        session.setEmail("a@b.c");
        session.setToken("t1");
        session.setLevelId(2);
        session.setImageLimit(8);
        session.save();

        UserSession other = new UserSession(context);
        other.load();
        assertTrue(other.isLoggedIn());
        assertEquals("a@b.c", other.getEmail());
        assertEquals("t1", other.getToken());
        assertEquals(2, other.getLevelId());
        assertEquals(8, other.getImageLimit());

        // clear must reach storage, not just this object: reloading the first session then finds
        // it logged out with an empty email.
        other.clear();
        assertFalse(other.isLoggedIn());
        session.load();
        assertFalse(session.isLoggedIn());
        assertEquals("", session.getEmail());
    }
}
