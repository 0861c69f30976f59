// Stand-in for Firebase's instance-ID service (not served by any registry here): a plain service whose
// onTokenRefresh is called when the token changes; here a test or a try calls it itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
