/*
 * Lets the user edit name, mobile and city. onCreate shows a blocking dialog and starts two
 * requests at once: the city list (CitiesTask) and the server profile (UserInfoTask
 * GET_USER_INFO). The form is built only when the profile arrives, and the city field is filled by
 * whichever answer comes last, so the code does not depend on their order. Saving sends
 * EDIT_USER_INFO and finishes with RESULT_OK on success. A second button opens ChangePassActivity
 * for a result, after which the local session is reloaded.
 */
package ir.galverex.bazarkhodro.userinterface.user;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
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
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.CityPickerDialog;
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.form.TextField;

import java.util.ArrayList;

public class EditUserInfoActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener , CitiesTask.CitiesListener, UserInfoTask.ChangeListener  {


    /**
     * Request code for ChangePassActivity; as a final int set from a constant it can serve as a
     * case label in onActivityResult.
     */
    private final int requestChangePass = 1;

    final String nameKey = "name";
    final String mobileKey = "mobile";
    final String cityKey = "city";

    FormSection formView;
    String fontName;


    /**
     * userProfile is the local session that supplies credentials; loadedProfile is the server
     * copy, null until onUserInfoLoaded succeeds, and the form is built only once it is set.
     */
    UserSession userProfile , loadedProfile;

    /**
     * Null until a city request succeeds; showCityPicker treats null as the signal to fetch the
     * list first.
     */
    ArrayList<City> cities;
    LoadingDialog progressDialog;

    /**
     * Index into cities of the chosen city, or -1 when none matched.
     */
    int selectedCityIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        fontName = getString(R.string.app_font_name);

        loadedProfile = null;
        userProfile = new UserSession(this);
        userProfile.load();


        // Shared by both start-up requests; only onUserInfoLoaded dismisses it, because the
        // unkeyed city request skips the dismiss branch in onCitiesLoaded.
        progressDialog = new LoadingDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new CitiesTask(this, CitiesTask.CitiesRequest.CITIES, NetworkUtils.NetworkMode.ONLINE, this).execute();
        new UserInfoTask(this, UserInfoTask.ActionType.GET_USER_INFO, NetworkUtils.NetworkMode.ONLINE, this).execute(userProfile.getEmail(), userProfile.getPassword());


