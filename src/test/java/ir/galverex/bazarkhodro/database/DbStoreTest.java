/*
 * Checks DbStore's notification table on Robolectric's application context. It covers insert,
 * listing order, the read-flag update, inserting an id again, and delete.
 */
package ir.galverex.bazarkhodro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ir.galverex.bazarkhodro.model.NotificationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbStoreTest {
    private static NotificationItem item(String id, String title, String date) {
        NotificationItem item = new NotificationItem(id);
        item.setTitle(title);
        item.setDate(date);
        return item;
    }

    @Test
    public void storeKeepsOneRowPerIdAndItsReadFlag() {
        DbStore store = new DbStore(RuntimeEnvironment.getApplication());
        store.insertNotification(item("1", "a", "1397/01/01"));
        // The title with an apostrophe must store without error, since the insert is not expected
        // to throw.
        store.insertNotification(item("2", "it's", "1397/02/01"));
        assertEquals(2, store.getCount());
        // Item 2, with the later date and the later insert, is listed first.
        assertEquals("2", store.getNotifications().get(0).getId());

        NotificationItem read = store.getNotification("1");
        read.setRead(true);
        store.updateNotification(read);
        // the server's copy comes again, unread and retitled: one row, new title, still read
        store.insertNotification(item("1", "a2", "1397/01/01"));
        // The count stays at 2, so inserting an existing id updates that row instead of adding
        // another.
        assertEquals(2, store.getCount());
        assertEquals("a2", store.getNotification("1").getTitle());
        assertTrue(store.getNotification("1").isRead());

        store.deleteNotification("2");
        assertEquals(1, store.getCount());
        // A missing id gives null rather than an exception.
        assertNull(store.getNotification("2"));
        store.close();
    }
}
