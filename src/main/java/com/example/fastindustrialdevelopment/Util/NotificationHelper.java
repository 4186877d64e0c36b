/*
 * Builds and posts high-priority big-text notifications on the channel whose id the constructor
 * receives, and registers that channel at construction on API 26 and later. Three posting methods
 * share the same setup: default notification sound, a vibration pattern, auto-cancel and a
 * full-screen intent. They differ in what they show and where a tap leads. showGroupNotification
 * opens GroupMainActivity for the first stored group, while the other two use an empty Intent.
 * Each one posts with id 0, so a new notification from this app replaces one still shown under
 * that id.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.example.fastindustrialdevelopment.Util.WorkGroup.GroupDatabase;
import com.example.fastindustrialdevelopment.Util.WorkGroup.GroupMainActivity;
import com.grafcetstudio.R;

public class NotificationHelper {

    private final Context context;
    /**
     * This field is per instance, so each helper posts to the id it was constructed with.
     */
    private String channelId = "Forum";


    /**
     * channelId must be assigned before createNotificationChannel runs, because the channel is
     * registered under it.
     */
    public NotificationHelper(Context context, String id)
    {
        this.context = context;
        channelId = id;
        createNotificationChannel();

    }

    /**
     * Creating a channel that already exists under the same id does not add a second one, so
     * building several helpers with one id leaves a single channel.
     */
    private void createNotificationChannel() {
        // Create the notification channel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every channel this helper registers uses the same name and description strings; only
            // the id varies.
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final String NOTIFICATION_CHANNEL_NAME = "Notification channel name";
            final String NOTIFICATION_CHANNEL_DESC = "Notification channel description";
            final NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, importance);
            channel.setDescription(NOTIFICATION_CHANNEL_DESC);

            // Register the channel with the system
            final NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    public void showNotification(String title, String additionalInfo, String message)
    {
        Intent intent = new Intent();
        // The bare Intent names no target, and its PendingIntent serves as the full-screen intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();

        // additionalInfo becomes the expanded title, title is used only as ticker text, and
        // message fills both the expanded text and the collapsed content text.
        inboxStyle.setBigContentTitle(additionalInfo);

        inboxStyle.bigText(message);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The pattern is in milliseconds: wait 0, vibrate 500, pause 200, vibrate 500.
        long[] pattern = new long[] { 0, 500, 200, 500 };

        mBuilder.setVibrate(pattern);
        mBuilder.setSound(alarmSound);
        mBuilder.setContentText(message);
        mBuilder.setTicker(title);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(inboxStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.lptech_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.grafcet_studio_logo_icon));
        // On API 26 and later, the channel's IMPORTANCE_DEFAULT applies instead of this priority.
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        mBuilder.setFullScreenIntent(contentIntent, true);

        final Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);

    }


    /**
     * Expects queryGroups to return at least one row. The first row's _id, name, description,
     * group_id and group_password fill the extras that GroupMainActivity receives.
     */
    public void showGroupNotification(String title, String additionalInfo, String message)
    {
        GroupDatabase groupHelper = new GroupDatabase(context);
        Cursor cursor = null;
        int id;
        String name;
        String description;
        String createdBy;
        String activePassword;

        groupHelper.open();
        cursor = groupHelper.queryGroups();
        cursor.moveToFirst();
        groupHelper.close();

        id = cursor.getInt(cursor.getColumnIndex("_id"));
        name = cursor.getString(cursor.getColumnIndex("name"));
        description = cursor.getString(cursor.getColumnIndex("description"));
        createdBy = cursor.getString(cursor.getColumnIndex("group_id"));
        activePassword = cursor.getString(cursor.getColumnIndex("group_password"));
        cursor.close();

        // A tap or the full-screen launch opens the group screen with these extras.
        Intent intent = new Intent(context, GroupMainActivity.class);
        intent.putExtra("itemID", id);
        intent.putExtra("name",name);
        intent.putExtra("description", description);
        intent.putExtra("groupID", createdBy);
        intent.putExtra("groupPassword",activePassword);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();

        inboxStyle.setBigContentTitle(additionalInfo);

        inboxStyle.bigText(message);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        long[] pattern = new long[] { 0, 500, 200, 500 };

        mBuilder.setVibrate(pattern);
        mBuilder.setSound(alarmSound);
        mBuilder.setContentText(message);
        mBuilder.setTicker(title);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(inboxStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.lptech_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.grafcet_studio_logo_icon));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        mBuilder.setFullScreenIntent(contentIntent, true);

        final Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }


    /**
     * Works like showNotification, except that title serves as both the expanded title and the
     * ticker, and the large icon is app_icon.
     */
    public void showDefaultNotification(String title, String message)
    {
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        NotificationCompat.BigTextStyle inboxStyle = new NotificationCompat.BigTextStyle();

        inboxStyle.setBigContentTitle(title);

        inboxStyle.bigText(message);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        long[] pattern = new long[] { 0, 500, 200, 500 };

        mBuilder.setVibrate(pattern);
        mBuilder.setSound(alarmSound);
        mBuilder.setContentText(message);
        mBuilder.setTicker(title);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(inboxStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(R.drawable.lptech_icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.app_icon));
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        mBuilder.setFullScreenIntent(contentIntent, true);

        final Notification notification = mBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);
    }


}
