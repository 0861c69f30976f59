/*
 * Lets the user pick a level for one ad, shows what that level includes, and asks the server to
 * apply it, opening payment when the server says so. onCreate reads the ad id, type and force flag
 * from the intent, sets up a hidden button and calls loadLevels. That task answers in
 * onAdLevelsReceived, which stores the levels; showLevels then builds the title list and shows the
 * first entry through selectLevel. The button sends the token, ad id and chosen level id.
 * onLevelChangeResult then either finishes or starts PayActivity, whose answer comes back in
 * onActivityResult. The fields levels, selectedIndex and progressDialog carry state between these
 * steps.
 */
package ir.galverex.bazarkhodro.userinterface.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.UserInfoTask;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.DynamicList;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.pay.PayActivity;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Passes itself as the listener to both tasks it starts, so their results come back to this
 * instance's callbacks.
 */
public class UpgradeAdActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener, UserInfoTask.ChangeListener {

    /**
     * Decides the button label, the action bar title and the "new" or "old" value sent when
     * loading levels; it travels in the intent as its ordinal.
     */
    public enum AdType {
        NEW, OLD
    }

    /**
     * A constant variable, which lets it serve as the case label in onActivityResult; it tags the
     * PayActivity request.
     */
    private final int payRequestCode = 1;

    String fontName;
    String adId;
    AdType adType;
    /**
     * When true, onBackPressed does nothing, so the user cannot leave this screen with back.
     */
    boolean forceUpgrade;

    DynamicList levelList;
    FormSection adapter;
    /**
     * Index into levels of the level shown and submitted; only selectLevel sets it.
     */
    int selectedIndex;
    /**
     * Null until a successful, non-empty fetch; showLevels and selectLevel rely on it being
     * filled.
     */
    ArrayList<AdCategory> levels;
    /**
     * Shared by loadLevels and the button; each of the two result callbacks dismisses it and sets
     * it to null.
     */
    LoadingDialog progressDialog;

    UserSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        fontName = getString(R.string.app_font_name);
        session = new UserSession(this);
        session.load();

        adId = getIntent().getStringExtra("adId");
        // The extra holds an ordinal and defaults to NEW's; for example, 1 gives OLD.
        adType = AdType.values()[getIntent().getIntExtra("adType", AdType.NEW.ordinal())];
        forceUpgrade = getIntent().getBooleanExtra("force", false);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        adapter = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        adapter.setColumns(1, 1);

