/*
 * Turns each incoming Firebase push message into a system notification titled with the app name. A
 * message that carries a data map becomes a NotificationItem built from its id, title and date
 * keys. That item rides in an intent for NotificationDetailsActivity, wrapped in a PendingIntent,
 * and its title becomes the notification text. A message without data uses its notification
 * payload's title and gets no tap action. The notification is posted with the sender as its tag
 * and a random id.
 */
package ir.galverex.bazarkhodro.analytics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.galverex.bazarkhodro.R;
import ir.galverex.bazarkhodro.model.NotificationItem;
import ir.galverex.bazarkhodro.userinterface.notifications.NotificationDetailsActivity;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
   @Override
   public void onMessageReceived(RemoteMessage remoteMessage) {
      // Every failure is logged and no notification is shown. This includes a message with no
      // data and no notification payload, where getNotification() returns null.
      try {
         String message = null;
         PendingIntent resultPendingIntent = null;
         Map<String, String> data = remoteMessage.getData();
         // Keys missing from the map come back from get as null and are passed into the item
         // unchanged.
         if (data != null && data.size() != 0) {
            NotificationItem notificationItem = new NotificationItem(data.get("id"));
            notificationItem.setTitle(data.get("title"));
            notificationItem.setDate(data.get("date"));

            Intent intent = new Intent(this, NotificationDetailsActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, an existing details activity is reused and anything
            // above it is cleared. NEW_TASK lets the start come from outside an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
               Intent.FLAG_ACTIVITY_SINGLE_TOP |
               Intent.FLAG_ACTIVITY_NEW_TASK);
            // The item travels as an extra under the key notificationItem, so it must be
            // Serializable or Parcelable for this call to compile.
            intent.putExtra("notificationItem", notificationItem);


            // The request code is the clock in milliseconds (its low 32 bits), so each message
            // gets its own intent. With FLAG_UPDATE_CURRENT, an existing intent with the same
            // code gets these extras.
            int requestCode = (int) System.currentTimeMillis();
            resultPendingIntent = PendingIntent.getActivity(
               getApplicationContext(),
               requestCode,
               intent,
               PendingIntent.FLAG_UPDATE_CURRENT
            );
            message = notificationItem.getTitle();
         } else {
            message = remoteMessage.getNotification().getTitle();
         }

         NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
         mBuilder
            .setContentTitle(getString(R.string.app_name))
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH);


         String topic = remoteMessage.getFrom();
         Random r = new Random();
         // Ids fall in 0 to 999. A later message from the same sender that draws the same id
         // replaces the earlier notification, because tag and id together identify it.
         int notificationId = r.nextInt(1000);
         NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
         mNotifyMgr.notify(topic, notificationId, mBuilder.build());
      }catch (Exception ee) {
         Log.e("FirebaseMsgService", "push message not shown", ee);
      }
   }
}
