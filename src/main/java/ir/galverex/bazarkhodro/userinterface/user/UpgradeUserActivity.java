/*
 * Lets the signed-in user choose an account level, lists what each level offers, and submits the
 * choice, opening payment when the server asks for it. onCreate loads the session, sets up a
 * hidden button and calls loadLevels, which sends the session token. onUserLevelsReceived stores
 * the levels, and showLevels builds the title list and shows the first level through selectLevel.
 * The button sends the token and the chosen level id. onLevelChangeResult either finishes or
 * starts PayActivity with a user-mode flag, and onActivityResult finishes after a successful
 * payment. The fields levels, selectedIndex and progressDialog hold state across these steps.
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
 * Passes itself as the listener to both tasks, so fetch and change results come back to this
 * instance.
 */
public class UpgradeUserActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener, UserInfoTask.ChangeListener {

    /**
     * A constant variable, so it can be the case label in onActivityResult; it tags the
     * PayActivity request.
     */
    private final int payRequestCode = 1;

    String fontName;

    DynamicList levelList;
    FormSection adapter;
    /**
     * Index into levels of the level shown and submitted; only selectLevel sets it.
     */
    int selectedIndex;
    /**
     * Null until a successful, non-empty fetch; showLevels, selectLevel and the button rely on it
     * being filled.
     */
    ArrayList<ExtraItem> levels;
    /**
     * Shared by loadLevels and the button; each result callback dismisses it and sets it to null.
     */
    LoadingDialog progressDialog;

    UserSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        fontName = getString(R.string.app_font_name);
        session = new UserSession(this);
        // The session is loaded before loadLevels runs, so its token is ready for the fetch.
        session.load();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        adapter = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        adapter.setColumns(1, 1);

        TextView upgrade = (TextView) findViewById(R.id.activity_upgrade_upgrade);
        // Kept INVISIBLE until showLevels runs; invisible views take no clicks, so levels is
        // filled before a click can happen.
        upgrade.setVisibility(View.INVISIBLE);
        upgrade.setText(getString(R.string.buttons_upgrade));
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
                } else {
                    progressDialog = new LoadingDialog(UpgradeUserActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    String levelId = levels.get(selectedIndex).getId();
                    // The answer arrives in onLevelChangeResult because this activity is the
                    // listener.
                    UserInfoTask task = new UserInfoTask(UpgradeUserActivity.this, UserInfoTask.ActionType.USER_LEVEL_CHANGE, NetworkUtils.NetworkMode.ONLINE, UpgradeUserActivity.this);
                    // Values in order: token, level id.
                    task.execute(session.getToken(), levelId);
                }
            }
        });

        // The fetch starts at once; nothing on the screen can be used until it returns.
        loadLevels();
    }

    /**
     * Runs only after a non-empty list arrives; it builds the title list, inserts it as the root
     * layout's first child and shows the first level.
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

        // Only index 0 gets true as the second argument, which matches selectLevel(0) below, so
        // the list and the details start on the same level.
        for (int i = 0; i < levels.size(); i++)
            levelList.addItem(levels.get(i).getTitle(), i == 0);

        // A tap passes its position to selectLevel; the multi-selection callback does nothing.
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
     * Rebuilds the detail rows for one level. It clears the adapter, adds price, ad limit, ad
     * type, ad days and alert request count, adds one row per feature, then renders into the
     * levels container. A level with 3 features gives 8 rows.
     */
    private void selectLevel(int index) {
        // Clear last adapter data
        adapter.clear();

        // Insert data to adapter
        selectedIndex = index;
        ExtraItem item = levels.get(index);
        adapter.addField(new FormField("قیمت", item.getPrice(), FormField.FieldType.TEXT, false));
        // Locale.ENGLISH guarantees ASCII digits before toPersian, e.g. a limit of 5 formats
        // as "5 عدد".
        adapter.addField(new FormField("تعداد سقف آگهی", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d عدد", item.getAdLimit())), FormField.FieldType.TEXT, false));
        // "%s" only turns the ad type into text, which then goes through toPersian like the
        // numeric rows.
        adapter.addField(new FormField("تیپ آگهی", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%s", item.getAdType())), FormField.FieldType.TEXT, false));
        adapter.addField(new FormField("مدت آگهی", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d روز", item.getAdDays())), FormField.FieldType.TEXT, false));
        adapter.addField(new FormField("تعداد درخواست گوش به زنگ", ViewUtils.toPersian(String.format(Locale.ENGLISH, "%d", item.getAlertRequestCount())), FormField.FieldType.TEXT, false));

        // Feature rows put the text in the name column with an empty value, on a green background.
        for (int i = 0; i < item.getFeatureCount(); i++) {
            adapter.addField(new FormField(ViewUtils.toPersian(item.getFeature(i)), "", FormField.FieldType.TEXT, false)
                    .setBackgroundColor(ContextCompat.getColor(this, R.color.row_dynamic_list_green_background_color))
                    .setStyle(FormField.FormFieldStyle.FIELD_NAME));
        }

        // Create fields
        LinearLayout linear = (LinearLayout) findViewById(R.id.activity_upgrade_levels);
        adapter.render(linear, false, false);
    }

    /**
     * Shows a blocking dialog and asks for the user's levels; the result lands in
     * onUserLevelsReceived.
     */
    private void loadLevels() {
        // Show progress dialog
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        AdDetailsFetchTask adTask = new AdDetailsFetchTask(this, AdDetailsFetchTask.AdListType.USER_LEVELS, NetworkUtils.NetworkMode.ONLINE, this);
        // Only the session token is sent; no ad id is involved here.
        adTask.execute(session.getToken());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setup(this, "ارتقا سطح کاربری", false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // No force flag exists on this screen, so back is always allowed.
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode result, ArrayList<ExtraItem> data) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;

        // An empty list counts as failure, so showLevels never runs without levels; on failure
        // levels is not assigned and the button stays hidden.
        if (result != NetworkUtils.ResultCode.SUCCESS || data == null || data.size() == 0)
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_user_levels_failed), SnackbarHelper.MessageType.BAD, null);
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
            // userMode is set to true here; the ad screen's payment intent does not carry this
            // extra.
            payIntent.putExtra("userMode", true);
            startActivityForResult(payIntent, payRequestCode);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the PayActivity request is handled. RESULT_OK finishes with RESULT_OK, and any
        // other result keeps the screen open with a payment-failed snackbar.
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
     * The remaining callbacks are left empty; only onUserLevelsReceived and onLevelChangeResult act on
     * this screen.
     */
    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {}

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode result, ArrayList<Ad> ads) {}

    /**
     * The levels parameter is an AdCategory list that shadows the ExtraItem field; the empty body
     * leaves the field untouched.
     */
    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode result, ArrayList<AdCategory> levels) {}

    @Override
    public void onCountReceived(NetworkUtils.ResultCode result, int count) {}

    @Override
    public void onAdSaved(NetworkUtils.ResultCode result, int adId) {}

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode result, AdDetails details) {}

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
