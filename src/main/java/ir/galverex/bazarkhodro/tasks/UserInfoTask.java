/*
 * Sends one account or ad request per task. The ActionType gives the call path and field names,
 * doInBackground pairs them with the execute arguments and posts them through ServerApi, and
 * onPostExecute picks the listener callback by type. The answer passes between the two stages as a
 * plain Object: a UserSession for GET_USER_INFO, otherwise the server's result if it is a
 * JSONObject, Boolean or Number, and null for anything else. onPostExecute then reads that object
 * as a flag, an int or a JSON object, whichever the callback takes.
 */
package ir.galverex.bazarkhodro.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;

import ir.galverex.bazarkhodro.tools.NetworkUtils;
import ir.galverex.bazarkhodro.userinterface.account.UserSession;

/**
 * The user's requests: login, register, user info, park, delete, bump, report, level changes and
 * the install counter. The execute arguments are the request's fields in the order its ActionType
 * names them; the answer goes to the one listener callback of the request, on the main thread.
 * OFFLINE, and any failure, delivers FAIL (with false, 0, -1 for a registration, or null).
 */
public class UserInfoTask extends AsyncTask<String, Void, Object> {

    /**
     * Each constant's names are its form field names, in the order the execute arguments must
     * follow.
     */
    public enum ActionType {
        INSTALL_COUNTER("install", "version"),
        PARK_CHECK("park/check", "email", "password", "adId"),
        DELETE_USER_AD("ads/delete", "email", "password", "reason", "adId"),
        USER_AD_REPORT("ads/report", "reason", "adId"),
        USER_LOGIN("user/login", "email", "password"),
        USER_FORGOT_PASS("user/forgot", "email"),
        CHANGE_USER_PASS("user/password", "email", "password", "newPassword"),
        EDIT_USER_INFO("user/edit", "email", "password", "name", "mobile", "cityId"),
        PARK_CHANGE("park/toggle", "email", "password", "adId"),
        UPDATE_USER_AD("ads/bump", "email", "password", "adId"),
        USER_REGISTER("user/register", "email", "password", "name", "mobile", "cityId"),
        GET_USER_INFO("user/info", "email", "password"),
        USER_LEVEL_CHANGE("levels/user/change", "token", "levelId"),
        AD_LEVEL_CHANGE("levels/ad/change", "token", "adId", "levelId");

        /**
         * Appended after "api/" by ServerApi.call.
         */
        final String path;
        /**
         * Positional: args[i] is sent under names[i].
         */
        final String[] names;

        ActionType(String path, String... names) {
            this.path = path;
            this.names = names;
        }
    }

    public interface ChangeListener {
        /** INSTALL_COUNTER: the install was counted. */
        void onInstallCounted(NetworkUtils.ResultCode result, boolean counted);

        /** PARK_CHECK: the ad is in the user's parking. */
        void onParkChecked(NetworkUtils.ResultCode result, boolean parked);

        /** DELETE_USER_AD: the ad was deleted. */
        void onAdDeleted(NetworkUtils.ResultCode result, boolean deleted);

        /** USER_AD_REPORT: the report was taken. */
        void onAdReported(NetworkUtils.ResultCode result, boolean reported);

        /** USER_LOGIN: email and password are right. */
        void onLoginResult(NetworkUtils.ResultCode result, boolean valid);

        /** USER_FORGOT_PASS: the email belongs to a user, who is sent the password. */
        void onForgotPassResult(NetworkUtils.ResultCode result, boolean emailFound);

        /** CHANGE_USER_PASS */
        void onPasswordChangeResult(NetworkUtils.ResultCode result, boolean changed);

        /** EDIT_USER_INFO */
        void onProfileSaved(NetworkUtils.ResultCode result, boolean saved);

        /** PARK_CHANGE: 1 parked, 2 unparked, 0 failed. */
        void onParkChanged(NetworkUtils.ResultCode result, int value);

        /** UPDATE_USER_AD: 1 updated, 2 today's updates used up, 0 failed. */
        void onAdUpdated(NetworkUtils.ResultCode result, int value);

        /** USER_REGISTER: the new user's id, 0 for an email already registered, -1 on failure. */
        void onRegisterResult(NetworkUtils.ResultCode result, int userId);

        /** GET_USER_INFO: the user as the server knows it (not saved). */
        void onUserInfoLoaded(NetworkUtils.ResultCode result, UserSession user);

