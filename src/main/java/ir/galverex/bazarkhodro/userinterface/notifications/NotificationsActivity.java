/*
 * Lists notifications in a RecyclerView and opens one in NotificationDetailsActivity when tapped.
 * When offline, loadNotifications fills the list from the local database. When online, it requests
 * the list from AdDetailsFetchTask, and on success onNotificationsReceived makes the database
 * match the received list before reading it back for display. Each load builds a new adapter in
 * the background and attaches it when done. A tap records the row position, and onActivityResult
 * uses it to copy the read flag from the returned item, or reloads when the item cannot be
 * matched.
 */
package ir.galverex.bazarkhodro.userinterface.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.database.DbStore;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.BackgroundTask;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashSet;

public class NotificationsActivity extends AppCompatActivity
        implements AdDetailsFetchTask.AdDetailsListener, NotificationsAdapter.NotificationClickListener {

    /**
     * Replaced by each load; onActivityResult indexes into whichever adapter is current, so its
     * positions must match those recorded at tap time.
     */
    NotificationsAdapter adapter;
    LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        // Starts empty and with no click listener so the list is attached before any data arrives;
        // taps work only on adapters built by a load.
        adapter = new NotificationsAdapter(new ArrayList<NotificationItem>());

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.activity_notifications_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        loadNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setup(this, "پیام\u200cها", false);
        return super.onCreateOptionsMenu(menu);
    }

    private void loadNotifications() {
        // The dialog stays until a load finishes; on the online path onNotificationsReceived
        // dismisses it for success and failure alike.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE){
            // Offline: show the notifications stored in the local database.
            new BackgroundTask(new BackgroundTask.Listener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void doInBackground() {
                    DbStore dbStore = new DbStore(NotificationsActivity.this);
                    ArrayList<NotificationItem> items = dbStore.getNotifications();
                    // Built off the main thread but attached to the view only in onPostExecute.
                    adapter = new NotificationsAdapter(items);
                    adapter.setOnItemClickListener(NotificationsActivity.this);
                }

                @Override
                public void onPostExecute() {
                    ViewUtils.dismissDialog(progressDialog);
                    progressDialog = null;

                    ((RecyclerView)findViewById(
                            R.id.activity_notifications_list)).setAdapter(adapter);
                }
            }).execute();
        } else {
            // No arguments are passed; the list arrives in onNotificationsReceived.
            new AdDetailsFetchTask(NotificationsActivity.this, AdDetailsFetchTask.AdListType.NOTS_LIST,
                    NetworkUtils.NetworkMode.ONLINE, NotificationsActivity.this).execute();
        }
    }

    /**
     * Only onNotificationsReceived acts here; the other listener callbacks are empty.
     */
    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode status, ArrayList<Ad> ads) {

    }

    @Override
    public void onCountReceived(NetworkUtils.ResultCode status, int count) {

    }

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode status, AdDetails details) {

    }

    @Override
    public void onAdSaved(NetworkUtils.ResultCode status, int adId) {

    }

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode status, ArrayList<Ad> ads) {

    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode status, ArrayList<AdCategory> levels) {

    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode status, ArrayList<ExtraItem> levels) {

    }

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode status, ArrayList<Ad> ads) {

    }

    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode status, final ArrayList<NotificationItem> items) {
        if (status == NetworkUtils.ResultCode.SUCCESS) {
            // Sync the local database with the received list, then show it.
            new BackgroundTask(new BackgroundTask.Listener() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void doInBackground() {
                    DbStore dbStore = new DbStore(NotificationsActivity.this);

                    // Example: with stored ids a, b, c and received ids b, c, d, a is deleted,
                    // then b, c and d are each inserted, and the list shown is read back from the
                    // database rather than taken from items.
                    HashSet<String> receivedIds = new HashSet<>();
                    for (int i = 0; i < items.size(); i++) {
                        receivedIds.add(items.get(i).getId());
                    }

                    ArrayList<NotificationItem> dbItems = dbStore.getNotifications();
                    for (int i = 0; i < dbItems.size(); i++) {
                        if (!receivedIds.contains(dbItems.get(i).getId())) {
                            dbStore.deleteNotification(dbItems.get(i).getId());
                        }
                    }

                    for (int i = 0; i <items.size(); i++) {
                        dbStore.insertNotification(items.get(i));
                    }

                    adapter = new NotificationsAdapter(dbStore.getNotifications());
                    adapter.setOnItemClickListener(NotificationsActivity.this);
                }

                @Override
                public void onPostExecute() {
                    ViewUtils.dismissDialog(progressDialog);
                    progressDialog = null;

                    ((RecyclerView)findViewById(
                            R.id.activity_notifications_list)).setAdapter(adapter);
                }
            }).execute();
        } else {
            // On failure the current adapter and its rows stay on screen.
            ViewUtils.dismissDialog(progressDialog);
            progressDialog = null;
        }
    }

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode status, NotificationItem notification) {

    }

    /**
     * -1 means no tapped row is awaiting a result from the details screen.
     */
    int selectedPosition = -1;
    @Override
    public void onNotificationClick(int position, NotificationItem item) {
        selectedPosition = position;
        Intent intent = new Intent(this, NotificationDetailsActivity.class);
        intent.putExtra("notificationItem", item);
        // onActivityResult does not check request code 1; it relies on selectedPosition instead.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (selectedPosition != -1) {
            NotificationItem item = adapter.getItems().get(selectedPosition);
            // Reset before the result is read so a later result without a tap is ignored.
            selectedPosition = -1;
            NotificationItem notItem =
                    (NotificationItem) data.getSerializableExtra("notificationItem");
            // Example: tapping row 2 opens item x. If the details screen returns x with read true,
            // row 2's flag is set in place. If it returns null or an item with another id, as
            // after a new intent replaced the item, the whole list is reloaded.
            if (notItem != null && item.getId().equals(notItem.getId())) {
                item.setRead(notItem.isRead());
                adapter.notifyDataSetChanged();
            } else {
                // Item missing or changed: reload the list.
                loadNotifications();
            }
        }
    }
}
