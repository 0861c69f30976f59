/*
 * Shows one notification: the title and date come from the item passed in the launching intent,
 * then the full body is loaded and drawn as HTML in a WebView. The body comes from the local
 * database when NetworkUtils reports offline mode. Otherwise it comes from AdDetailsFetchTask,
 * whose answer arrives through onNotificationReceived. The notification field is the shared state:
 * each source replaces it, and onBackPressed hands it back to the caller so a list can update its
 * read flag. A new intent while the activity is open stores the item and restarts the
 * header-then-body sequence.
 */
package ir.galverex.bazarkhodro.userinterface.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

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

public class NotificationDetailsActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener {

    /**
     * Current notification, replaced by the database copy, the network result or a new intent, and
     * returned by onBackPressed. When the intent carried none, populateHeader stops and nothing is
     * loaded.
     */
    NotificationItem notification;
    /**
     * Cleared to null after each dismissal; fetchNotification dismisses any previous dialog before
     * showing a new one.
     */
    LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_details);

        final String font = getString(R.string.app_font_name);

        notification = (NotificationItem) getIntent().getSerializableExtra("notificationItem");

        TextView tvTitle = (TextView) findViewById(R.id.activity_not_details_title);
        TextView tvSubTitle = (TextView) findViewById(R.id.activity_not_details_sub_title);
        TextView tvDate = (TextView) findViewById(R.id.activity_not_details_date);

        ViewUtils.applyFont(this, tvTitle, font, Typeface.BOLD);
        ViewUtils.applyFont(this, tvDate, font, Typeface.NORMAL);
        ViewUtils.applyFont(this, tvSubTitle, font, Typeface.NORMAL);

        // Starts hidden because the subtitle is known only after the body is loaded; populateBody
        // shows it when there is text.
        findViewById(R.id.activity_not_details_sub_title_view).setVisibility(View.GONE);
        populateHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setup(this, "جزئیات پیام", false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a non-cancelable dialog. It is dismissed in onPostExecute (offline) or in
     * onNotificationReceived (online). The offline read uses notification's own id, which
     * is the value populateHeader passes here.
     */
    private void fetchNotification(String id) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Only the online branch leads to markAsRead; the offline branch shows the stored copy
        // without changing its read flag.
        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
            // Offline: read the stored copy from the local database.
            new BackgroundTask(new BackgroundTask.Listener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void doInBackground() {
                    DbStore store = new DbStore(NotificationDetailsActivity.this);
                    NotificationItem item = store.getNotification(notification.getId());
                    // A missing row keeps the intent's item, so the body is still drawn from
                    // whatever content that item carried.
                    if (item != null) {
                        notification = item;
                    }
                }

                @Override
                public void onPostExecute() {
                    ViewUtils.dismissDialog(progressDialog);
                    progressDialog = null;
                    populateBody();
                }
            }).execute();
        } else {
            // The id is the task argument; the answer comes back in onNotificationReceived, which
            // also dismisses the dialog.
            new AdDetailsFetchTask(NotificationDetailsActivity.this, AdDetailsFetchTask.AdListType.NOT_DETAILS,
                    NetworkUtils.NetworkMode.ONLINE, NotificationDetailsActivity.this).execute(id);
        }

    }

    /**
     * Only onNotificationReceived acts in this activity; the other listener callbacks are left
     * empty.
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
    public void onNotificationsReceived(NetworkUtils.ResultCode status, ArrayList<NotificationItem> notifications) {

    }

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode status, NotificationItem item) {
        // Dismissed before the status check so a failed request does not leave the screen blocked
        // by the non-cancelable dialog.
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;

        if (status == NetworkUtils.ResultCode.SUCCESS) {
            // The field is replaced before the null test, so a successful result with no item
            // leaves notification null. onBackPressed then returns a null extra, which the list
            // answers by reloading.
            notification = item;
            if (notification != null) {
                populateBody();
                markAsRead();
            }
        }

    }

    /**
     * The header is filled from the item already in hand, so it appears before loading ends. Both
     * onCreate and onNewIntent start the body load through here.
     */
    private void populateHeader() {
        if (notification == null) {
            return;
        }

        TextView tvTitle = (TextView) findViewById(R.id.activity_not_details_title);
        tvTitle.setText(notification.getTitle());
        ((TextView) findViewById(R.id.activity_not_details_date)).setText(
                ViewUtils.formatDate(notification.getDate()));

        fetchNotification(notification.getId());
    }

    private void populateBody() {
        if (notification == null)
            return;

        ((TextView) findViewById(R.id.activity_not_details_sub_title)).setText(
                notification.getSubtitle());

        // A subtitle of only spaces, such as "   ", counts as empty and hides the block.
        if (notification.getSubtitle() == null || TextUtils.isEmpty(notification.getSubtitle().trim())) {
            findViewById(R.id.activity_not_details_sub_title_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.activity_not_details_sub_title_view).setVisibility(View.VISIBLE);
        }

        // Any exception while building or loading the page is caught and ignored, leaving the
        // header and subtitle as already set.
        try {
            WebView webView = (WebView)findViewById(R.id.activity_not_details_webview);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.getSettings().setDefaultTextEncodingName("utf-8");
            webView.getSettings().setLoadsImagesAutomatically(true);

            // The style scales images down to the view width and keeps their aspect ratio. For
            // example, a 1200px-wide image in a 360px view is drawn 360px wide, with its height
            // scaled by the same factor. Html.fromHtml decodes one level of entities into plain
            // text, and the replacements then turn the remaining entities back into markup. For
            // example, "&amp;lt;b&amp;gt;" becomes "&lt;b&gt;" after fromHtml and "<b>" after the
            // replacements. &nbsp; becomes U+200C, a zero-width non-joiner, not a space.
            String html = "<style>" +
                    "img{" +
                    "display: inline;" +
                    "height: auto;" +
                    "max-width: 100%;"
                    +"}" +
                    "</style>" +
                    Html.fromHtml(notification.getContent()).toString()
                            .replace("&amp;", "&")
                            .replace("&lt;", "<")
                            .replace("&gt;", ">")
                            .replace("&quot;", "\"")
                            .replace("&apos;", "'")
                            .replace("&nbsp;", "\u200c");

            // The page is passed as a string, so no separate request is made for it; the type and
            // encoding match the utf-8 default set above.
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", "");
        } catch (Exception e) {
        }
    }

    private void markAsRead() {
        new BackgroundTask(new BackgroundTask.Listener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                // Runs off the main thread on the same object held in notification, so once it has
                // run, onBackPressed returns the item with the flag set.
                notification.setRead(true);
                DbStore store = new DbStore(NotificationDetailsActivity.this);
                store.updateNotification(notification);
            }

            @Override
            public void onPostExecute() {
            }
        }).execute();
    }

    @Override
    public void onBackPressed() {
        // The caller matches this item by id and copies its read flag; RESULT_OK is sent whether
        // or not the body loaded.
        Intent intent = new Intent();
        intent.putExtra("notificationItem", notification);
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getExtras() != null) {
            NotificationItem item = (NotificationItem) intent.getSerializableExtra("notificationItem");
            if (item != null) {
                notification = item;
                DbStore store = new DbStore(NotificationDetailsActivity.this);
                // Stored on the calling thread before the header is refreshed, so an offline read
                // that follows can find it by id.
                store.insertNotification(notification);

                populateHeader();
            }
        }
    }
}
