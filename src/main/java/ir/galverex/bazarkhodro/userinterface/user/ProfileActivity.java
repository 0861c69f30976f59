/*
 * Shows the signed-in user's profile: the email, the level, an upgrade button, a button for a new
 * ad, and two tabs that list the user's parking items and own ads fetched from the server.
 * onCreate builds the views and then does one of three things: it opens the new-ad screen, shows
 * the stored session and loads the lists, or sends the user to login. onActivityResult sends the
 * results of those screens back into session reloads and view refreshes. AdDetailsFetchTask
 * answers through onParkingLoaded and onUserAdsLoaded, and each of these fills its adapter and
 * puts a count in its tab title, retrying on failure. The UserSession field is the shared state
 * that every loader reads its credentials from.
 */
package ir.galverex.bazarkhodro.userinterface.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tasks.UserInfoTask;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.ad_details.AdDetailsActivity;
import ir.galverex.bazarkhodro.userinterface.ad_new.NewAdActivity;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.main.AdsAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens to both fetch tasks and both adapters at once. Only the parking and user-ads callbacks
 * and onAdClicked do any work; the other listener methods are left empty.
 */
public class ProfileActivity extends AppCompatActivity
    implements AdDetailsFetchTask.AdDetailsListener, AdsAdapter.AdsAdapterListener {
  /**
   * These request codes tell onActivityResult which screen returned. They are final and have
   * constant initializers, so they are constant variables, and that lets the switch statements use
   * them as case labels.
   */
  private final int requestLogin = 1;
  private final int requestNewAd = 2;
  private final int requestEditUser = 3;
  private final int requestUpgrade = 4;
  private final int requestAdDetails = 5;
  AdsAdapter adsAdapter;
  AdsAdapter parkingAdapter;
  UserSession userSession;
  AdDetailsFetchTask adsTask;
  AdDetailsFetchTask parkingTask;
  /**
   * OPEN_NEW_ADD is taken from the boolean "openNewAdd" intent extra. In that mode onCreate goes
   * straight to the new-ad screen, and cancelling that screen finishes this activity as well.
   */
  OpenMode openMode = OpenMode.NORMAL;
  /**
   * Failed-load counters, one per list. refreshUserViews resets them to zero and the load
   * callbacks compare them against 3.
   */
  int adsRetryCount = 0;
  int parkingRetryCount = 0;
  private String fontName;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);

    if (getIntent().getBooleanExtra("openNewAdd", false)) openMode = OpenMode.OPEN_NEW_ADD;

    fontName = getString(R.string.app_font_name);
    userSession = new UserSession(this);
    // The session must be loaded before the views below read its level name, level id and token.
    userSession.load();

    ViewUtils.applyFont((ViewGroup) findViewById(R.id.activity_profile_header), fontName,
        Typeface.NORMAL);

    TextView edtButton = (TextView) findViewById(R.id.activity_profile_edit);
    Drawable background =
        ViewUtils.createSelector(Color.TRANSPARENT,
            ContextCompat.getColor(this, R.color.profile_buttons_background_color_selected));
    ViewUtils.setBackground(edtButton, background);
    edtButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Editing needs the server, so when offline the click only shows a snackbar and no screen
        // opens.
        if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
          SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
              getString(R.string.messages_not_connected),
              SnackbarHelper.MessageType.BAD,
              null);
        } else {
          Intent intent = new Intent(ProfileActivity.this, EditUserInfoActivity.class);
          startActivityForResult(intent, requestEditUser);
        }
      }
    });

    TextView upgradeButton = (TextView) findViewById(R.id.activity_profile_upgrade);
    // The button is visible only when a level name is known and the level id is not 3. While the
    // level name is still empty, for example before it has been fetched, the button stays hidden
    // until loadUserInfo or refreshUserViews sets it again.
    upgradeButton.setVisibility((!TextUtils.isEmpty(userSession.getLevelName()) &&
        userSession.getLevelId() != 3) ? View.VISIBLE : View.GONE);
    background = ViewUtils.createSelector(Color.TRANSPARENT,
        ContextCompat.getColor(this, R.color.profile_buttons_background_color_selected));
    ViewUtils.setBackground(upgradeButton, background);
    upgradeButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Intent intent = new Intent(ProfileActivity.this, UpgradeUserActivity.class);
        startActivityForResult(intent, requestUpgrade);
      }
    });

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
    // The add button shows only for a non-empty token, and the same test is repeated wherever the
    // token may change.
    fab.setVisibility(!TextUtils.isEmpty(userSession.getToken()) ? View.VISIBLE : View.GONE);
    fab.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
          Intent intent = new Intent(ProfileActivity.this, NewAdActivity.class);
          startActivityForResult(intent, requestNewAd);
      }
    });

    TabHost host = (TabHost) findViewById(R.id.tabHost);
    // The TabHost is found by id rather than hosted by a TabActivity, so setup() must run before
    // any tab is added.
    host.setup();
    host.setBackgroundColor(Color.TRANSPARENT);
    // The parking tab is added first and gets index 0, and the ads tab gets index 1.
    // updateTabTitle, the titles array in refreshUserViews and both load callbacks depend on this
    // order. setCurrentTab(1) makes the ads tab the one shown first.
    TabHost.TabSpec spec = host.newTabSpec("parking");
    spec.setContent(R.id.userParking);
    spec.setIndicator("پارکینگ");
    host.addTab(spec);
    spec = host.newTabSpec("ads");
    spec.setContent(R.id.userAdsList);
    spec.setIndicator("آگهی‌ها");
    host.addTab(spec);
    host.setCurrentTab(1);

    // Both adapters pass themselves to onAdClicked, which is how that method tells them apart.
    // Only adsAdapter is put into user mode.
    this.parkingAdapter = new AdsAdapter(this, this);
    RecyclerView parkingList = (RecyclerView) findViewById(R.id.userParking);
    parkingList.setHasFixedSize(true);
    parkingList.setLayoutManager(new LinearLayoutManager(this));
    parkingList.setAdapter(this.parkingAdapter);

    this.adsAdapter = new AdsAdapter(this, this);
    this.adsAdapter.setUserMode(true);
    RecyclerView listView = (RecyclerView) findViewById(R.id.userAdsList);
    listView.setHasFixedSize(true);
    listView.setLayoutManager(new LinearLayoutManager(this));
    listView.setAdapter(this.adsAdapter);

    TabWidget tabWidget = host.getTabWidget();
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      ViewGroup child = (ViewGroup) tabWidget.getChildAt(i);
      TextView titleView = (TextView) child.findViewById(android.R.id.title);

      ViewUtils.applyFont(this, titleView, fontName, Typeface.BOLD);
      titleView.setTextColor(ViewUtils.pickColor(Color.WHITE, Color.GREEN));

      // getDimension already returns pixels, so the unit is set to pixels to keep the size from
      // being scaled a second time.
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.tabs_title_font_size));
    }

    // Opening straight into a new ad skips both the session check and the list loads.
    // refreshUserViews runs only when that screen returns RESULT_OK.
    if (openMode == OpenMode.OPEN_NEW_ADD) {
      Intent intent = new Intent(this, NewAdActivity.class);
      startActivityForResult(intent, requestNewAd);
    } else if (userSession.isLoggedIn() && !TextUtils.isEmpty(userSession.getToken())) {
      refreshUserViews();
      // An empty level name means the stored session lacks the server's account data, so it is
      // fetched now.
      if (TextUtils.isEmpty(userSession.getLevelName())) loadUserInfo();
    } else {
      Intent intent = new Intent(this, LoginActivity.class);
      startActivityForResult(intent, requestLogin);
    }
  }

  /**
   * Sets the tab title at the given index, 0 for parking and 1 for ads, to the reshaped text. It
   * also removes the ProgressBar that refreshUserViews put at child index 1, which returns the
   * indicator to the child count that refreshUserViews checks before adding a new bar.
   */
  private void updateTabTitle(int index, String title) {
    TabHost host = (TabHost) findViewById(R.id.tabHost);

    TabWidget tabWidget = host.getTabWidget();
    ViewGroup child = (ViewGroup) tabWidget.getChildAt(index);
    TextView titleView = (TextView) child.findViewById(android.R.id.title);
    titleView.setText(ViewUtils.reshape(title));
    // Remove the loading indicator once the count is known
    if (child.getChildAt(1) instanceof ProgressBar) {
      child.removeViewAt(1);
    }
  }

  /**
   * Fetches the account from the server. On success it copies level id, level name and token into
   * the session and saves it, then updates the views that depend on them. On failure nothing
   * changes. Only onUserInfoLoaded matters here, so the other listener methods are left empty.
   */
  private void loadUserInfo() {
    // The task runs in online mode whatever the current network mode is.
    UserInfoTask task = new UserInfoTask(this, UserInfoTask.ActionType.GET_USER_INFO,
        NetworkUtils.NetworkMode.ONLINE, new UserInfoTask.ChangeListener() {
      @Override public void onLoginResult(NetworkUtils.ResultCode resultCode, boolean valid) {

      }

      @Override public void onAdReported(NetworkUtils.ResultCode resultCode, boolean reported) {

      }

      @Override public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean saved) {

      }

      @Override public void onAdDeleted(NetworkUtils.ResultCode resultCode, boolean deleted) {

      }

      @Override public void onParkChecked(NetworkUtils.ResultCode resultCode, boolean parked) {

      }

      @Override public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode,
          boolean changed) {

      }

      @Override public void onForgotPassResult(NetworkUtils.ResultCode resultCode,
          boolean emailFound) {

      }

      @Override public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode,
          UserSession user) {
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
          userSession.setLevelId(user.getLevelId());
          userSession.setLevelName(user.getLevelName());
          userSession.setToken(user.getToken());
          userSession.save();

          TextView levelView = (TextView) findViewById(R.id.activity_profile_level);
          levelView.setText(userSession.getLevelName());
          TextView upgradeButton = (TextView) findViewById(R.id.activity_profile_upgrade);
          // Here only the level id decides the upgrade button's visibility; the level name is not
          // checked.
          upgradeButton.setVisibility((user.getLevelId() == 3) ? View.GONE : View.VISIBLE);
          FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
          fab.setVisibility(!TextUtils.isEmpty(userSession.getToken()) ? View.VISIBLE : View.GONE);
        }
      }

      @Override public void onParkChanged(NetworkUtils.ResultCode resultCode, int value) {

      }

      @Override public void onAdUpdated(NetworkUtils.ResultCode resultCode, int value) {

      }

      @Override public void onRegisterResult(NetworkUtils.ResultCode resultCode,
          int userId) {

      }

      @Override public void onLevelChangeResult(NetworkUtils.ResultCode resultCode, boolean applied,
          boolean redirectToPay, String payUrl) {

      }

      @Override public void onInstallCounted(NetworkUtils.ResultCode resultCode, boolean counted) {

      }
    });
    // The stored email and password are the task's arguments, so the session must already hold
    // them.
    task.execute(userSession.getEmail(), userSession.getPassword());
  }

  /**
   * Fills the header from the session, puts a loading bar next to each tab title, resets both
   * retry counters and starts both list loads. Callers reload the session first whenever another
   * screen may have changed it.
   */
  private void refreshUserViews() {
    TextView emailView = (TextView) findViewById(R.id.activity_profile_email);
    emailView.setText(userSession.getEmail());

    TextView levelView = (TextView) findViewById(R.id.activity_profile_level);
    levelView.setText(userSession.getLevelName());
    TextView upgradeButton = (TextView) findViewById(R.id.activity_profile_upgrade);
    // Unlike onCreate, this ignores the level name: any level id other than 3 shows the button.
    upgradeButton.setVisibility((userSession.getLevelId() == 3) ? View.GONE : View.VISIBLE);
    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_add);
    fab.setVisibility(!TextUtils.isEmpty(userSession.getToken()) ? View.VISIBLE : View.GONE);

    TabHost host = (TabHost) findViewById(R.id.tabHost);

    TabWidget tabWidget = host.getTabWidget();
    // The entries match the tab order and put back plain titles without counts while the lists
    // reload.
    final String[] titles = {
        "پارکینگ", "آگهی‌ها",
    };
    for (int i = 0; i < tabWidget.getChildCount(); i++) {
      ViewGroup child = (ViewGroup) tabWidget.getChildAt(i);
      TextView titleView = (TextView) child.findViewById(android.R.id.title);
      titleView.setText(titles[i]);
      // Show a small loading indicator next to the title while the list loads
      if (child.getChildCount() == 2) {
        ProgressBar loadingBar =
            new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        Drawable drawable = loadingBar.getIndeterminateDrawable();
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.ads_list_separator_color),
            PorterDuff.Mode.SRC_IN);
        loadingBar.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(),
            titleView.getPaddingRight(), titleView.getPaddingBottom());
        LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The margin keeps the bar from touching the title text next to it.
        layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.contents_padding);
        child.addView(loadingBar, 1, layoutParams);
      }
    }

    // The counters are reset before the loads start, so each refresh gets a full set of retries.
    this.parkingRetryCount = 0;
    this.adsRetryCount = 0;

    loadAds();
    this.loadParkingList();
  }

  private void loadAds() {
    // Any fetch still in the field is cancelled before a new one takes its place, so only one ads
    // task is kept at a time.
    if (this.adsTask != null) this.adsTask.cancel();
    adsTask =
        new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.USER_ADS_LIST,
            NetworkUtils.getNetworkMode(), this);
    adsTask.execute(userSession.getEmail(), userSession.getPassword());
  }

  private void loadParkingList() {
    // The same pattern as loadAds, applied to the parking list.
    if (this.parkingTask != null) this.parkingTask.cancel();
    parkingTask =
        new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.USER_PARKING,
            NetworkUtils.getNetworkMode(), this);
    parkingTask.execute(userSession.getEmail(), userSession.getPassword());
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    ActionBarHelper.setup(this, "پروفایل", false);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Results are routed by code first and then by request code. Combinations that are not listed,
    // such as RESULT_OK from ad details, do nothing.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case requestLogin:
          userSession.load();
          refreshUserViews();
          SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
              getString(R.string.messages_login_ok),
              SnackbarHelper.MessageType.GOOD,
              null);
          break;
        case requestEditUser:
          userSession.load();
          refreshUserViews();
          // The session is reloaded and then also fetched again from the server, and loadUserInfo
          // uses the email and password that were just reloaded.
          loadUserInfo();
          SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
              getString(R.string.messages_edit_user_ok),
              SnackbarHelper.MessageType.GOOD,
              null);
          break;
        case requestNewAd:
          // Resetting to NORMAL means a later cancelled new-ad screen no longer finishes this
          // activity.
          openMode = OpenMode.NORMAL;
          userSession.load();
          refreshUserViews();
          SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
              getString(R.string.messages_new_ad_completed),
              SnackbarHelper.MessageType.GOOD,
              null);
          break;
        case requestUpgrade:
          // An upgrade only refetches the account data; the lists are not reloaded.
          loadUserInfo();
          SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
              getString(R.string.messages_user_upgrade_ok),
              SnackbarHelper.MessageType.GOOD,
              null);
          break;
      }
    } else if (resultCode == Activity.RESULT_FIRST_USER) {
      switch (requestCode) {
        case requestLogin:
          userSession.load();
          refreshUserViews();
          SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
              getString(R.string.messages_register_ok),
              SnackbarHelper.MessageType.GOOD,
              null);
          break;
      }
    } else {
      switch (requestCode) {
        case requestNewAd:
          if (openMode == OpenMode.OPEN_NEW_ADD) {
            // When the profile was opened only to add an ad, cancelling that ad closes the profile
            // too.
            finish();
          }
          openMode = OpenMode.NORMAL;
          break;
        case requestLogin:
          // Leaving login without success closes this screen, because no session is available to
          // show.
          finish();
          break;
        case requestAdDetails:
          // Returning from ad details with such a code reloads the header and both lists.
          this.refreshUserViews();
          break;
      }
    }
  }

  /**
   * These callbacks belong to AdDetailsListener but have no use on this screen.
   */
  @Override
  public void onAdSaved(final NetworkUtils.ResultCode resultCode, final int adId) {

  }

  @Override
  public void onDetailsReceived(NetworkUtils.ResultCode resultCode,
      final AdDetails details) {
  }

  @Override
  public void onParkingLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> items) {
    // The field is cleared first, so a retry through loadParkingList does not cancel a task that
    // has already finished.
    this.parkingTask = null;
    if (resultCode == NetworkUtils.ResultCode.SUCCESS && items != null) {
      // Locale.ENGLISH keeps the count in ASCII digits. For example, 5 items give the title with
      // "(5)" after it.
      updateTabTitle(0, String.format(Locale.ENGLISH, "پارکینگ (%d)", items.size()));
      this.parkingAdapter.beginUpdate();
      this.parkingAdapter.setItems(items);
      this.parkingAdapter.endUpdate();
    } else {
      // Retry up to three times before showing an empty count
      this.parkingRetryCount++;
      // Trace: the first failure makes the counter 1 and retries, the second makes it 2 and
      // retries, and the third makes it 3, which shows a zero count. That is three failed attempts
      // in total since the last refresh.
      if (this.parkingRetryCount >= 3) {
        updateTabTitle(0, String.format(Locale.ENGLISH, "پارکینگ (%d)", 0));
      } else {
        this.loadParkingList();
      }
    }
  }

  @Override
  public void onUserAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> items) {

    // The field is cleared so that the retry through loadAds does not cancel the task that just
    // finished.
    this.adsTask = null;
    if (resultCode == NetworkUtils.ResultCode.SUCCESS && items != null) {
      updateTabTitle(1, String.format(Locale.ENGLISH, "آگهی‌ها (%d)", items.size()));
      this.adsAdapter.beginUpdate();
      this.adsAdapter.setItems(items);
      this.adsAdapter.endUpdate();
    } else {
      // Retry up to three times before showing an empty count
      this.adsRetryCount++;
      if (this.adsRetryCount >= 3) {
        // This shows the same zero count as the parking list after three failed attempts.
        updateTabTitle(1, String.format(Locale.ENGLISH, "آگهی‌ها (0)"));
      } else {
        this.loadAds();
      }
    }
  }

  /**
   * Not used here, because this screen loads only the user's ads and parking lists.
   */
  @Override
  public void onAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {
  }

  @Override
  public void onCountReceived(NetworkUtils.ResultCode resultCode, final int count) {

  }

  @Override
  public void onAdLevelsReceived(NetworkUtils.ResultCode resultCode,
      ArrayList<AdCategory> levels) {

  }

  @Override
  public void onUserLevelsReceived(NetworkUtils.ResultCode resultCode,
      ArrayList<ExtraItem> levels) {

  }

  @Override
  public void onNotificationsReceived(NetworkUtils.ResultCode resultCode,
      ArrayList<NotificationItem> notifications) {

  }

  @Override
  public void onNotificationReceived(NetworkUtils.ResultCode resultCode,
      NotificationItem notification) {

  }

  @Override public void onAdClicked(AdsAdapter adapter, Ad ad) {
    // Details need the server, so clicks made while offline are ignored without any message.
    if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.ONLINE) {
      Intent intent = new Intent(this, AdDetailsActivity.class);
      intent.putExtra("ad", ad);

      // The check compares adapter identity, so the user's own-ads list alone adds the user-mode
      // extras. Parking items open as plain details.
      if (adapter == adsAdapter) {
        intent.putExtra("userMode", true);
        // Updating also needs days left. For example, an editable ad with 0 remaining days gets
        // userUpdateEnabled false and userEditEnabled true.
        intent.putExtra("userUpdateEnabled", ad.isEditable() && ad.getRemainingDays() > 0);
        intent.putExtra("userEditEnabled", ad.isEditable());
      }

      startActivityForResult(intent, requestAdDetails);
    }
  }

  /**
   * Chosen once in onCreate from the intent extra and set back to NORMAL after the new-ad screen
   * returns.
   */
  public enum OpenMode {
    NORMAL, OPEN_NEW_ADD,
  }
}
