/*
 * Sets up process-wide services once, when the app process starts: network-state tracking, crash
 * reporting through Fabric with Crashlytics, then Firebase Analytics with collection switched on
 * and a subscription to the messaging topic "all". The two SDK setups sit in separate try blocks.
 * A crash-reporting failure does not stop the Firebase setup, and a Firebase failure is only
 * logged.
 */
package ir.galverex.bazarkhodro.analytics;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import ir.galverex.bazarkhodro.tools.NetworkUtils;

public class AnalyticsApplication extends Application {

    /**
     * Set only in onCreate, so it stays null if getInstance throws.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // the network state, also for a screen opened without MainActivity (a push notification's tap)
        NetworkUtils.init(this);
        try {
            Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().build()).build(),new Crashlytics());
        }catch (Exception exp){

        }

        try {
            // Obtain the FirebaseAnalytics instance.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

            // FireBase Cloud Message
            FirebaseMessaging.getInstance().subscribeToTopic("all");

        }catch (Exception exp){
            Log.d("Firebase", "firebase is not enabled: "+ exp.getMessage());
        }
    }
}
