/*
 * Turns the body text of incoming push notifications into local notifications and stored values.
 * onMessageReceived keeps the message and hands its body to handleMessage, which dispatches on the
 * text's prefix. Device on/off broadcasts are dropped, and an update body is saved to
 * data3.encrypted. A licence for this device saves an expiry time to data1.encrypted and alerts
 * messageHandler, and other text is shown as is. The static deviceId, assigned by SignInActivity,
 * decides which device messages belong to this install.
 */
package com.example.fastindustrialdevelopment.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.grafcetstudio.R;

import java.util.concurrent.TimeUnit;

public class FIDFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Optional listener given the raw message once a licence for this device is stored; null skips
     * that step.
     */
    public  static app.callbacks.MessageListener messageHandler=null;
    /**
     * Uid of the signed-in user; FirestoreDataStore also uses it to name per-device APP DATA
     * documents.
     */
    public static String deviceId;
    /**
     * Latest message, kept so handleMessage can forward it to messageHandler.
     */
    private RemoteMessage remoteMessage;

    private void handleMessage(String text){


        // With deviceId "u1", a body starting "DEVICE:u1ON" or an ALL DEVICE broadcast ends here
        // with no notification.
        if(text.startsWith("DEVICE:"+ deviceId+"ON")||text.startsWith("ALL DEVICE OFF")||text.startsWith("ALL DEVICE ON"))return;

        String title="NEW UPDATE",message="";

        if(text.startsWith("NEW UPDATE")){
            EquationParser equationParser=new EquationParser();
            // The payload is the text after the first colon, trimmed: "NEW UPDATE: abc" gives
            // "abc".
            message=text.substring(text.indexOf(':')+1).trim();
            equationParser.format(message);
            StorageHelper.writeDatabaseFile(this,"data3.encrypted",message);
            createNotificationChannel2();
        }else if(text.startsWith("NEW LICENCE")){
            if(text.contains(deviceId+"")){
                // Days are read from one character past "days": "... days 30" yields 30;
                // non-numeric text makes parseLong throw.
                long days=Long.parseLong(text.substring(text.lastIndexOf("days")+5).trim());
                // Absolute expiry in epoch milliseconds; 30 days adds 2,592,000,000 ms to the
                // current time.
                long licence=System.currentTimeMillis()+TimeUnit.DAYS.toMillis(days);

                EquationParser equationParser=new EquationParser();
                message=""+licence;
                equationParser.format(message);
                StorageHelper.writeDatabaseFile(this,"data1.encrypted",message);

                createNotificationChannel2();
                message=getResources().getString(R.string.NEWLICENCE)+", "+days+" "+
                        getResources().getString(R.string.days)+"!!"+'\n'
                        +getResources().getString(R.string.YourapplicationisnowActive);
                title=getResources().getString(R.string.NEWLICENCE);

                showNotification(title,message);
                if(messageHandler!=null) messageHandler.onMessage(remoteMessage);

            }
            // Licence messages never reach the generic notification below, whether or not they
            // matched this device.
            return;
        }else {
            createNotificationChannel2();
            title="Grafcet Studio";
        }
        showNotification(title,text);
    }
    private void createNotificationChannel2(){
        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String id="messaging";
            String myChannel="Notification ";
            String description="Notification channel description";
            int imp= NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel=new NotificationChannel(id,myChannel,imp);
            notificationChannel.setDescription(description);
            NotificationManager notificationManager=getSystemService(NotificationManager.class);
            // Creating a channel whose id already exists updates it rather than adding another, so
            // repeating this per message still leaves one channel.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        this.remoteMessage=remoteMessage;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages, and notifications without a body, are ignored.
        if (notification == null || notification.getBody() == null) return;
        handleMessage(notification.getBody());
    }


    @Override
    public void onNewToken(String s) {
        Log.d("ContentValues", "Refreshed token: " + s);
    }

    /**
     * Posts an expandable notification on the "messaging" channel under id 0, so each one replaces
     * the last, and puts the service in the foreground with the same content.
     */
    public void showNotification(String title,String message) {
        // Get an instance of the Notification manager
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

        Intent intent = new Intent();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "messaging");
        // Pattern in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500.
        mBuilder.setVibrate(new long[] { 0, 500, 200, 500 });
        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(style);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.lptech_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon));
        // 2 is NotificationCompat.PRIORITY_MAX, which lets devices before API 26 show it as a
        // heads-up notification.
        mBuilder.setPriority(2);
        mBuilder.setFullScreenIntent(pendingIntent, true);

        Notification notification = mBuilder.build();
        mNotificationManager.notify(0,mBuilder.build());
        // Start service in foreground to display notification (id 0 is refused; 1 is the forum's)
        startForeground(2, notification);
    }



}