        TextView upgrade = (TextView) findViewById(R.id.activity_upgrade_upgrade);
        // Kept INVISIBLE until showLevels runs, and invisible views take no clicks, so the button
        // cannot fire before levels exist.
        upgrade.setVisibility(View.INVISIBLE);
        upgrade.setText(adType == AdType.NEW ? "ادامه" : getString(R.string.buttons_upgrade));
        ViewUtils.applyFont(this, upgrade, fontName, Typeface.BOLD);
        ViewUtils.setBackground(upgrade, ViewUtils.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked first, so when offline no dialog or request is made and only a snackbar
                // appears.
                if (NetworkUtils.getNetworkMode() != NetworkUtils.NetworkMode.ONLINE) {
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackbarHelper.MessageType.BAD, null);
                } else if (selectedIndex >= 0 && selectedIndex < levels.size()) {
                    // Reached only when selectedIndex lies inside levels; any other index makes
                    // the click do nothing. The non-cancelable dialog stays until onLevelChangeResult
                    // dismisses it.
                    progressDialog = new LoadingDialog(UpgradeAdActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    String levelId = levels.get(selectedIndex).getId();
                    // Because this activity is passed as the listener, the server's answer arrives
                    // in onLevelChangeResult.
                    UserInfoTask task = new UserInfoTask(UpgradeAdActivity.this, UserInfoTask.ActionType.AD_LEVEL_CHANGE, NetworkUtils.NetworkMode.ONLINE, UpgradeAdActivity.this);
                    // Values in order: token, ad id, level id.
                    task.execute(session.getToken(), adId, levelId);
                }
            }
        });

        // The fetch starts at once; the screen offers nothing to do until it returns.
        loadLevels();
    }

    /**
     * Runs only after a non-empty list arrives; it builds the title list, puts it at the top of
     * the root layout and shows the first level's details.
     */
    private void showLevels() {
        // Show upgrade button
        findViewById(R.id.activity_upgrade_upgrade).setVisibility(View.VISIBLE);

        // Show level titles
        levelList = new DynamicList(this);
        levelList.setSelectionMode(0);
        levelList.setDirection(DynamicList.ListDirection.RIGHT_TO_LEFT);
        levelList.setFont(fontName);
        levelList.setTextSize((int) getResources().getDimension(R.dimen.row_dynamic_list_fields_value_font_size));
        levelList.setTextColor(ContextCompat.getColor(this, R.color.row_dynamic_list_fields_value_color));
        levelList.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // The second argument is true only for index 0, which matches the selectLevel(0) call at
        // the end, so the list and the details start on the same level.
        for (int i = 0; i < levels.size(); i++)
            levelList.addItem(levels.get(i).getTitle(), i == 0);

        // A tap passes its position to selectLevel; the multi-selection callback is left empty.
        levelList.setListener(new DynamicList.ListListener() {
            @Override
            public void onItemSelected(DynamicList list, int selection) {
                selectLevel(selection);
            }

            @Override
            public void onItemsSelected(DynamicList list, ArrayList<Integer> options) {}
        });

        ((LinearLayout) findViewById(R.id.activity_upgrade_root)).addView(levelList.getView(), 0);

        // Select first level and show it details
        selectLevel(0);
    }

    /**
     * Rebuilds the detail rows for one level. It clears the adapter, adds price, days, image count
     * and daily refresh rows, adds one row per feature, then renders into the levels container. A
     * level with 2 features gives 6 rows.
     */
    private void selectLevel(int index) {
        // Clear last adapter data
        adapter.clear();

        // Insert data to adapter
        selectedIndex = index;
        AdCategory category = levels.get(index);
        adapter.addField(new FormField("قیمت", category.getPrice(), FormField.FieldType.TEXT, false));
        // Locale.ENGLISH guarantees ASCII digits before toPersian, e.g. 30 days formats as
        // "30 روز".
        adapter.addField(new FormField("مدت", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d روز", category.getDays())), FormField.FieldType.TEXT, false));
        adapter.addField(new FormField("تعداد عکس", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d عدد", category.getImageCount())), FormField.FieldType.TEXT, false));
        adapter.addField(new FormField("بروزرسانی روزانه", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d", category.getDailyRefreshCount())), FormField.FieldType.TEXT, false));

        // Feature rows put the text in the name column with an empty value, on a green background.
        for (int i = 0; i < category.getFeatureCount(); i++) {
            adapter.addField(new FormField(ViewUtils.toPersian(category.getFeature(i)), "", FormField.FieldType.TEXT, false)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.row_dynamic_list_green_background_color))
                    .setStyle(FormField.FormFieldStyle.FIELD_NAME));
        }

        // Create fields
        LinearLayout linear = (LinearLayout) findViewById(R.id.activity_upgrade_levels);
        adapter.render(linear, false, false);
    }

    /**
     * Shows a blocking dialog and asks for this ad's levels; the result lands in
     * onAdLevelsReceived.
     */
    private void loadLevels() {
        // Show progress dialog
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        AdDetailsFetchTask adTask = new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.AD_LEVELS, NetworkUtils.NetworkMode.ONLINE, this);
        // Values in order: ad id, then "new" or "old" taken from adType.
        adTask.execute(adId, adType == AdType.NEW ? "new" : "old");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title depends on adType; forceUpgrade is passed to the helper as well.
        ActionBarHelper.setup(this, adType == AdType.NEW ? "انتخاب تیپ آگهی" : "ارتقا آگهی", forceUpgrade);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (!forceUpgrade) {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode result, ArrayList<AdCategory> data) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;

        // An empty list counts as failure, so showLevels never runs without levels; on failure
        // levels is not assigned and the button stays hidden.
        if (result != NetworkUtils.ResultCode.SUCCESS || data == null || data.size() == 0)
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_levels_failed), SnackbarHelper.MessageType.BAD, null);
        else {
            levels = data;
            showLevels();
        }
    }

    /**
     * Only redirectToPay leads to payment, with payUrl passed to PayActivity.
     */
    @Override
    public void onLevelChangeResult(NetworkUtils.ResultCode result, boolean applied, boolean redirectToPay, String payUrl) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;

        // On failure the screen stays open, so the user can press the button again.
        if (result != NetworkUtils.ResultCode.SUCCESS)
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_upgrade_failed), SnackbarHelper.MessageType.BAD, null);
        else if (redirectToPay) {
            Intent payIntent = new Intent(this, PayActivity.class);
            payIntent.putExtra("payUrl", payUrl);
            startActivityForResult(payIntent, payRequestCode);
        } else {
            // Finishing without payment returns RESULT_FIRST_USER, which differs from the
            // RESULT_OK set after a paid change.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the PayActivity request is handled. A non-OK result, such as backing out of
        // payment, keeps this screen open with an error snackbar.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case payRequestCode:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        } else {
            switch (requestCode) {
                case payRequestCode:
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_ad_pay_failed), SnackbarHelper.MessageType.BAD, null);
                    break;
            }
        }
    }

    /**
     * The remaining callbacks are left empty; only onAdLevelsReceived and onLevelChangeResult act on
     * this screen.
     */
    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {}

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {}

    @Override
    public void onCountReceived(NetworkUtils.ResultCode result, int count) {}

    /**
     * The int parameter shadows the String field adId; the body is empty, so the field is
     * untouched.
     */
    @Override
    public void onAdSaved(NetworkUtils.ResultCode result, int adId) {}

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode result, AdDetails details) {}

    /**
     * The levels parameter is an ExtraItem list that shadows the field; the empty body leaves the
     * field as it is.
     */
    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode result, ArrayList<ExtraItem> levels) {}

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {}

    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode result, ArrayList<NotificationItem> notifications) {}

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode result, NotificationItem notification) {}

    @Override
    public void onInstallCounted(NetworkUtils.ResultCode result, boolean counted) {}

    @Override
    public void onParkChecked(NetworkUtils.ResultCode result, boolean parked) {}

    @Override
    public void onAdDeleted(NetworkUtils.ResultCode result, boolean deleted) {}

    @Override
    public void onParkChanged(NetworkUtils.ResultCode result, int value) {}

    @Override
    public void onAdReported(NetworkUtils.ResultCode result, boolean reported) {}

    @Override
    public void onLoginResult(NetworkUtils.ResultCode result, boolean valid) {}

    @Override
    public void onForgotPassResult(NetworkUtils.ResultCode result, boolean emailFound) {}

    @Override
    public void onAdUpdated(NetworkUtils.ResultCode result, int value) {}

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode result, boolean changed) {}

    @Override
    public void onRegisterResult(NetworkUtils.ResultCode result, int userId) {}

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode result, boolean saved) {}

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode result, UserSession user) {}
}
