/*
 * Builds a registration screen from two FormSection blocks, one for user info and one for the
 * password, and checks the input when the register button is tapped. Valid input is sent through a
 * UserInfoTask. A positive user id saves a logged-in UserSession and finishes with RESULT_OK.
 * Cities are fetched as soon as the screen is created, and the city field opens a picker over that
 * list. The single progressDialog field serves both the city wait and the registration wait, and
 * whichever callback arrives dismisses it and sets it to null.
 */
package ir.galverex.bazarkhodro.userinterface.user;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.AdCategory;
import ir.galverex.bazarkhodro.model.Ad;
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
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.form.TextField;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.picker.CityPickerDialog;

import java.util.ArrayList;

/**
 * Registration screen. It implements three listener interfaces, but only onRegisterResult and
 * onCitiesLoaded act; the other callbacks are left empty.
 */
public class RegisterActivity extends AppCompatActivity implements AdDetailsFetchTask.AdDetailsListener, CitiesTask.CitiesListener, UserInfoTask.ChangeListener
{
    /**
     * A non-null value means something is waiting. onCitiesLoaded treats a non-null dialog as a
     * pending picker request, so a registration dialog still open when cities arrive is also
     * dismissed there.
     */
    LoadingDialog progressDialog;
    /**
     * Stays null until a fetch succeeds, and a failed fetch leaves the previous list in place.
     * Picker indices passed to selectCity index into this list.
     */
    ArrayList<City> cities;
    FormSection userInfoForm;
    FormSection passwordForm;

    /**
     * Filled only on a valid submit, so onRegisterResult can copy the same values into the saved
     * session.
     */
    UserSession registrationData;

    /**
     * Each key ties a field to its later getField lookup, so it must match the setKey call used
     * when the field was built.
     */
    final String nameKey="name";
    final String emailKey="email";
    final String mobileKey="mobile";
    final String cityKey="city";
    final String passKey="pass";
    final String repassKey="repass";

    /**
     * -1 means no city chosen. selectCity stores the picked index here.
     */
    int selectedCityIndex=-1;

    /**
     * True from loadCities until onCitiesLoaded. showCityPicker reads it to decide between waiting
     * and starting a new fetch.
     */
    boolean citiesLoading=false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The fetch starts before the forms are built, so the list may already be there when the
        // city field is first tapped.
        loadCities();

        userInfoForm=new FormSection(this, getLayoutInflater(), getSupportFragmentManager());

        userInfoForm.setTitle(getString(R.string.headers_user));