        /** USER_LEVEL_CHANGE, AD_LEVEL_CHANGE: a free level is applied; a paid one is paid at payUrl first. */
        void onLevelChangeResult(NetworkUtils.ResultCode result, boolean applied, boolean redirectToPay, String payUrl);
    }

    private final Context context;
    private final ActionType type;
    private final NetworkUtils.NetworkMode mode;
    private final ChangeListener listener;

    public UserInfoTask(Context context, ActionType type, NetworkUtils.NetworkMode mode, ChangeListener listener) {
        // The application context is kept, so a task still running after its screen closes doesn't
        // hold on to that screen.
        this.context = context.getApplicationContext();
        this.type = type;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... args) {
        // OFFLINE skips the network entirely; the null makes onPostExecute report FAIL.
        if (mode == NetworkUtils.NetworkMode.OFFLINE) {
            return null;
        }
        try {
            ArrayList<Pair<String, String>> fields = new ArrayList<>();
            // Arguments beyond names are dropped, and missing trailing ones are simply not sent;
            // for example, USER_LOGIN executed with only an email posts just the email. ServerApi
            // also leaves out null arguments.
            for (int i = 0; i < type.names.length && i < args.length; i++) {
                fields.add(new Pair<>(type.names[i], args[i]));
            }
            Object result = ServerApi.call(context, type.path, fields, null);
            if (type == ActionType.GET_USER_INFO) {
                JSONObject json = (JSONObject) result;
                // Built from the answer but not saved. Every key must be present, or getString or
                // getInt throws and the task reports FAIL.
                UserSession user = new UserSession(context);
                user.setUserId(json.getString("id"));
                user.setEmail(json.getString("email"));
                user.setName(json.getString("name"));
                user.setMobile(json.getString("mobile"));
                user.setCityId(json.getString("cityId"));
                user.setLevelId(json.getInt("levelId"));
                user.setLevelName(json.getString("levelName"));
                user.setToken(json.getString("token"));
                user.setImageLimit(json.getInt("imageLimit"));
                return user;
            }
            // A JSONArray or string result is not accepted and falls through to null, which means
            // FAIL.
            if (result instanceof JSONObject || result instanceof Boolean || result instanceof Number) {
                return result;
            }
        } catch (Exception ignored) {
        }
        // Network, JSON and cast errors all end up here as null.
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        NetworkUtils.ResultCode code = result == null ? NetworkUtils.ResultCode.FAIL : NetworkUtils.ResultCode.SUCCESS;
        // True only for a Boolean TRUE result; a number 1 or a JSONObject gives false.
        boolean flag = Boolean.TRUE.equals(result);
        // Only numeric results give a value, truncated to int: 2.0 becomes 2, and a Boolean gives
        // 0.
        int value = result instanceof Number ? ((Number) result).intValue() : 0;
        switch (type) {
            case INSTALL_COUNTER:
                listener.onInstallCounted(code, flag);
                break;
            case PARK_CHECK:
                listener.onParkChecked(code, flag);
                break;
            case DELETE_USER_AD:
                listener.onAdDeleted(code, flag);
                break;
            case USER_AD_REPORT:
                listener.onAdReported(code, flag);
                break;
            case USER_LOGIN:
                listener.onLoginResult(code, flag);
                break;
            case USER_FORGOT_PASS:
                listener.onForgotPassResult(code, flag);
                break;
            case CHANGE_USER_PASS:
                listener.onPasswordChangeResult(code, flag);
                break;
            case EDIT_USER_INFO:
                listener.onProfileSaved(code, flag);
                break;
            case PARK_CHANGE:
                listener.onParkChanged(code, value);
                break;
            case UPDATE_USER_AD:
                listener.onAdUpdated(code, value);
                break;
            case USER_REGISTER:
                // FAIL is reported as -1 so it can't be confused with 0, the server's answer for
                // an email that is already registered. A successful non-numeric answer also gives
                // 0.
                listener.onRegisterResult(code, result == null ? -1 : value);
                break;
            case GET_USER_INFO:
                // null on FAIL; on success it is always the UserSession built in doInBackground.
                listener.onUserInfoLoaded(code, (UserSession) result);
                break;
            default: { // USER_LEVEL_CHANGE, AD_LEVEL_CHANGE
                // On FAIL, or for an answer that isn't an object, an empty JSONObject is read, so
                // applied and pay come out false and url comes out "".
                JSONObject json = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
                listener.onLevelChangeResult(code, json.optBoolean("applied"), json.optBoolean("pay"), json.optString("url"));
            }
        }
    }
}
