/*
 * Runs the sign-in screen: it pre-fills the email and password from the saved session and sends
 * them to the server. It can also open registration and request a password reset. Each action
 * shows a non-cancelable loading dialog and starts a UserInfoTask whose result comes back through
 * this activity's listener callbacks. A successful login or registration is always followed by
 * fetchUserInfo. Its callback, onUserInfoLoaded, copies the profile into the session and finishes
 * with the stored resultCode. The handlers and callbacks share the fields loadingDialog, email,
 * password, resultCode and userStorage.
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
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.tasks.SnackbarHelper;
import ir.galverex.bazarkhodro.tasks.UserInfoTask;
import ir.galverex.bazarkhodro.tools.ActionBarHelper;
import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.tools.ViewUtils;
import ir.galverex.bazarkhodro.userinterface.dialog.ConfirmDialog;
import ir.galverex.bazarkhodro.userinterface.dialog.LoadingDialog;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;

/**
 * Acts only on the login, password-reset and user-info callbacks of UserInfoTask.ChangeListener;
 * every other callback is left empty here.
 */
public class LoginActivity extends AppCompatActivity implements UserInfoTask.ChangeListener {
    String fontName;

    /**
     * Points at the dialog shown while a task runs; each acting callback dismisses it and sets it
     * to null, so a new one is created for every request.
     */
    LoadingDialog loadingDialog;

    /**
     * Holds the persisted session; its setters take effect on disk only after save().
     */
    UserSession userStorage;

    /**
     * Keep the last trimmed input from the click handlers; onLoginResult stores these values, so
     * they must still hold what was sent when the callback arrives.
     */
    String email;
    String password;

    /**
     * Result handed to setResult when onUserInfoLoaded finishes: RESULT_OK after a login,
     * RESULT_FIRST_USER after a registration. It also picks the failure message. Distinct from the
     * resultCode parameters of the callbacks.
     */
    int resultCode;
    /**
     * Declared final with a constant value, so it is a compile-time constant and may serve as a
     * case label in onActivityResult.
     */
    private final int registerRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        fontName = this.getString(R.string.app_font_name);

        userStorage = new UserSession(this);
        // The session must be loaded before the getters are read; otherwise the fields would not
        // be pre-filled with the saved credentials.
        userStorage.load();

        email = userStorage.getEmail();
        password = userStorage.getPassword();

        // Keeps the soft keyboard closed when the screen opens, even though the fields are
        // pre-filled.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // hide keyboard

        // Sets the normal font on the whole view tree; the login button is then switched to bold,
        // which overrides this for that view.
        ViewUtils.applyFont((ViewGroup) findViewById(R.id.activity_login_root), fontName, Typeface.NORMAL);

        final EditText emailView = (EditText) findViewById(R.id.activity_login_email);
        emailView.setText(email);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText passView = (EditText) findViewById(R.id.activity_login_pass);
        passView.setText(password);
        passView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Masks the password characters explicitly, on top of the password input type.
        passView.setTransformationMethod(new PasswordTransformationMethod());

