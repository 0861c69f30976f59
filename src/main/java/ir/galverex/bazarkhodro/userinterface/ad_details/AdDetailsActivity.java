/*
 * Shows one car ad passed in the launching Intent, first from the summary Ad and then from the
 * full AdDetails that AdDetailsFetchTask returns, which replaces ad and fills in the contact,
 * date, visits, property list and image slideshow. The userMode extra picks the toolbar: the
 * owner's has delete, upgrade, update and edit, and the visitor's has call, share, park and
 * report. It also decides whether delete or report reasons are loaded through CitiesTask for the
 * reason pickers. Server actions run through UserInfoTask and return through its listener methods,
 * and each action the user starts shows a non-cancellable LoadingDialog that the matching callback
 * dismisses. The parkPending flag links park check, park change and the return from login, so that
 * park taps are ignored while a park request is outstanding.
 */
package ir.galverex.bazarkhodro.userinterface.ad_details;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.Ad;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.AdDetails;
import ir.galverex.bazarkhodro.model.City;
import ir.galverex.bazarkhodro.model.ExtraItem;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.tasks.AdDetailsFetchTask;
import ir.galverex.bazarkhodro.tasks.CitiesTask;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tasks.UserInfoTask;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.ImageLoader;
import ir.galverex.bazarkhodro.tools.IntentHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.ad_new.NewAdActivity;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.CityPickerDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.ConfirmDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.user.LoginActivity;
import ir.galverex.bazarkhodro.userinterface.user.UpgradeAdActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the listener interfaces so that this activity is the callback target for every task
 * it starts. Callbacks this screen does not need are left as empty methods.
 */