        TextView btnOk = (TextView) findViewById(R.id.activity_edit_user_ok);
        ViewUtils.applyFont(this, btnOk, fontName, Typeface.BOLD);
        ViewUtils.setBackground(btnOk, ViewUtils.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet), ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackbarHelper.MessageType.BAD, null);
                } else {
                    // formView stays null if the profile never loaded, so tapping OK then does
                    // nothing.
                    if (formView != null) {

                        String name = formView.getField(nameKey).getText();
                        String mobile = formView.getField(mobileKey).getText();
                        // The city is read by its stored id via getValue, not by the visible
                        // title.
                        String cityId = formView.getField(cityKey).getValue();


                        // First failing check wins: an empty field, then a mobile that is not
                        // exactly 11 characters (a 5-character "12345" is rejected), then the city
                        // id "-1", which gets the invalid-city message.
                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(cityId)) {
                            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_empty_input), SnackbarHelper.MessageType.BAD, null);
                        } else if (mobile.length() != 11) {
                            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_mobile), SnackbarHelper.MessageType.BAD, null);
                        } else if (cityId.equals("-1")) {
                            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_city), SnackbarHelper.MessageType.BAD, null);
                        } else {
                            progressDialog = new LoadingDialog(EditUserInfoActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Credentials first, then the new name, mobile and city id, in that
                            // order.
                            new UserInfoTask(EditUserInfoActivity.this, UserInfoTask.ActionType.EDIT_USER_INFO, NetworkUtils.NetworkMode.ONLINE, EditUserInfoActivity.this).execute(userProfile.getEmail(), userProfile.getPassword(), name, mobile, cityId);
                        }
                    }
                }
            }
        });


        TextView btnChangePass = (TextView) findViewById(R.id.activity_edit_user_change_pass);
        ViewUtils.applyFont(this, btnChangePass, fontName, Typeface.NORMAL);
        ViewUtils.setBackground(btnChangePass, ViewUtils.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_blue), ContextCompat.getColor(this, R.color.buttons_background_color_selected_blue)));
        btnChangePass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The outcome returns through onActivityResult under requestChangePass.
                Intent intent = new Intent(EditUserInfoActivity.this, ChangePassActivity.class);
                startActivityForResult(intent, requestChangePass);


            }
        });

    }


    private void initForm() {
        // Called only after a successful profile load; without a profile it returns and formView
        // stays null.
        if (loadedProfile != null) {

            formView = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
            ArrayList<FormField> formElements = new ArrayList<>();

            formElements.add(new TextField("نام", loadedProfile.getName()).setKey(nameKey));
            formElements.add(new TextField("همراه", loadedProfile.getMobile()).setInputType(InputType.TYPE_CLASS_PHONE).setTextGravity(Gravity.LEFT).setKey(mobileKey));
            // The city field starts with the profile's city id as its value and an empty label;
            // selectCity adds the title once the list is available, and tapping the field opens
            // the picker.
            formElements.add(new FormField("استان", "", FormField.FieldType.TEXT, true).setValue(loadedProfile.getCityId()).setClickListener(new FormField.FieldClickListener() {
                @Override
                public void onChange(FormField field) {

                }

                @Override
                public void onClick(FormField field) {
                    showCityPicker();
                }
            }).setKey(cityKey));


            formView.setFields(formElements);


            LinearLayout layout = (LinearLayout) findViewById(R.id.activity_edit_user_info);
            formView.render(layout, false, false);

            // If the city list arrived first, fill the city field now; otherwise onCitiesLoaded
            // does it when the list comes.
            if (cities != null) {
                selectCity(-1);
            }
        }
    }

    /**
     * Only onUserInfoLoaded and onProfileSaved act among the UserInfoTask callbacks; the rest
     * belong to actions this screen never starts.
     */
    @Override
    public void onLoginResult(NetworkUtils.ResultCode resultCode, boolean valid) {

    }

    @Override
    public void onAdUpdated(NetworkUtils.ResultCode resultCode, int value) {

    }

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode, final UserSession user) {

        // Closes the start-up dialog whatever the result; on failure no form is built.
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            loadedProfile = user;
            initForm();
        }

    }

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean result) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            if (loadedProfile != null) {
                // Only the city id is copied into the local session; the name and mobile sent to
                // the server are not stored here.
                userProfile.setCityId(formView.getField(cityKey).getValue());
                userProfile.save();
            }

            setResult(RESULT_OK);
            finish();
        } else {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, null);
        }
    }

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode, boolean changed) {

    }

    @Override
    public void onInstallCounted(NetworkUtils.ResultCode resultCode, boolean counted) {

    }

    @Override
    public void onParkChanged(NetworkUtils.ResultCode resultCode, int value) {

    }

    @Override
    public void onAdReported(NetworkUtils.ResultCode resultCode, boolean reported) {

    }

    @Override
    public void onParkChecked(NetworkUtils.ResultCode resultCode, boolean parked) {

    }

    @Override
    public void onForgotPassResult(NetworkUtils.ResultCode resultCode, boolean emailFound) {

    }

    @Override
    public void onRegisterResult(NetworkUtils.ResultCode resultCode, int userId) {

    }

    @Override
    public void onAdDeleted(NetworkUtils.ResultCode resultCode, boolean deleted) {

    }

    @Override
    public void onLevelChangeResult(NetworkUtils.ResultCode resultCode, boolean applied, boolean redirectToPay, String payUrl) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setup(this, "ویرایش اطلاعات کاربر", false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    /**
     * The AdDetailsFetchTask.AdDetailsListener callbacks are left empty, so nothing here reacts to
     * them.
     */
    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {

    }

    @Override
    public void onAdSaved(NetworkUtils.ResultCode resultCode, int adId) {

    }

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode resultCode, AdDetails details) {

    }

    @Override
    public void onCountReceived(NetworkUtils.ResultCode resultCode, int count) {

    }


    @Override
    public void onCitiesLoaded(String requestKey, CitiesTask.CitiesRequest requestType, NetworkUtils.ResultCode resultCode, ArrayList<City> cities) {

        // A successful list is kept, and if the form already exists the profile's city is
        // selected; a failed load leaves cities as it was.
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            this.cities = cities;
            if (formView != null) {
                selectCity(-1);
            }
        }
        // Only the request started by showCityPicker carries cityKey, so only it closes that
        // dialog and, if a list is now present, opens the picker.
        if (cityKey.equals(requestKey)) {
            ViewUtils.dismissDialog(progressDialog);
            progressDialog = null;
            if (this.cities != null) {
                showCityPicker();
            }
        }
    }


    // -1 selects the city of the loaded profile
    private void selectCity(int cityIndex) {
        // With -1 the index comes from ViewUtils.findCityIndex on the profile's city id; callers
        // pass -1 only when formView exists, which implies loadedProfile is set. If this yields
        // -1, the field keeps its earlier value and text.
        selectedCityIndex = cityIndex == -1 ? ViewUtils.findCityIndex(cities, loadedProfile.getCityId()) : cityIndex;
        if (selectedCityIndex != -1) {

            FormField f = formView.getField(cityKey);
            // Value and visible text are set together so the id read on save matches the title the
            // user sees.
            f.setValue(cities.get(selectedCityIndex).getId());
            f.setText(cities.get(selectedCityIndex).getTitle(), false);

        }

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

    private void showCityPicker() {
        // Without a list, fetch it first with a keyed request; onCitiesLoaded then comes back here
        // once it succeeds and shows the picker.
        if (cities == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            CitiesTask task = new CitiesTask(this, CitiesTask.CitiesRequest.CITIES, NetworkUtils.NetworkMode.ONLINE, this);
            task.setKey(cityKey);
            task.execute();
        } else {
            CityPickerDialog dialog = new CityPickerDialog(this, getString(R.string.dialog_title_select_city), new CityPickerDialog.ChoiceListener() {
                @Override
                public void onChoice(int cityIndex) {
                    // The picker returns an index into the same cities list passed to setItems.
                    selectCity(cityIndex);
                }
            });

            dialog.setItems(cities);
            dialog.show();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful change is handled: ChangePassActivity saved the new password into the
        // session, so reloading it makes later edit requests send that password.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case requestChangePass:

                    userProfile.load();
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_change_pass_ok), SnackbarHelper.MessageType.GOOD, null);
                    break;
            }

        }
    }
}