        final TextView loginView = (TextView) findViewById(R.id.activity_login_login);
        ViewUtils.applyFont(this, loginView, fontName, Typeface.BOLD);
        // Gives the button a violet background with a darker violet for the pressed state.
        ViewUtils.setBackground(loginView,
                ViewUtils.createSelector(
                        ContextCompat.getColor(this, R.color.buttons_background_color_violet),
                        ContextCompat.getColor(this, R.color.buttons_background_color_selected_violet)
                )
        );
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailView.getText().toString().trim();
                password = passView.getText().toString().trim();
                // Blank fields are rejected before the format check, so the user sees the
                // empty-input message rather than the invalid-email one.
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_empty_input),
                            SnackbarHelper.MessageType.BAD,
                            null
                    );
                    return;
                }

                // check email format
                if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_invalid_email),
                            SnackbarHelper.MessageType.BAD,
                            null
                    );
                    // Moves focus to the email field so the user can correct it.
                    emailView.requestFocus();
                    return;
                }

                // Login proceeds only in ONLINE mode, while register and forgot-password are
                // blocked only in OFFLINE mode.
                if (NetworkUtils.getNetworkMode() != NetworkUtils.NetworkMode.ONLINE) {
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackbarHelper.MessageType.BAD,
                            null
                    );
                    return;
                }

                // Not cancelable, so the user cannot start another request until a callback
                // dismisses it.
                loadingDialog = new LoadingDialog(LoginActivity.this);
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                // Sends email and password in that order; the outcome arrives in onLoginResult
                // because this activity is passed as the listener.
                new UserInfoTask(
                        LoginActivity.this,
                        UserInfoTask.ActionType.USER_LOGIN,
                        NetworkUtils.NetworkMode.ONLINE,
                        LoginActivity.this
                ).execute(email, password);
            }
        });

        final TextView registerView = (TextView) findViewById(R.id.activity_login_register);
        ViewUtils.setBackground(registerView,
                ViewUtils.createSelector(
                        ContextCompat.getColor(this, R.color.buttons_background_color_blue),
                        ContextCompat.getColor(this, R.color.buttons_background_color_selected_blue)
                )
        );
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackbarHelper.MessageType.BAD,
                            null
                    );
                    return;
                }

                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                // The outcome is handled in onActivityResult under registerRequestCode.
                startActivityForResult(intent, registerRequestCode);
            }
        });

        final TextView forgotPassView = (TextView) findViewById(R.id.activity_login_forgot_pass);
        ViewUtils.setBackground(forgotPassView,
                ViewUtils.createSelector(
                        ContextCompat.getColor(this, R.color.buttons_background_color_blue),
                        ContextCompat.getColor(this, R.color.buttons_background_color_selected_blue)
                )
        );
        forgotPassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is needed here; this overwrites the email field, but not
                // password.
                email = emailView.getText().toString().trim();
                if (TextUtils.isEmpty(email)
                        || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_invalid_email),
                            SnackbarHelper.MessageType.BAD,
                            null
                    );
                    emailView.requestFocus();
                    return;
                }

                if (NetworkUtils.getNetworkMode() == NetworkUtils.NetworkMode.OFFLINE) {
                    SnackbarHelper.show(
                            (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                            getString(R.string.messages_not_connected),
                            SnackbarHelper.MessageType.BAD,
                            null
                    );
                    return;
                }

                // Asks for confirmation before the reset request is sent; cancelling does nothing.
                ConfirmDialog dialog = new ConfirmDialog(LoginActivity.this,
                        getString(R.string.dialog_title_forgot_pass),
                        getString(R.string.dialog_body_are_you_sure),
                        new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                loadingDialog = new LoadingDialog(LoginActivity.this);
                                loadingDialog.setCancelable(false);
                                loadingDialog.show();

                                // Sends only the email; the outcome arrives in onForgotPassResult.
                                new UserInfoTask(
                                        LoginActivity.this,
                                        UserInfoTask.ActionType.USER_FORGOT_PASS,
                                        NetworkUtils.NetworkMode.ONLINE,
                                        LoginActivity.this
                                ).execute(email);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                dialog.show();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets the action bar with a fixed title before the default menu handling runs.
        ActionBarHelper.setup(this, "ورود / ثبت نام", false);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reloads the session and sends the stored credentials, not the field values. For this reason
     * onLoginResult saves them first. The result is delivered to onUserInfoLoaded.
     */
    private void fetchUserInfo() {
        userStorage.load();
        new UserInfoTask(
                this,
                UserInfoTask.ActionType.GET_USER_INFO,
                NetworkUtils.NetworkMode.ONLINE,
                this
        ).execute(userStorage.getEmail(), userStorage.getPassword());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK return, such as leaving registration with back, leaves this screen unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case registerRequestCode:
                // Marks the registration path, so onUserInfoLoaded returns RESULT_FIRST_USER and
                // shows the registration-specific failure text.
                this.resultCode = RESULT_FIRST_USER;
                loadingDialog = new LoadingDialog(this);
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                fetchUserInfo();
                break;
            default:
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onLoginResult(NetworkUtils.ResultCode resultCode, boolean valid) {
        // The dialog is cleared before branching, so neither outcome leaves it on screen.
        ViewUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        // Two failures are told apart: SUCCESS with valid false means the credentials were
        // rejected (invalid email/password message), while any other code means the request itself
        // failed.
        if (resultCode != NetworkUtils.ResultCode.SUCCESS || !valid) {
            SnackbarHelper.show(
                    (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    (resultCode == NetworkUtils.ResultCode.SUCCESS) ? getString(R.string.messages_invalid_email_pass) : getString(R.string.messages_login_failed),
                    SnackbarHelper.MessageType.BAD,
                    null
            );
        } else {
            // Credentials are saved before fetchUserInfo, because fetchUserInfo reads them back
            // from the session. On this path no loading dialog is shown during the fetch.
            userStorage.setLoggedIn(true);
            userStorage.setEmail(email);
            userStorage.setPassword(password);
            userStorage.save();
            this.resultCode = RESULT_OK;
            fetchUserInfo();
        }
    }

    @Override
    public void onForgotPassResult(NetworkUtils.ResultCode resultCode, boolean emailFound) {
        ViewUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        // On any successful reply the logged-in flag is cleared, whether or not the email was
        // found; only the message differs.
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            userStorage.setLoggedIn(false);
            userStorage.save();
            if (emailFound) {
                SnackbarHelper.show(
                        (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                        getString(R.string.messages_forgot_pass_ok),
                        SnackbarHelper.MessageType.GOOD,
                        null
                );
            } else {
                SnackbarHelper.show(
                        (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                        getString(R.string.messages_forgot_pass_email_not_found),
                        SnackbarHelper.MessageType.BAD,
                        null
                );
            }
        } else {
            SnackbarHelper.show(
                    (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    getString(R.string.messages_forgot_pass_failed),
                    SnackbarHelper.MessageType.BAD,
                    null
            );
        }
    }

    /**
     * This screen makes no level-change requests.
     */
    @Override
    public void onLevelChangeResult(NetworkUtils.ResultCode resultCode, boolean applied, boolean redirectToPay, String payUrl) {

    }

    @Override
    public void onUserInfoLoaded(NetworkUtils.ResultCode resultCode, UserSession userSession) {
        ViewUtils.dismissDialog(loadingDialog);
        loadingDialog = null;
        // Copies each profile field into the stored session, saves it, and returns the pending
        // resultCode to the caller before closing.
        if (resultCode == NetworkUtils.ResultCode.SUCCESS) {
            userStorage.setUserId(userSession.getUserId());
            userStorage.setName(userSession.getName());
            userStorage.setMobile(userSession.getMobile());
            userStorage.setCityId(userSession.getCityId());
            userStorage.setLevelId(userSession.getLevelId());
            userStorage.setLevelName(userSession.getLevelName());
            userStorage.setToken(userSession.getToken());
            userStorage.setImageLimit(userSession.getImageLimit());
            userStorage.save();
            setResult(this.resultCode);
            finish();
        } else {
            // On failure the session is marked logged out and the screen stays open. The message
            // depends on resultCode: RESULT_FIRST_USER gives the registered-but-profile-failed
            // text, and anything else gives the login-failed text.
            userStorage.setLoggedIn(false);
            userStorage.save();
            SnackbarHelper.show(
                    (CoordinatorLayout) findViewById(R.id.coordinateLayout),
                    (this.resultCode == RESULT_FIRST_USER) ? getString(R.string.messages_register_ok_user_info_failed) : getString(R.string.messages_login_failed),
                    SnackbarHelper.MessageType.BAD,
                    null
            );
        }
    }

    /**
     * The park, ad, install, password, profile and register callbacks below are never triggered by
     * the requests this screen sends.
     */
    @Override
    public void onParkChecked(NetworkUtils.ResultCode resultCode, boolean parked) {

    }

    @Override
    public void onParkChanged(NetworkUtils.ResultCode resultCode, int value) {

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
    public void onAdReported(NetworkUtils.ResultCode resultCode, boolean reported) {

    }

    @Override
    public void onPasswordChangeResult(NetworkUtils.ResultCode resultCode, boolean changed) {

    }

    @Override
    public void onProfileSaved(NetworkUtils.ResultCode resultCode, boolean saved) {

    }

    @Override
    public void onRegisterResult(NetworkUtils.ResultCode resultCode, int userId) {

    }
}
