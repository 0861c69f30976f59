package ir.galverex.bazarkhodro.userinterface.user;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tasks.UserInfoTask;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.form.FormField;
import ir.galverex.bazarkhodro.userinterface.form.FormSection;
import ir.galverex.bazarkhodro.userinterface.form.TextField;

import java.util.ArrayList;

public class ChangePassActivity extends AppCompatActivity implements UserInfoTask.ChangeListener {


    final String passKey = "pass";
    final String repassKey = "repass";


    FormSection formView;
    String fontName;


    UserSession userProfile;
    LoadingDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        fontName = getString(R.string.app_font_name);

        userProfile = new UserSession(this);
        userProfile.load();


        initForm();


        TextView btnOk = (TextView) findViewById(R.id.activity_change_pass_ok);
        ViewUtils.applyFont(this, btnOk, fontName, Typeface.BOLD);
        ViewUtils.setBackground(btnOk, ViewUtils.createSelector(ContextCompat.getColor(this, R.color.buttons_background_color_violet), ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
                    SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_not_connected), SnackbarHelper.MessageType.BAD, null);
                } else {


                    String pass = formView.getField(passKey).getText();
                    String repass = formView.getField(repassKey).getText();


                    if (TextUtils.isEmpty(pass) || TextUtils.isEmpty(repass)) {
                        SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_empty_input), SnackbarHelper.MessageType.BAD, null);
                    } else if (pass.length() < 5) {
                        SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_pass_length), SnackbarHelper.MessageType.BAD, null);
                    } else if (!pass.equals(repass)) {
                        SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_invalid_pass_equal), SnackbarHelper.MessageType.BAD, null);
                    } else {
                        progressDialog = new LoadingDialog(ChangePassActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        new UserInfoTask(ChangePassActivity.this, UserInfoTask.ActionType.CHANGE_USER_PASS, NetworkUtils.NetworkMode.ONLINE, ChangePassActivity.this).execute(userProfile.getEmail(), userProfile.getPassword(), pass);
                    }


                }
            }
        });


    }


    private void initForm() {

        formView = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        ArrayList<FormField> formElements = new ArrayList<>();

        formElements.add(new TextField("رمز عبور", "").setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD).setTextGravity(3).setKey(passKey));
        formElements.add(new TextField("تکرار رمز عبور", "").setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD).setTextGravity(3).setKey(repassKey));


        formView.setFields(formElements);


        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_change_pass_info);
        formView.render(layout, false, false);
    }


    @Override
    public void onUserCheckResult(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onUserCountResult(NetworkUtils.ResultCode resultCode, int result) {

    }

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode, UserSession user) {

    }

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode, boolean result) {
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            userProfile.setPassword(formView.getField(passKey).getText());
            userProfile.save();

            setResult(RESULT_OK);
            finish();
        } else {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, null);
        }
    }

    @Override
    public void onUserUpdateResult(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onUserValueResult(NetworkUtils.ResultCode resultCode, int result) {

    }

    @Override
    public void onUserConfirmResult(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onUserStatusResult(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onUserRequestResult(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onUserNumberResult(NetworkUtils.ResultCode resultCode, int result) {

    }

    @Override
    public void onUserActionResult(NetworkUtils.ResultCode resultCode, boolean result) {

    }

    @Override
    public void onUserSettingsLoaded(NetworkUtils.ResultCode resultCode, boolean streetVisible, boolean phoneVisible, String imagePath) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBarHelper.setup(this, "تغییر رمز عبور", false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

}
