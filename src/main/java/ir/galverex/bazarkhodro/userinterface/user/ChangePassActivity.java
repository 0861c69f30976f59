/*
 * Lets a signed-in user set a new password from two masked fields built into a FormSection. The OK
 * button checks connectivity and the input, then runs a UserInfoTask with CHANGE_USER_PASS using
 * the stored email, the stored old password and the new one. The task answers through the
 * ChangeListener interface, and only onPasswordChangeResult acts on it here. On success the new
 * password is written into the local UserSession and the activity finishes with RESULT_OK, so the
 * caller can reload the session; on failure a snackbar is shown and the form stays open.
 */
package ir.galverex.bazarkhodro.userinterface.user;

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


    /**
     * Keys that tie each TextField created in initForm to the getField lookups in the click
     * handler and in the result callback.
     */
    final String passKey = "pass";
    final String repassKey = "repass";


    FormSection formView;
    String fontName;


    /**
     * Loaded once in onCreate; it supplies the credentials the request is sent with and is the
     * copy updated after a successful change.
     */
    UserSession userProfile;
    /**
     * Non-cancelable while a request runs, so OK cannot start a second one; it is dismissed and
     * cleared in onPasswordChangeResult.
     */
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


                    // Checks run in this order and only the first failure is shown: pass "abcd"
                    // with repass "abce" reports the length rule (4 < 5), not the mismatch.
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

                        // Arguments are positional: current email, the old password from the
                        // session, then the new password.
                        new UserInfoTask(ChangePassActivity.this, UserInfoTask.ActionType.CHANGE_USER_PASS, NetworkUtils.NetworkMode.ONLINE, ChangePassActivity.this).execute(userProfile.getEmail(), userProfile.getPassword(), pass);
                    }


                }
            }
        });


    }


    private void initForm() {

        formView = new FormSection(this, getLayoutInflater(), getSupportFragmentManager());
        ArrayList<FormField> formElements = new ArrayList<>();

        // Input type flags are combined by addition, which equals a bitwise OR here because
        // TYPE_CLASS_TEXT (1) and TYPE_TEXT_VARIATION_PASSWORD (128) share no bits.
        formElements.add(new TextField("رمز عبور", "").setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD).setTextGravity(Gravity.LEFT).setKey(passKey));
        formElements.add(new TextField("تکرار رمز عبور", "").setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD).setTextGravity(Gravity.LEFT).setKey(repassKey));


        formView.setFields(formElements);


        LinearLayout layout = (LinearLayout) findViewById(R.id.activity_change_pass_info);
        formView.render(layout, false, false);
    }


    /**
     * The other ChangeListener callbacks belong to other UserInfoTask actions; this screen starts
     * only CHANGE_USER_PASS, so they are left empty.
     */
    @Override
    public void onLoginResult(NetworkUtils.ResultCode resultCode, boolean valid) {

    }

    @Override
    public void onAdUpdated(NetworkUtils.ResultCode resultCode, int value) {

    }

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode, UserSession user) {

    }

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean saved) {

    }

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode, boolean result) {
        // The dialog is closed before the result is checked, so a failure leaves the form usable
        // for another try.
        ViewUtils.dismissDialog(progressDialog);
        progressDialog = null;
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            // The new password is read back from the form, which still holds what was sent because
            // the non-cancelable dialog stood over it while the task ran.
            userProfile.setPassword(formView.getField(passKey).getText());
            // Saving keeps the stored credentials in step with the server, so later requests built
            // from userProfile.getPassword() carry the new password.
            userProfile.save();

            setResult(RESULT_OK);
            finish();
        } else {
            SnackbarHelper.show((CoordinatorLayout) findViewById(R.id.coordinateLayout), getString(R.string.messages_failed), SnackbarHelper.MessageType.BAD, null);
        }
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
        ActionBarHelper.setup(this, "تغییر رمز عبور", false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

}
