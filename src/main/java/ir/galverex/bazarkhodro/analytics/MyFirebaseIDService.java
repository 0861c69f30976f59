/*
 * Handles Firebase instance ID token refreshes: onTokenRefresh reads the current token from
 * FirebaseInstanceId, logs it under the FirebaseIDService tag and passes it to saveToken.
 */
package ir.galverex.bazarkhodro.analytics;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIDService", "Refreshed token: " + refreshedToken);

        saveToken(refreshedToken);
    }

    private void saveToken(String refreshedToken) {
    }
}
