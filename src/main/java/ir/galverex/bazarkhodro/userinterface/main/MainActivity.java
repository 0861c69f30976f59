/*
 * Runs the main ad list screen: a swipe-to-refresh list of ads fetched through AdDetailsFetchTask
 * in pages of 20, a right-side drawer menu, and floating buttons for filtering and selling. The
 * first fetch happens in onFirstLoad, a NetworkUtils.NetworkListener callback. When online, it
 * records the install or version change, loads the ads, and then, after 5 and 6 seconds, syncs
 * notifications into DbStore and checks for an app update. Scrolling advances pageIndex and calls
 * loadAds, pull-to-refresh merges from page 0 through loadAdsPage, and a new filter from
 * FilterActivity resets paging. The connectivity receiver is registered in onResume and
 * unregistered in onStop.
 */
package ir.galverex.bazarkhodro.userinterface.main;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.update.AppVersion;
import ir.galverex.bazarkhodro.update.AppVersionTask;
import ir.galverex.bazarkhodro.update.UpdateDownloadTask;
import ir.galverex.bazarkhodro.database.DbStore;
import ir.galverex.bazarkhodro.tasks.BackgroundTask;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tasks.UserInfoTask;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.ImageLoader;
import ir.galverex.bazarkhodro.tools.IntentHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkhodro.userinterface.ad_filter.FilterActivity;
import ir.galverex.bazarkhodro.userinterface.ad_filter.FilterDetails;
import ir.galverex.bazarkhodro.userinterface.ad_filter.FilterState;
import ir.galverex.bazarkhodro.userinterface.preferences.AppPreferences;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.dialog.ConfirmDialog;
import ir.galverex.bazarkhodro.userinterface.user.ProfileActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener, AdDetailsFetchTask.AdDetailsListener, NetworkUtils.NetworkListener,
        AdsAdapter.AdsAdapterListener, DrawerMenuAdapter.DrawerListener, UpdateDownloadTask.DownloadListener
{
    /**
     * Request code that onActivityResult compares against to recognise a result from
     * FilterActivity.
     */
    final int                       filterRequestCode = 654;
    /**
     * Number of stored notifications. It is set inside BackgroundTask.doInBackground by
     * refreshNotificationCount and syncNotifications, and read by onCreateOptionsMenu when the
     * toolbar is rebuilt.
     */
    private int                     notificationCount = 0;
    SwipeRefreshLayout              refreshLayout;
    /**
     * Last retry snackbar kept by loadAds or onFirstLoad, so that the next load attempt can
     * dismiss it first.
     */
    Snackbar                        snackbar;
    AdsAdapter                      adsAdapter;
    DrawerMenuAdapter               drawerMenuAdapter;
    EndlessScrollListener           endlessScrollListener;
    /**
     * Zero-based page used by loadAds. The request offset is pageIndex * 20 with a count of 20, so
     * page 2 asks for 20 items starting at offset 40. It is reset to 0 when a new filter arrives.
     */
    int                             pageIndex = 0;
    /**
     * Stays true until the first online onFirstLoad, so the startup work there runs only once.
     */
    boolean                         firstLaunch = true;
    /**
     * Filter applied to every list fetch; setupViews sets it to null, so fetches are unfiltered
     * until FilterActivity returns one.
     */
    FilterState                     adFilter;
    /**
     * Sent to FilterActivity and read back from its result together with adFilter.
     */
    FilterDetails                   adFilterDetails;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Crashlytics is initialised before any view or network setup, so failures in the steps
        // below are also reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        requestStoragePermission();
        // Passes this activity, which implements NetworkUtils.NetworkListener. The broadcast
        // receiver itself is only registered later, in onResume.
        NetworkUtils.init(this);
        // No ads are requested here; the first load waits for onFirstLoad.
        setupViews();
    }



    private void requestStoragePermission()
    {
        // Asks for storage write permission only when it is not yet granted. The request code 121
        // is not checked anywhere in this activity.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 121);
    }



    /**
     * The permission outcome is not used; nothing here waits on the grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }



    private void setupViews()
    {
        // Starts every new view setup with no filter, so the first list is unfiltered.
        adFilter = null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fabFilter = findViewById(R.id.fab_filter);
        fabFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(MainActivity.this, FilterActivity.class);
                // Both the current details and the current filter go to FilterActivity. Its result
                // comes back through onActivityResult under filterRequestCode.
                intent.putExtra("filterDetails", adFilterDetails);
                intent.putExtra("filter", adFilter);
                startActivityForResult(intent, filterRequestCode);
            }
        });

        FloatingActionButton fab_add = findViewById(R.id.fab_add);
        fab_add.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reuses the drawer's sell action, which also closes the drawer before opening
                // ProfileActivity.
                onDrawerItemSelected(R.id.nav_sell);
            }
        });

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.swipe_color1, R.color.swipe_color2, R.color.swipe_color3, R.color.swipe_color4);

        adsAdapter = new AdsAdapter(this, this);

        RecyclerView recyclerView = findViewById(R.id.adsList);
        // Tells RecyclerView that item changes do not change its own size, which lets it skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adsAdapter);

        endlessScrollListener = new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager())
        {
            @Override
            public void onLoadMore()
            {
                // Each load-more step moves the offset 20 items further, for example from 20 to
                // 40, before calling loadAds.
                pageIndex += 1;
                loadAds(true);
            }
        };

        recyclerView.addOnScrollListener(endlessScrollListener);

        TextView headerTitle = findViewById(R.id.activity_main_drawer_header_title);
        ViewUtils.applyFont(MainActivity.this, headerTitle, getString(R.string.app_font_name), Typeface.BOLD);

        String appName = getString(R.string.app_name_english);
        // Shown in the drawer footer as "name   vX"; it is the same literal that
        // checkInstallAndVersion compares against the saved version.
        String appVer = "3.5";
        ListView menuList = findViewById(R.id.activity_main_drawer_menu);
        drawerMenuAdapter = new DrawerMenuAdapter(this, this);
        menuList.setAdapter(drawerMenuAdapter);

        TextView footerTitle = findViewById(R.id.activity_main_drawer_footer_title);
        footerTitle.setText(String.format(Locale.ENGLISH, "%s   v%s", appName, appVer));
        ViewUtils.applyFont(MainActivity.this, footerTitle, getString(R.string.app_font_name), Typeface.BOLD);
        TextView footerSubTitle = findViewById(R.id.activity_main_drawer_footer_sub_title);
        ViewUtils.applyFont(MainActivity.this, footerSubTitle, getString(R.string.app_font_name), Typeface.NORMAL);

        View footerLayout = findViewById(R.id.activity_main_drawer_footer);
        footerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the footer opens a web address through IntentHelper.
                IntentHelper.openUrl(MainActivity.this, "www.vendor.example");
            }
        });
    }



    /**
     * Fetches page pageIndex under adFilter, and the result arrives in this activity's
     * onAdsLoaded. When offline, it shows a retry snackbar only if hasLoadingBar is true;
     * otherwise it does nothing.
     */
    private void loadAds(boolean hasLoadingBar)
    {
        // Clears any earlier retry message so that snackbars do not pile up across attempts.
        if (snackbar != null)
            snackbar.dismiss();

        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.ONLINE)
        {
            // The spinner stays on until onAdsLoaded turns it off.
            refreshLayout.setRefreshing(true);
            AdDetailsFetchTask task = new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.ADS_LIST, NetworkUtils.NetworkMode.ONLINE, this);
            task.setFilter(adFilter);
            // Arguments are the offset and then the count, as strings. For example, pageIndex 3
            // sends "60" and "20".
            task.execute(String.valueOf(pageIndex * 20), String.valueOf(20));
        }
        else if (hasLoadingBar)
        {
            refreshLayout.setRefreshing(false);
            // The snackbar is kept in the field so the next attempt can dismiss it. Retry calls
            // loadAds again with the same pageIndex.
            snackbar = SnackbarHelper.makeRetrySnackbar((CoordinatorLayout) findViewById(R.id.coordinateLayout), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    loadAds(true);
                }
            });
            snackbar.show();
        }
    }



    // Merges the given page into the list and keeps fetching the next page while every ad on it is new
    private void loadAdsPage(boolean hasLoadingBar, final int page)
    {
        if (snackbar != null)
            snackbar.dismiss();

        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.ONLINE)
        {
            refreshLayout.setRefreshing(true);

            AdDetailsFetchTask task = new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.ADS_LIST, NetworkUtils.NetworkMode.ONLINE, new AdDetailsFetchTask.AdDetailsListener()
            {
                @Override
                public void onAdsLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> adsList)
                {
                    // A failed, null or empty page ends the chain and stops the spinner.
                    if (result_code == NetworkUtils.ResultCode.SUCCESS && adsList != null && adsList.size() != 0)
                    {
                        // The absolute start position page * 20 is passed, so page 1 merges at
                        // position 20.
                        AdsAdapter.MergeResult mergeResult = adsAdapter.mergePage(adsList, page * 20);
                        // When every ad on the page is new, the next page may hold new ads as
                        // well, so it is requested right away. It is requested with hasLoadingBar
                        // false, so going offline mid-chain shows no retry snackbar.
                        if (mergeResult == AdsAdapter.MergeResult.ALL_NEW)
                        {
                            adsAdapter.notifyDataSetChanged();
                            loadAdsPage(false, page + 1);
                        }
                        else
                        {
                            // Any result other than ALL_NEW ends the chain. Only SOME_NEW changes
                            // the list, so only that case refreshes the view.
                            refreshLayout.setRefreshing(false);
                            if (mergeResult == AdsAdapter.MergeResult.SOME_NEW)
                                adsAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                        refreshLayout.setRefreshing(false);
                }

                @Override
                public void onDetailsReceived(NetworkUtils.ResultCode result_code, AdDetails details)
                {
                }

                @Override
                public void onAdSaved(NetworkUtils.ResultCode result_code, int adId)
                {
                }

                @Override
                public void onCountReceived(NetworkUtils.ResultCode result_code, int count)
                {
                }

                @Override
                public void onNotificationsReceived(NetworkUtils.ResultCode result_code, ArrayList<NotificationItem> notifications)
                {
                }

                @Override
                public void onAdLevelsReceived(NetworkUtils.ResultCode result_code, ArrayList<AdCategory> levels)
                {
                }

                @Override
                public void onUserLevelsReceived(NetworkUtils.ResultCode result_code, ArrayList<ExtraItem> levels)
                {
                }

                @Override
                public void onUserAdsLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
                {
                }

                @Override
                public void onParkingLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
                {
                }

                @Override
                public void onNotificationReceived(NetworkUtils.ResultCode result_code, NotificationItem notification)
                {
                }
            });
            task.setFilter(adFilter);
            // Uses the same offset and count scheme as loadAds but with the explicit page;
            // pageIndex is left unchanged.
            task.execute(String.valueOf(page * 20), String.valueOf(20));
        }
        else if(hasLoadingBar)
        {
            refreshLayout.setRefreshing(false);
            SnackbarHelper.makeRetrySnackbar((CoordinatorLayout) findViewById(R.id.coordinateLayout), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Retry restarts the merge from the first page.
                    loadAdsPage(true, 0);
                }
            }).show();
        }
    }



    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer opens from the right, so Back closes it before leaving the activity.
        if (drawer.isDrawerOpen(Gravity.RIGHT))
            drawer.closeDrawer(Gravity.RIGHT);
        else
            super.onBackPressed();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Runs every time the menu is rebuilt. invalidateOptionsMenu in the notification tasks
        // triggers this, so the current notificationCount is passed to the toolbar.
        ActionBarHelper.setupToolbar(this, drawer, notificationCount);
        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Called by the drawer adapter and by the add button. It always closes the drawer before
     * acting on the id.
     */
    @Override
    public void onDrawerItemSelected(int id)
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.RIGHT);

        switch(id)
        {
            case R.id.nav_exit:
            {
                // Logging out clears and saves the session as logged out, then reloads the drawer
                // so its items match the new state.
                UserSession user = new UserSession(this);
                user.clear();
                user.setLoggedIn(false);
                user.save();
                drawerMenuAdapter.reload();
                drawerMenuAdapter.notifyDataSetChanged();

                // Reads the theme's action bar height and passes it to SnackbarHelper.show. The
                // TypedArray must be recycled once the value has been read.
                TypedArray styledAttributes = obtainStyledAttributes(new int[] { R.attr.actionBarSize });
                int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();
                SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_logout_ok), SnackbarHelper.MessageType.GOOD,  mActionBarSize, null);

                break;
            }
            // Both the user entry and the profile entry open the same screen.
            case R.id.nav_user:
            case R.id.nav_profile:
            {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);

                break;
            }
            case R.id.nav_sell:
            {
                Intent intent = new Intent(this, ProfileActivity.class);
                // Opens the same profile screen with the openNewAdd extra set to true.
                intent.putExtra("openNewAdd", true);
                startActivity(intent);

                break;
            }
        }
    }



    /**
     * Result of loadAds. The spinner always stops; on success the returned list is handed to
     * setItems, and on failure the list stays as it was.
     */
    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> adsList)
    {
        refreshLayout.setRefreshing(false);
        if (result_code == NetworkUtils.ResultCode.SUCCESS && adsList != null)
        {
            adsAdapter.setItems(adsList);
            adsAdapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode result_code, ArrayList<NotificationItem> notifications)
    {
    }

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode result_code, AdDetails details)
    {
    }

    @Override
    public void onAdSaved(NetworkUtils.ResultCode result_code, int adId)
    {
    }

    @Override
    public void onCountReceived(NetworkUtils.ResultCode result_code, int count)
    {
    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode result_code, ArrayList<AdCategory> levels)
    {
    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode result_code, ArrayList<ExtraItem> levels)
    {
    }

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
    {
    }

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
    {
    }

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode result_code, NotificationItem notification)
    {
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and the catch absorbs that.
            unregisterReceiver(NetworkUtils.getReceiver());
        }
        catch (Exception ignored) {}
    }



    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered on every resume and paired with the unregister in onStop.
        registerReceiver(NetworkUtils.getReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The drawer and the notification count are refreshed on resume, because login state and
        // stored notifications may have changed in other screens.
        drawerMenuAdapter.reload();
        drawerMenuAdapter.notifyDataSetChanged();
        refreshNotificationCount();
    }



    @Override
    public void onFirstLoad(boolean isOnline)
    {
        // Only the first online callback starts the app. Later connectivity callbacks, once
        // firstLaunch is false, do nothing here.
        if (firstLaunch)
        {
            if(!isOnline)
            {
                refreshLayout.setRefreshing(false);
                snackbar = SnackbarHelper.makeRetrySnackbar((CoordinatorLayout) findViewById(R.id.coordinateLayout), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The retry only loads once a later online callback has cleared
                        // firstLaunch; until then the tap just dismisses nothing and loads
                        // nothing.
                        if (!firstLaunch)
                            loadAds(true);
                    }
                });
                snackbar.show();
            }
            else
            {
                checkInstallAndVersion();
                // Cleared before loading, so any further onFirstLoad calls skip the startup steps.
                firstLaunch = false;
                loadAds(true);

                // Handler() binds to the calling thread's Looper. The notification sync runs 5000
                // ms and the update check 6000 ms after startup, so the two do not start with the
                // first page load.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        syncNotifications();
                    }
                }, 1000 * 5);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkForAppUpdate();
                    }
                }, 1000 * 6);
            }
        }
    }



    private void checkInstallAndVersion()
    {
        AppPreferences appPrefs = new AppPreferences(this);
        appPrefs.open();

        // Leftover update files are removed after a fresh install or when an update was pending.
        if (appPrefs.isFreshInstall() || appPrefs.hasPendingUpdate())
            clearOldUpdateFiles();

        String currentVersion = "3.5";
        // The install is reported only on a fresh install or when the saved version differs from
        // currentVersion. For example, a saved "3.4" triggers the report.
        if (appPrefs.isFreshInstall() || !appPrefs.getSavedVersion().equals(currentVersion))
        {
            new UserInfoTask(this, UserInfoTask.ActionType.INSTALL_COUNTER, NetworkUtils.NetworkMode.ONLINE, new UserInfoTask.ChangeListener()
            {
                @Override
                public void onParkChecked(NetworkUtils.ResultCode result_code, boolean parked)
                {
                }

                @Override
                public void onAdDeleted(NetworkUtils.ResultCode result_code, boolean deleted)
                {
                }

                @Override
                public void onAdReported(NetworkUtils.ResultCode result_code, boolean reported)
                {
                }

                @Override
                public void onParkChanged(NetworkUtils.ResultCode result_code, int value)
                {
                }

                @Override
                public void onInstallCounted(NetworkUtils.ResultCode result_code, boolean isInstalled)
                {
                    // The new version is saved only after the server confirms, so a failed report
                    // is tried again on the next start.
                    if (result_code == NetworkUtils.ResultCode.SUCCESS && isInstalled)
                    {
                        appPrefs.setSavedVersion(currentVersion);
                        appPrefs.close();
                    }
                }

                @Override
                public void onLoginResult(NetworkUtils.ResultCode result_code, boolean valid)
                {
                }

                @Override
                public void onForgotPassResult(NetworkUtils.ResultCode result_code, boolean emailFound)
                {
                }

                @Override
                public void onPasswordChangeResult(NetworkUtils.ResultCode result_code, boolean changed)
                {
                }

                @Override
                public void onProfileSaved(NetworkUtils.ResultCode result_code, boolean saved)
                {
                }

                @Override
                public void onLevelChangeResult(NetworkUtils.ResultCode result_code, boolean applied, boolean redirectToPay, String payUrl)
                {
                }

                @Override
                public void onAdUpdated(NetworkUtils.ResultCode result_code, int value)
                {
                }

                @Override
                public void onRegisterResult(NetworkUtils.ResultCode result_code, int userId)
                {
                }

                @Override
                public void onUserInfoLoaded(NetworkUtils.ResultCode result_code, UserSession user)
                {
                }
            }).execute(currentVersion);
        }

        // Pending flags are reset on every start, whatever the outcome of the report.
        appPrefs.setDownloadPending(false);
        appPrefs.setInstallPending(false);

        appPrefs.close();
    }



    /**
     * Reads the stored notification count off the UI thread, then rebuilds the menu so
     * onCreateOptionsMenu passes the new count to the toolbar.
     */
    private void refreshNotificationCount()
    {
        BackgroundTask task = new BackgroundTask(new BackgroundTask.Listener()
        {
            @Override
            public void onPreExecute()
            {

            }

            @Override
            public void doInBackground()
            {
                DbStore store = new DbStore(MainActivity.this);
                notificationCount = store.getCount();
            }

            @Override
            public void onPostExecute()
            {
                invalidateOptionsMenu();
            }
        });
        task.execute();
    }



    private void syncNotifications()
    {
        // Fetches the notifications list. Only a successful result changes the stored
        // notifications.
        AdDetailsFetchTask notificationsTask = new AdDetailsFetchTask(MainActivity.this, AdDetailsFetchTask.AdListType.NOTS_LIST, NetworkUtils.NetworkMode.ONLINE, new AdDetailsFetchTask.AdDetailsListener()
        {
            @Override
            public void onAdsLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
            {

            }

            @Override
            public void onDetailsReceived(NetworkUtils.ResultCode result_code, AdDetails details)
            {

            }

            @Override
            public void onAdSaved(NetworkUtils.ResultCode result_code, int adId)
            {

            }

            @Override
            public void onCountReceived(NetworkUtils.ResultCode result_code, int count)
            {
            }

            @Override
            public void onUserAdsLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
            {
            }

            @Override
            public void onAdLevelsReceived(NetworkUtils.ResultCode result_code, ArrayList<AdCategory> levels)
            {
            }

            @Override
            public void onUserLevelsReceived(NetworkUtils.ResultCode result_code, ArrayList<ExtraItem> levels)
            {
            }

            @Override
            public void onParkingLoaded(NetworkUtils.ResultCode result_code, ArrayList<Ad> ads)
            {
            }

            @Override
            public void onNotificationsReceived(NetworkUtils.ResultCode result_code, ArrayList<NotificationItem> notifications)
            {
                if (result_code == NetworkUtils.ResultCode.SUCCESS)
                {
                    BackgroundTask task = new BackgroundTask(new BackgroundTask.Listener()
                    {
                        @Override
                        public void onPreExecute()
                        {

                        }

                        @Override
                        public void doInBackground()
                        {
                            // Replace the stored notifications with the received ones
                            DbStore store = new DbStore(MainActivity.this);
                            // Collects the received ids so that stored notifications missing from
                            // this response can be found.
                            HashSet<String> newIds = new HashSet<String>();
                            for (int j = 0; j < notifications.size(); j++)
                                newIds.add(notifications.get(j).getId());

                            // Example: stored ids {a, b} and received ids {b, c} delete a, then
                            // insert b and c.
                            ArrayList<NotificationItem> existingList = store.getNotifications();
                            for (int j = 0; j < existingList.size(); j++)
                                if (!newIds.contains(existingList.get(j).getId()))
                                    store.deleteNotification(existingList.get(j).getId());

                            for (int j = 0; j < notifications.size(); j++)
                                store.insertNotification(notifications.get(j));

                            // Recounted after the changes, and shown through invalidateOptionsMenu
                            // in onPostExecute.
                            notificationCount = store.getCount();
                        }

                        @Override
                        public void onPostExecute()
                        {
                            invalidateOptionsMenu();
                        }
                    });
                    task.execute();
                }
            }

            @Override
            public void onNotificationReceived(NetworkUtils.ResultCode result_code, NotificationItem notification)
            {

            }
        });

        notificationsTask.execute();
    }



    private void checkForAppUpdate()
    {
        AppVersionTask task = new AppVersionTask(this, new AppVersionTask.VersionListener()
        {
            @Override
            public void onVersionChecked(NetworkUtils.ResultCode result_code, final AppVersion appVersion)
            {
                // Acts only on a successful check with an update available, and never on a
                // finishing activity, where showing a dialog would fail.
                if (result_code == NetworkUtils.ResultCode.SUCCESS && appVersion != null)
                    if (appVersion.isUpdateAvailable() && !isFinishing())
                    {
                        // A forced update starts downloading at once. An optional one first asks
                        // the user through ConfirmDialog, and cancelling does nothing.
                        if (appVersion.isForced())
                            (new UpdateDownloadTask(MainActivity.this, MainActivity.this)).execute(appVersion.getUrl());
                        else
                        {
                            ConfirmDialog confirmDialog = new ConfirmDialog(MainActivity.this, getString(R.string.dialog_title_update_app), getString(R.string.dialog_body_update_app), new ConfirmDialog.ConfirmListener()
                            {
                                @Override
                                public void onConfirm()
                                {
                                    (new UpdateDownloadTask(MainActivity.this, MainActivity.this)).execute(appVersion.getUrl());
                                }

                                @Override
                                public void onCancel()
                                {

                                }
                            });
                            confirmDialog.show();
                        }
                    }
            }
        });

        task.execute();
    }



    @Override
    public void onRefresh()
    {
        // An empty list gets a plain load of pageIndex. Otherwise, new ads are merged from offset
        // 0 onward, and the current items are kept.
        if (adsAdapter.getItemCount() == 0)
            loadAds(true);
        else
            loadAdsPage(true, 0);
    }



    @Override
    public void onAdClicked(AdsAdapter sender, Ad selectedAd)
    {
        // Taps are ignored while offline, so the details screen only opens with a connection.
        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.ONLINE)
        {
            Intent intent = new Intent(this, AdDetailsActivity.class);
            intent.putExtra("ad", selectedAd);
            startActivity(intent);
        }
    }


    private void clearOldUpdateFiles()
    {
        try
        {
            // An IOException while clearing old files is ignored, so startup continues.
            ImageLoader.clearOldFiles(this);
        }
        catch (IOException ignore) {}
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result from the filter screen is handled; data is assumed non-null in that
        // case.
        if(resultCode == Activity.RESULT_OK && requestCode == filterRequestCode)
        {
            adFilter = (FilterState)data.getSerializableExtra("filter");
            adFilterDetails = (FilterDetails)data.getSerializableExtra("filterDetails");
            // A new filter starts again at page 0 with an empty list, so no ads from the old
            // filter remain.
            pageIndex = 0;
            adsAdapter.clear();
            adsAdapter.notifyDataSetChanged();
            loadAds(true);
        }
    }



    @Override
    public void installDownloadedUpdate()
    {
        File fileLocation = new File(ImageLoader.getUpdatePath());
        // Nothing happens when no downloaded file exists at the update path.
        if (fileLocation.exists())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri downloadedApk = FileProvider.getUriForFile(this, "ir.galverex.bazarkhodro.provider", fileLocation);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(downloadedApk, "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }
}