        ArrayList<FormField> userInfoFields=new ArrayList<>();
        userInfoFields.add(new TextField("نام", "").setKey(nameKey));
        userInfoFields.add(new TextField("ایمیل", "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).setTextGravity(Gravity.LEFT).setKey(emailKey));
        userInfoFields.add(new TextField("همراه","").setInputType(InputType.TYPE_CLASS_PHONE).setTextGravity(Gravity.LEFT).setKey(mobileKey));
        // The city field takes no typed text: tapping it opens the picker. selectCity then sets
        // its shown title and its value (the city id). The submit handler reads this field with
        // getValue, unlike the text fields, which it reads with getText.
        userInfoFields.add(new FormField("شهر","", FormField.FieldType.TEXT, true).setClickListener(new FormField.FieldClickListener() {
            @Override
            public void onChange(FormField field) {

            }

            @Override
            public void onClick(FormField field) {
                showCityPicker();
            }
        }).setKey(cityKey));
        userInfoForm.setFields(userInfoFields);

        LinearLayout userInfoLayout=(LinearLayout)findViewById(R.id.activity_register_info);
        userInfoForm.render(userInfoLayout, false, false);

        passwordForm=new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        passwordForm.setTitle(getString(R.string.headers_pass));

        ArrayList<FormField> passFields=new ArrayList<>();
        passFields.add(new TextField("رمز عبور","").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setTextGravity(Gravity.LEFT).setKey(passKey));
        passFields.add(new TextField("تکرار رمز عبور", "").setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD).setTextGravity(Gravity.LEFT).setKey(repassKey));

        passwordForm.setFields(passFields);

        LinearLayout passLayout=(LinearLayout)findViewById(R.id.activity_register_pass);
        passwordForm.render(passLayout, false, false);

        // Focus is requested only after both sections are rendered, because the field's view
        // exists only after render.
        userInfoForm.getField(nameKey).focus();

        String fontName=getString(R.string.app_font_name);
        ViewGroup layout=(ViewGroup)findViewById(R.id.activity_register_others);
        // Only direct TextView children of this layout get the app font; views nested deeper keep
        // their own font.
        for (int i=0; i<layout.getChildCount(); i++) {
            View v=layout.getChildAt(i);
            if (v instanceof TextView)
                ViewUtils.applyFont(RegisterActivity.this, (TextView) v, fontName, Typeface.NORMAL);
        }
        TextView registerButton=(TextView)findViewById(R.id.register);
        // The selector pairs the normal violet with the selected violet, so the button shows a
        // pressed state.
        ViewUtils.setBackground(registerButton, ViewUtils.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet)
                , ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name=userInfoForm.getField(nameKey).getText();
                String email=userInfoForm.getField(emailKey).getText();
                String mobile=userInfoForm.getField(mobileKey).getText();
                String city=userInfoForm.getField(cityKey).getValue();
                String pass=passwordForm.getField(passKey).getText();
                String repass=passwordForm.getField(repassKey).getText();
                // All values are read at tap time, so edits made after an earlier failed attempt
                // are picked up.
                boolean acceptRules=((AppCompatCheckBox)findViewById(R.id.accept_rules)).isChecked();

                // The checks run in order and the first failure shows one message. For example,
                // name, email and city filled but mobile "0912345678" (10 digits) passes the empty
                // check and then stops at the length check, which needs exactly 11 characters, and
                // the mobile field gets focus.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(city) || TextUtils.isEmpty(pass) || TextUtils.isEmpty(repass))
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_empty_input), SnackbarHelper.MessageType.BAD, null);
                else if (mobile.length()!=11) {
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_invalid_mobile), SnackbarHelper.MessageType.BAD, null);
                    userInfoForm.getField(mobileKey).focus();
                }
                else if (city.equals("-1")) {
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_invalid_city), SnackbarHelper.MessageType.BAD, null);
                }
                else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_invalid_email), SnackbarHelper.MessageType.BAD, null);
                    userInfoForm.getField(emailKey).focus();
                } else if (pass.length()<5) {
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_invalid_pass_length), SnackbarHelper.MessageType.BAD, null);
                    passwordForm.getField(passKey).focus();
                } else if (!pass.equals(repass)) {
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_invalid_pass_equal), SnackbarHelper.MessageType.BAD, null);
                    passwordForm.getField(passKey).focus();
                } else if (!acceptRules) {
                    SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_not_accept_rules), SnackbarHelper.MessageType.BAD, null);
                } else {
                    // progressDialog is shared with the city loader. onCitiesLoaded dismisses and
                    // clears whatever dialog this field holds, and then reopens the picker if a list came.
                    progressDialog=new LoadingDialog(RegisterActivity.this);
                    progressDialog.setCancelable(false);
                    if (!isFinishing())
                        progressDialog.show();

                    // These values are kept so onRegisterResult can save them. The task gets the
                    // same values as arguments in the order email, pass, name, mobile, city.
                    registrationData=new UserSession(RegisterActivity.this);
                    registrationData.setEmail(email);
                    registrationData.setPassword(pass);
                    registrationData.setName(name);
                    registrationData.setMobile(mobile);
                    registrationData.setCityId(city);

                    new UserInfoTask(RegisterActivity.this, UserInfoTask.ActionType.USER_REGISTER, NetworkUtils.NetworkMode.ONLINE, RegisterActivity.this).execute(email, pass, name, mobile, city);
                }
            }
        });
    }


    private void loadCities() {
        // The flag is set before the task starts, so a picker tap during the fetch waits instead
        // of starting a second fetch.
        citiesLoading=true;
        new CitiesTask(RegisterActivity.this, CitiesTask.CitiesRequest.CITIES, NetworkUtils.NetworkMode.ONLINE, this).execute();
    }

    /**
     * The only UserInfoTask started here uses USER_REGISTER, so onRegisterResult is the callback
     * from that interface that matters on this screen.
     */
    @Override
    public void onParkChanged(NetworkUtils.ResultCode resultCode, int value) {
    }

    @Override
    public void onLoginResult(NetworkUtils.ResultCode resultCode, boolean valid) {

    }

    @Override
    public void onDetailsReceived(NetworkUtils.ResultCode resultCode, AdDetails details) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is set up from the options-menu hook with a fixed title, and false is
        // passed as the third argument.
        ActionBarHelper.setup(this, "ثبت نام", false);
        return super.onCreateOptionsMenu(menu);
    }

    private void showCityPicker() {
        // While a fetch is running, only a waiting dialog is shown. The picker opens from
        // onCitiesLoaded once the fetch returns a list.
        if (citiesLoading) {
            progressDialog =new LoadingDialog(this);
            progressDialog.setCancelable(false);
            if (!isFinishing())
                progressDialog.show();
        }
        else if (cities==null || cities.size()==0) {
            // A failed or empty list starts another fetch. onCitiesLoaded comes back here only when
            // that fetch brings a list, so a failed or empty result ends the wait.
            progressDialog =new LoadingDialog(this);
            progressDialog.setCancelable(false);
            if (!isFinishing())
                progressDialog.show();
            loadCities();
        } else {
            // The picker reports an index into cities. selectCity turns it into the field's title
            // and id.
            CityPickerDialog dialog = new CityPickerDialog(this, getString(R.string.dialog_title_select_city), new CityPickerDialog.ChoiceListener() {
                @Override
                public void onChoice(int itemIndex) {
                    selectCity(itemIndex);
                }
            });
            dialog.setItems(cities);
            if (!isFinishing())
                dialog.show();
        }
    }

    /**
     * An index of -1 is stored but leaves the field as it was. Any other index must be valid for
     * cities, because both get calls read that entry.
     */
    private void selectCity(int selectedCityIndex) {
        this.selectedCityIndex=selectedCityIndex;
        if (this.selectedCityIndex!=-1) {
            FormField field=userInfoForm.getField(cityKey);
            field.setText(cities.get(this.selectedCityIndex).getTitle(), false);
            field.setValue(cities.get(this.selectedCityIndex).getId());
        }
    }

    @Override
    public void onForgotPassResult(NetworkUtils.ResultCode resultCode, boolean emailFound) {
    }

    @Override
    public void onParkingLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {
    }

    @Override
    public void onParkChecked(NetworkUtils.ResultCode resultCode, boolean parked) {
    }

    @Override
    public void onAdReported(NetworkUtils.ResultCode resultCode, boolean reported) {
    }

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode, boolean changed) {
    }

    @Override
    public void onInstallCounted(NetworkUtils.ResultCode resultCode, boolean counted) {
    }

    @Override
    public void onAdDeleted(NetworkUtils.ResultCode resultCode, boolean deleted) {
    }

    @Override
    public void onAdUpdated(NetworkUtils.ResultCode resultCode, int value) {
    }

    @Override
    public void onAdLevelsReceived(NetworkUtils.ResultCode resultCode, ArrayList<AdCategory> levels) {
    }

    @Override
    public void onAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {
    }

    @Override
    public void onUserLevelsReceived(NetworkUtils.ResultCode resultCode, ArrayList<ExtraItem> levels) {
    }

    @Override
    public void onCountReceived(NetworkUtils.ResultCode resultCode, int count) {
    }

    /**
     * Outcomes: SUCCESS with userID 0 shows the duplicate-user message. SUCCESS with a positive
     * id, for example 42, saves the session and finishes. A negative id such as -1, or any result
     * other than SUCCESS, shows the generic failure message.
     */
    @Override
    public void onRegisterResult(NetworkUtils.ResultCode resultCode, int userID) {
        // The dialog is dismissed before branching, so every outcome clears the wait, including
        // the duplicate and failure messages.
        ViewUtils.dismissDialog(progressDialog);
        progressDialog=null;
        if (resultCode==NetworkUtils.ResultCode.SUCCESS && userID>=0) {
            if (userID==0)
                SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_user_duplicate), SnackbarHelper.MessageType.BAD, null);
            else {
                if (registrationData!=null) {
                    // SAVE USER INFO
                    UserSession userSession = new UserSession(RegisterActivity.this);
                    userSession.setLoggedIn(true);
                    userSession.setEmail(registrationData.getEmail());
                    userSession.setPassword(registrationData.getPassword());
                    userSession.setName(registrationData.getName());
                    userSession.setMobile(registrationData.getMobile());
                    userSession.setCityId(registrationData.getCityId());
                    userSession.save();
                }
                // The result is set before finish so the calling screen can tell that registration
                // succeeded.
                setResult(RESULT_OK);
                finish();
            }
        }
        else
            SnackbarHelper.show(((CoordinatorLayout)findViewById(R.id.coordinateLayout)), getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode, UserSession user) {

    }

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean saved) {

    }

    @Override
    public void onLevelChangeResult(NetworkUtils.ResultCode resultCode, boolean applied, boolean redirectToPay, String payUrl) {

    }

    @Override
    public void onAdSaved(NetworkUtils.ResultCode resultCode, int adId) {

    }

    /**
     * The loading flag is cleared on every result, so a later tap either opens the picker or
     * starts a new fetch. The list is replaced only on SUCCESS.
     */
    @Override
    public void onCitiesLoaded(String key, CitiesTask.CitiesRequest request, NetworkUtils.ResultCode resultCode, ArrayList<City> cities) {
        citiesLoading=false;
        if (resultCode==NetworkUtils.ResultCode.SUCCESS)
            this.cities=cities;
        // A waiting dialog means the user asked for the picker while cities were loading
        if (progressDialog!=null) {
            ViewUtils.dismissDialog(progressDialog);
            progressDialog=null;
            if (this.cities!=null && this.cities.size()>0)
                showCityPicker();
        }
    }

    @Override
    public void onUserAdsLoaded(NetworkUtils.ResultCode resultCode, ArrayList<Ad> ads) {

    }

    @Override
    public void onNotificationsReceived(NetworkUtils.ResultCode resultCode, ArrayList<NotificationItem> notifications) {

    }

    @Override
    public void onNotificationReceived(NetworkUtils.ResultCode resultCode, NotificationItem notification) {

    }
}
