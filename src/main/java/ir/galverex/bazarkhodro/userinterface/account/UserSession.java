/*
 * Holds the signed-in user's fields in memory and mirrors them to one private SharedPreferences
 * file under fixed keys. Setters only change memory; nothing reaches storage until save() is
 * called. load() and save() spell the key names separately, so a key renamed in one must be
 * renamed in the other, or its value falls back to the default.
 */
package ir.galverex.bazarkhodro.userinterface.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user, kept in SharedPreferences. The fields are read with load() and written with
 * save(); a task also hands one over (not saved) with the user info the server returns.
 */
public class UserSession
{
    private static final String PREFS = "user_session";
    /**
     * The value of imageLimit before load() and whenever the stored key is absent.
     */
    private static final int DEFAULT_IMAGE_LIMIT = 3;

    private Context context;
    private boolean loggedIn;
    private String email;
    private String password;
    private String name;
    private String mobile;
    private String cityId;
    private String levelName;
    private int levelId;
    private String token;
    private String userId;
    private int imageLimit = DEFAULT_IMAGE_LIMIT;

    public UserSession(Context context)
    {
        // Keeps the application context, not the one passed in; every read and write goes through
        // it.
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void load()
    {
        // Absent keys give "" for strings, false, 0 for levelId and DEFAULT_IMAGE_LIMIT, which is
        // also what a fresh install or clear() leaves.
        SharedPreferences prefs = prefs();
        loggedIn = prefs.getBoolean("loggedIn", false);
        email = prefs.getString("email", "");
        password = prefs.getString("password", "");
        name = prefs.getString("name", "");
        mobile = prefs.getString("mobile", "");
        cityId = prefs.getString("cityId", "");
        levelName = prefs.getString("levelName", "");
        levelId = prefs.getInt("levelId", 0);
        token = prefs.getString("token", "");
        userId = prefs.getString("userId", "");
        imageLimit = prefs.getInt("imageLimit", DEFAULT_IMAGE_LIMIT);
    }

    public void save()
    {
        // All fields go in one editor. apply() updates the in-memory preferences at once and
        // writes the file in the background, so a load() right after sees the new values.
        prefs().edit()
                .putBoolean("loggedIn", loggedIn)
                .putString("email", email)
                .putString("password", password)
                .putString("name", name)
                .putString("mobile", mobile)
                .putString("cityId", cityId)
                .putString("levelName", levelName)
                .putInt("levelId", levelId)
                .putString("token", token)
                .putString("userId", userId)
                .putInt("imageLimit", imageLimit)
                .apply();
    }

    /** Forgets the user (in memory and in storage), as on log out. */
    public void clear()
    {
        prefs().edit().clear().apply();
        // Reloading after the wipe resets every field to load()'s defaults, so imageLimit returns
        // to 3 rather than 0.
        load();
    }

    private SharedPreferences prefs()
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn)
    {
        this.loggedIn = loggedIn;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMobile()
    {
        return mobile;
    }

    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }

    public String getCityId()
    {
        return cityId;
    }

    public void setCityId(String cityId)
    {
        this.cityId = cityId;
    }

    public String getLevelName()
    {
        return levelName;
    }

    public void setLevelName(String levelName)
    {
        this.levelName = levelName;
    }

    public int getLevelId()
    {
        return levelId;
    }

    public void setLevelId(int levelId)
    {
        this.levelId = levelId;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public int getImageLimit()
    {
        return imageLimit;
    }

    public void setImageLimit(int imageLimit)
    {
        this.imageLimit = imageLimit;
    }
}