public class AdDetailsActivity extends AppCompatActivity implements View.OnClickListener, AdDetailsFetchTask.AdDetailsListener,
        CitiesTask.CitiesListener, UserInfoTask.ChangeListener {

    /**
     * Loaded in onCreate and reloaded after a login returns. Supplies the email and password sent
     * with the park, delete and update requests.
     */
    UserSession session;
    /**
     * Starts as the summary Ad from the "ad" extra and is replaced by the AdDetails from
     * onDetailsReceived. The edit button checks which of the two it currently holds.
     */
    Ad ad;
    /**
     * Read from Intent extras in onCreate, each defaulting to false when the caller omits it.
     */
    boolean userMode, userUpdateEnabled, userEditEnabled;
    /**
     * Filled by onCitiesLoaded only when the load succeeds. Only the list that matches userMode is
     * requested, so the other one is never assigned.
     */
    ArrayList<City> deleteReasons, reportReasons;
    /**
     * Holds the loading dialog of the latest action. Each result callback that handles an action
     * dismisses it and sets it to null.
     */
    LoadingDialog progressDialog;
    /**
     * Set while a details fetch is running. onDetailsReceived clears it, and onBackPressed cancels
     * the fetch if it is still set.
     */
    AdDetailsFetchTask adDetailsTask;

    /**
     * Request codes matched in onActivityResult. They are final constants so they can serve as
     * switch case labels there.
     */
    private final int loginRequestCode = 1;
    private final int editRequestCode = 2;
    private final int upgradeRequestCode = 4;
    /**
     * True from the moment a park check or park change is sent until its result is applied.
     */
    boolean parkPending = false;
    /**
     * Last park state applied by onParkChecked or onParkChanged.
     */
    boolean parked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_details);

        session = new UserSession(this);
        session.load();

        // The Intent must carry a serializable Ad under "ad". Without one the activity finishes
        // before any view or task reads ad.
        ad = (Ad) getIntent().getSerializableExtra("ad");
        if (ad == null) {
            finish();
            return;
        }

        userMode = getIntent().getBooleanExtra("userMode", false);
        userUpdateEnabled = getIntent().getBooleanExtra("userUpdateEnabled", false);
        userEditEnabled = getIntent().getBooleanExtra("userEditEnabled", false);

        initViews();

        if (userMode) {
            // The key set here comes back as the tag in onCitiesLoaded, where it selects which
            // reason list is filled. The empty string passed to load is the only query given.
            CitiesTask citiesTask = new CitiesTask(this, CitiesTask.CitiesRequest.DELETE_REASONS, NetworkUtils.NetworkMode.OFFLINE, this);
            citiesTask.setKey("delete");
            citiesTask.load("");
        } else {
            CitiesTask citiesTask = new CitiesTask(this, CitiesTask.CitiesRequest.REPORT_REASONS, NetworkUtils.NetworkMode.OFFLINE, this);
            citiesTask.setKey("report");
            citiesTask.load("");
        }
        // Both requests start together: the details fetch and, for a logged-in user, the park
        // check. Their callbacks may arrive in either order.
        fetchAdDetails();
        checkParkStatus();
    }

    /**
     * Binds the fields the summary Ad already has, styles every button in the three toolbars,
     * wires their listeners and shows only the toolbar that matches userMode. It must run after ad
     * is set, because it reads ad directly.
     */
    private void initViews() {
        String iranSans = getString(R.string.app_font_name);
        int fontStyle = Typeface.NORMAL;

        TextView price = (TextView) findViewById(R.id.activity_ad_details_price);
        ViewUtils.applyFont(this, price, iranSans, fontStyle);
        price.setText(ad.getPrice());

        TextView city = (TextView) findViewById(R.id.activity_ad_details_city);
        ViewUtils.applyFont(this, city, iranSans, fontStyle);
        // For a city "X" with sub-city "Y" this shows "X (Y)". A null or empty sub-city shows just
        // "X".
        city.setText(ad.getCity() + (TextUtils.isEmpty(ad.getSubCity()) ? "" : " (" + ad.getSubCity() + ")"));

        TextView description = (TextView) findViewById(R.id.activity_ad_details_desc);
        ViewUtils.applyFont(this, description, iranSans, fontStyle);
        description.setText(ad.getDescription());

        ViewGroup toolbar = (ViewGroup) findViewById(R.id.activity_ad_details_toolbar);
        // Every child is cast to TextView, so these toolbar layouts must hold only TextViews. Each
        // child gets this activity as its click listener. Buttons given their own listener further
        // down replace it, which leaves onClick handling only call and report.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            TextView text = (TextView) toolbar.getChildAt(i);
            ViewUtils.applyFont(this, text, iranSans, Typeface.BOLD);
            // A separate selector drawable is built for each button, from a transparent colour and
            // the selected colour.
            Drawable background = ViewUtils.createSelector(Color.TRANSPARENT, ContextCompat.getColor(this, R.color.ads_detail_buttons_background_color_selected));
            ViewUtils.setBackground(text, background);
            text.setOnClickListener(this);
        }

        ViewGroup userToolbar = (ViewGroup) findViewById(R.id.activity_ad_details_toolbar_user);
        for (int i = 0; i < userToolbar.getChildCount(); i++) {
            TextView text = (TextView) userToolbar.getChildAt(i);
            ViewUtils.applyFont(this, text, iranSans, Typeface.BOLD);
            Drawable background = ViewUtils.createSelector(Color.TRANSPARENT, ContextCompat.getColor(this, R.color.ads_detail_buttons_background_color_selected));
            ViewUtils.setBackground(text, background);
            text.setOnClickListener(this);
        }

        ViewGroup extraToolbar = (ViewGroup) findViewById(R.id.activity_ad_details_extra_toolbar);
        for (int i = 0; i < extraToolbar.getChildCount(); i++) {
            TextView text = (TextView) extraToolbar.getChildAt(i);
            ViewUtils.applyFont(this, text, iranSans, Typeface.BOLD);
            // The extra toolbar uses red colours for both selector states, unlike the transparent
            // base of the other two toolbars.
            Drawable background = ViewUtils.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_red), ContextCompat.getColor(this, R.color.buttons_background_color_selected_red));
            ViewUtils.setBackground(text, background);
            text.setOnClickListener(this);
        }

        // INVISIBLE, rather than GONE, keeps the hidden toolbar's space in the layout.
        if (userMode) {
            toolbar.setVisibility(View.INVISIBLE);
            userToolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            userToolbar.setVisibility(View.INVISIBLE);
        }

        ((TextView) findViewById(R.id.activity_ad_details_toolbar_park)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a park check or change is pending, taps are ignored. A logged-out tap
                // opens login with loginRequestCode, and onActivityResult continues with startPark.
                if (!parkPending) {
                    if (session.isLoggedIn()) {
                        startPark();
                    } else {
                        Intent intent = new Intent(AdDetailsActivity.this, LoginActivity.class);
                        startActivityForResult(intent, loginRequestCode);
                    }
                }
            }
        });

        ((TextView) findViewById(R.id.activity_ad_details_toolbar_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs a link, and without one the tap does nothing. Each %n becomes the
                // platform line separator. The eight %s slots take brand, model, year, usage type,
                // body colour, body status, price and link, in that order.
                if (ad != null && !TextUtils.isEmpty(ad.getLink())) {
                    String message = String.format(Locale.ENGLISH,
                            "سلام%n" +
                                    "این آگهی را در نرم افزار بازار خودرو دیدم:%n" +
                                    "%s %s %s%n" +
                                    "%s%n" +
                                    "%s، %s%n" +
                                    "%s%n" +
                                    "جزئیات و تصاویر آگهی:%n" +
                                    "%s",
                            ad.getBrand(), ad.getModel(), ad.getYear(),
                            ad.getUsageType(), ad.getBodyColor(), ad.getBodyStatus(),
                            ad.getPrice(),
                            ad.getLink()
                    );
                    IntentHelper.share(AdDetailsActivity.this, message);
                }
            }
        });

        ((TextView) findViewById(R.id.activity_ad_details_toolbar_remove)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting goes through three steps: a confirm dialog, a picker over
                // deleteReasons, then the DELETE_USER_AD task. onAdDeleted closes this screen when
                // the delete succeeds.
                ConfirmDialog dialog = new ConfirmDialog(AdDetailsActivity.this, getString(R.string.dialog_title_delete_ad),
                        getString(R.string.dialog_body_are_you_sure), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        CityPickerDialog picker = new CityPickerDialog(AdDetailsActivity.this,
                                getString(R.string.dialog_title_delete_ad_reasons),
                                new CityPickerDialog.ChoiceListener() {
                                    @Override
                                    public void onChoice(int index) {
                                        // index is a position in deleteReasons, the same list
                                        // passed to the picker below, so both must refer to the
                                        // same list.
                                        String reason = deleteReasons.get(index).getId();
                                        progressDialog = new LoadingDialog(AdDetailsActivity.this);
                                        progressDialog.setCancelable(false);
                                        progressDialog.show();
                                        UserInfoTask userInfoTask = new UserInfoTask(AdDetailsActivity.this, UserInfoTask.ActionType.DELETE_USER_AD,
                                                NetworkUtils.NetworkMode.ONLINE, AdDetailsActivity.this);
                                        // Arguments are sent in the order email, password, reason
                                        // id, ad id.
                                        userInfoTask.execute(session.getEmail(), session.getPassword(), reason, ad.getId());
                                    }
                                });
                        picker.setItems(deleteReasons);
                        picker.show();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        });

        TextView upgrade = (TextView) findViewById(R.id.activity_ad_details_toolbar_upgrade);
        // An ad whose status is 3 gets no upgrade button, and every other status shows it.
        upgrade.setVisibility(ad.getStatus() == 3 ? View.GONE : View.VISIBLE);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdDetailsActivity.this, UpgradeAdActivity.class);
                intent.putExtra("adId", ad.getId());
                // The enum travels as its ordinal int, so the receiver has to map it back using
                // the same enum order.
                intent.putExtra("adType", UpgradeAdActivity.AdType.OLD.ordinal());
                startActivityForResult(intent, upgradeRequestCode);
            }
        });

        TextView update = (TextView) findViewById(R.id.activity_ad_details_toolbar_update);
        update.setVisibility(userUpdateEnabled ? View.VISIBLE : View.GONE);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-out tap on update does nothing. Unlike park, it does not open login.
                if (session.isLoggedIn()) {
                    ConfirmDialog dialog = new ConfirmDialog(AdDetailsActivity.this, getString(R.string.dialog_title_update_ad),
                            getString(R.string.dialog_body_are_you_sure), new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            progressDialog = new LoadingDialog(AdDetailsActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            UserInfoTask userInfoTask = new UserInfoTask(
                                    AdDetailsActivity.this, UserInfoTask.ActionType.UPDATE_USER_AD,
                                    NetworkUtils.NetworkMode.ONLINE, AdDetailsActivity.this);
                            // Only the ad id follows the credentials. onAdUpdated interprets the
                            // numeric result.
                            userInfoTask.execute(session.getEmail(), session.getPassword(), ad.getId());
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show();
                }
            }
        });

        TextView edit = (TextView) findViewById(R.id.activity_ad_details_toolbar_edit);
        // Hidden unless the caller passed userEditEnabled.
        edit.setVisibility(userEditEnabled ? View.VISIBLE : View.GONE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs the full AdDetails, which onDetailsReceived stores in ad. A tap
                // made while ad is still a plain Ad does nothing.
                if (ad instanceof AdDetails) {
                    Intent intent = new Intent(AdDetailsActivity.this, NewAdActivity.class);
                    intent.putExtra("adEdit", ad);
                    startActivityForResult(intent, editRequestCode);
                }
            }
        });

        /*Once the layout is measured, slide the visible toolbar in from below*/
        final ViewGroup rootLayout = (ViewGroup) findViewById(R.id.coordinateLayout);
        // The listener removes itself on its first call, so the slide plays once. API 16 renamed
        // the removal method, which is why both names are handled by a version check.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int[] location = new int[2];
                // Picks the same toolbar that was made visible above.
                ViewGroup toolbarToShow = userMode ? userToolbar : toolbar;
                toolbarToShow.getLocationOnScreen(location);
                // The animation starts the toolbar shifted down by its own height and moves it to
                // its place over 800 ms. setFillAfter keeps it at the end position.
                TranslateAnimation toolbarSlide = new TranslateAnimation(0, 0, toolbarToShow.getHeight(), 0);
                toolbarSlide.setFillAfter(true);
                toolbarSlide.setDuration(800);
                toolbarToShow.setAnimation(toolbarSlide);
            }
        });
    }

    /**
     * Marks a park change as in flight so further taps on the park button are ignored until
     * onParkChanged clears the flag. The loading dialog cannot be cancelled, so the user waits for
     * that result.
     */
    private void startPark() {
        progressDialog = new LoadingDialog(AdDetailsActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        parkPending = true;
        UserInfoTask userInfoTask = new UserInfoTask(AdDetailsActivity.this, UserInfoTask.ActionType.PARK_CHANGE,
                NetworkUtils.NetworkMode.ONLINE, AdDetailsActivity.this);
        // Same argument order as the park check: email, password, ad id.
        userInfoTask.execute(session.getEmail(), session.getPassword(), ad.getId());
    }

    /**
     * Called from onCreate and again after an edit succeeds. Each call replaces adDetailsTask, and
     * the result arrives in onDetailsReceived.
     */
    private void fetchAdDetails() {
        adDetailsTask = new AdDetailsFetchTask(AdDetailsActivity.this,
                AdDetailsFetchTask.AdListType.AD_DETAILS, NetworkUtils.NetworkMode.ONLINE,
                AdDetailsActivity.this);
        adDetailsTask.execute(ad.getId());
    }

    /**
     * Only a logged-in user has a park state to check. Otherwise parkPending stays false, and the
     * button keeps its layout text until a park change result arrives. onParkChecked calls this
     * again when the check fails.
     */
    private void checkParkStatus() {
        if (session.isLoggedIn()) {
            parkPending = true;
            UserInfoTask userInfoTask = new UserInfoTask(AdDetailsActivity.this, UserInfoTask.ActionType.PARK_CHECK,
                    NetworkUtils.NetworkMode.ONLINE, AdDetailsActivity.this);
            userInfoTask.execute(session.getEmail(), session.getPassword(), ad.getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds "brand model (year)", with the year passed through ViewUtils.toPersian. U+200F is
        // the right-to-left mark, which keeps the parenthesised year in order inside right-to-left
        // text. The null check covers a menu built after onCreate finished early.
        String adTitle = (ad == null) ? "" : String.format(Locale.ENGLISH, "%s %s \u200f (%s)",
                ad.getBrand(), ad.getModel(), ViewUtils.toPersian(ad.getYear()));
        ActionBarHelper.setup(this, adTitle, false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only onDetailsReceived is needed from the fetch task, so this callback and the other unused
     * listener methods are left empty.
     */
    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {

    }

    @Override
    public void onCountReceived(NetworkUtils.ResultCode resultCode, int count) {

    }

    /**
     * On success the full details replace ad, the remaining fields are bound and the slideshow is
     * built. Each image becomes a City whose id is its index as a string, so three images give ids
     * "0", "1" and "2". On any other result code nothing changes, and the edit button stays inert.
     */
    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode resultCode, AdDetails item) {
        // Cleared first so that onBackPressed no longer tries to cancel a task that has finished.
        adDetailsTask = null;
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            ad = item;
            bindAdDetails();
            SlideAdapter slideAdapter = new SlideAdapter(this, ImageLoader.ImageSource.ADS);
            for (int i = 0; i < item.getImageCount(); i++) {
                City city = new City(String.valueOf(i));
                city.setImage(item.getImageUrl(i));
                slideAdapter.add(city);
            }
            new SlideShowView((ViewGroup) findViewById(R.id.activity_ad_details_slide_show), slideAdapter, 0);
        }
    }

    @Override
    public void onAdSaved(NetworkUtils.ResultCode resultCode, int adId) {

    }

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {

    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode resultCode, ArrayList<AdCategory> levels) {

    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode resultCode, ArrayList<ExtraItem> levels) {

    }

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {

    }

    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode resultCode, ArrayList<NotificationItem> notifications) {

    }

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode resultCode, NotificationItem notification) {

    }

    /**
     * Reads fields the full details carry, so it runs after onDetailsReceived has replaced ad.
     * Five property rows are always added, and the inner-colour row only when that value is
     * non-empty. At the end, the red extra toolbar is shown to visitors only, after the details
     * arrive.
     */
    private void bindAdDetails() {
        String iranSans = getString(R.string.app_font_name);
        int fontStyle = Typeface.NORMAL;

        TextView contact = (TextView) findViewById(R.id.activity_ad_details_contact);
        ViewUtils.applyFont(this, contact, iranSans, fontStyle);
        contact.setText(ad.getContact());

        TextView date = (TextView) findViewById(R.id.activity_ad_details_time);
        ViewUtils.applyFont(this, date, iranSans, fontStyle);
        date.setText(ad.getDate());

        TextView visits = (TextView) findViewById(R.id.activity_ad_details_visit_count);
        ViewUtils.applyFont(this, visits, iranSans, Typeface.BOLD);
        // The visit count label is made visible here, once real data is bound.
        visits.setText(ad.getVisitCount());
        visits.setVisibility(View.VISIBLE);

        // The fields added below are shown read-only; the false flag passed to each FormField
        // controls this. render places them into the properties layout.
        FormSection section = new FormSection(this, getLayoutInflater(), null);
        section.setColumns(1, 1);
        section.setNameColor(ContextCompat.getColor(this, R.color.ads_detail_properties_field_name_color));
        section.setValueColor(ContextCompat.getColor(this, R.color.ads_detail_properties_field_value_color));

        section.addField(new FormField("کارکرد", ad.getMileage(), FormField.FieldType.TEXT, false));
        section.addField(new FormField("گیربکس", ad.getGearbox(), FormField.FieldType.TEXT, false));
        section.addField(new FormField("سوخت", ad.getFuel(), FormField.FieldType.TEXT, false));
        section.addField(new FormField("بدنه", ad.getBodyStatus(), FormField.FieldType.TEXT, false));
        section.addField(new FormField("رنگ بدنه", ad.getBodyColor(), FormField.FieldType.TEXT, false));
        if (!TextUtils.isEmpty(ad.getInnerColor()))
        section.addField(new FormField("رنگ داخل", ad.getInnerColor(), FormField.FieldType.TEXT, false));
        section.render(((LinearLayout) findViewById(R.id.activity_ad_details_properties)), false, false);

        ((ViewGroup) findViewById(R.id.activity_ad_details_extra_toolbar)).setVisibility(userMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Reached only by buttons that still use this activity as their listener. Call needs a
     * non-empty phone, which goes through ViewUtils.toDialNumber before dialing. Ids not listed
     * fall through with no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_ad_details_toolbar_call:
                if (ad != null && !TextUtils.isEmpty(ad.getPhone())) {
                    IntentHelper.dial(this, ViewUtils.toDialNumber(ad.getPhone()));
                }
                break;
            case R.id.activity_ad_details_extra_toolbar_report_ad:
                reportAd();
                break;
        }
    }

    /**
     * Follows the same confirm-then-reason flow as delete, but over reportReasons. It sends only
     * the reason id and the ad id, with no credentials, and onAdReported shows the outcome.
     */
    private void reportAd() {
        ConfirmDialog dialog = new ConfirmDialog(AdDetailsActivity.this, getString(R.string.dialog_title_report_ad),
                getString(R.string.dialog_body_are_you_sure), new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                CityPickerDialog picker = new CityPickerDialog(AdDetailsActivity.this,
                        getString(R.string.dialog_title_report_ad_reasons),
                        new CityPickerDialog.ChoiceListener() {
                            @Override
                            public void onChoice(int index) {
                                // index is a position in reportReasons, the list handed to the picker
                                // below.
                                String reason = reportReasons.get(index).getId();
                                progressDialog = new LoadingDialog(AdDetailsActivity.this);
                                progressDialog.setCancelable(false);
                                progressDialog.show();
                                UserInfoTask userInfoTask = new UserInfoTask(AdDetailsActivity.this,
                                        UserInfoTask.ActionType.USER_AD_REPORT, NetworkUtils.NetworkMode.ONLINE,
                                        AdDetailsActivity.this);
                                userInfoTask.execute(reason, ad.getId());
                            }
                        });
                picker.setItems(reportReasons);
                picker.show();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    @Override
    public void onLoginResult(NetworkUtils.ResultCode resultCode, boolean valid) {

    }

    @Override
    public void onRegisterResult(NetworkUtils.ResultCode resultCode, int userId) {

    }

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode, UserSession user) {

    }

    @Override
    public void onForgotPassResult(NetworkUtils.ResultCode resultCode, boolean emailFound) {

    }

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode, boolean changed) {

    }

    /**
     * On FAIL the check is sent again and parkPending stays true, so park taps remain ignored
     * until a non-FAIL result arrives. Any other code applies result as the park state: true shows
     * the unpark icon and text, and false shows the park ones.
     */
    @Override
    public void onParkChecked(NetworkUtils.ResultCode resultCode, boolean result) {
        if (resultCode == NetworkUtils.ResultCode.FAIL) {
            checkParkStatus();
        } else {
            parked = result;
            TextView parkButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_park);
            if (result) {
                parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking2, 0, 0);
                parkButton.setText(getString(R.string.buttons_unpark));
            } else {
                parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking1, 0, 0);
                parkButton.setText(getString(R.string.buttons_park));
            }
            parkPending = false;
        }
    }

    @Override
    public void onParkChanged(NetworkUtils.ResultCode resultCode, int result) {
        // The dialog is dismissed before the result is read, on every path.
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;

        // A FAIL code or a zero result counts as failure. The button keeps its previous look, and
        // only the pending flag is cleared so the user can tap again.
        if (resultCode == NetworkUtils.ResultCode.FAIL || result == 0) {
            parkPending = false;
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, null);
        } else {
            // Result 0 was handled above as failure. Here 1 means the ad is now parked, and any
            // other non-zero value means it is not.
            parked = result == 1;
            TextView parkButton = (TextView) findViewById(R.id.activity_ad_details_toolbar_park);
            if (parked) {
                parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking2, 0, 0);
                parkButton.setText(getString(R.string.buttons_unpark));
            } else {
                parkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_parking1, 0, 0);
                parkButton.setText(getString(R.string.buttons_park));
            }
            parkPending = false;
        }
    }

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean saved) {

    }

    /**
     * Success needs both a SUCCESS code and a true result. The activity then finishes without
     * setting a result for its caller.
     */
    @Override
    public void onAdDeleted(NetworkUtils.ResultCode resultCode, boolean result) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultCode != NetworkUtils.ResultCode.SUCCESS || !result) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, 0, null);
        } else {
            finish();
        }
    }

    @Override
    public void onAdReported(NetworkUtils.ResultCode resultCode, boolean result) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        // Both the code and the flag must signal success before the confirmation message shows.
        if (resultCode != NetworkUtils.ResultCode.SUCCESS || !result) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, 0, null);
        } else {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_ad_report_ok), SnackbarHelper.MessageType.GOOD, 0, null);
        }
    }

    /**
     * A non-SUCCESS code or result 0 shows the failure message. Result 1 shows the update message
     * and result 2 a separate error string. Any other value closes the dialog and shows nothing.
     */
    @Override
    public void onAdUpdated(NetworkUtils.ResultCode resultCode, int result) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultCode != NetworkUtils.ResultCode.SUCCESS || result == 0) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, 0, null);
        } else if (result == 1) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_update_ok), SnackbarHelper.MessageType.GOOD, 0, null);
        } else if (result == 2) {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_user_remained_updated_error), SnackbarHelper.MessageType.BAD, 0, null);
        }
    }

    @Override
    public void onInstallCounted(NetworkUtils.ResultCode resultCode, boolean counted) {

    }

    @Override
    public void onLevelChangeResult(NetworkUtils.ResultCode resultCode, boolean applied, boolean redirectToPay, String payUrl) {

    }

    /**
     * A login that returns RESULT_OK or RESULT_FIRST_USER reloads the session and goes straight to
     * startPark, so the park tap that needed login completes. The two codes differ only in the
     * message string shown. A returned edit reloads the details so the saved changes appear. Any
     * other combination, including a cancelled result, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case loginRequestCode:
                    // The session is reloaded first so that startPark sends the newly stored
                    // credentials.
                    session.load();
                    startPark();
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_login_ok), SnackbarHelper.MessageType.GOOD, null);
                    break;
                case editRequestCode:
                    // Reloading also replaces ad with fresh AdDetails, so a second edit starts
                    // from the saved values.
                    fetchAdDetails();
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_edit_ad_completed), SnackbarHelper.MessageType.GOOD, null);
                    break;
                case upgradeRequestCode:
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_ad_upgrade_ok), SnackbarHelper.MessageType.GOOD, null);
                    break;
            }
        } else if (resultCode == RESULT_FIRST_USER) {
            switch (requestCode) {
                case loginRequestCode:
                    session.load();
                    startPark();
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_register_ok), SnackbarHelper.MessageType.GOOD, null);
                    break;
            }
        }
    }

    /**
     * The tag is the key set in onCreate. A failed load leaves both reason fields unchanged.
     */
    @Override
    public void onCitiesLoaded(String tag, CitiesTask.CitiesRequest request, NetworkUtils.ResultCode resultCode, ArrayList<City> cities) {
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            if (tag.equals("delete")) {
                deleteReasons = cities;
            } else if (tag.equals("report")) {
                reportReasons = cities;
            }
        }
    }

    /**
     * super runs first and finishes the activity. A details fetch still running is then cancelled.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (adDetailsTask != null) {
            adDetailsTask.cancel();
        }
    }
}
