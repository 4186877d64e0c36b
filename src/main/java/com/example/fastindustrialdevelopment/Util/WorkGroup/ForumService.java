/*
 * Runs as a started, unbound service that keeps itself in the foreground behind an ongoing
 * notification. onCreate registers the notification channel first, so each later onStartCommand
 * can build a notification on the same channel id and pass it to startForeground; tapping the
 * notification opens SplashScreen.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.example.fastindustrialdevelopment.Util.SplashScreen;
import com.grafcetstudio.R;

public class ForumService extends Service {

	@Override
	public void onCreate()
	{
		createNotificationChannel();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForegroundNotification();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void createNotificationChannel()
	{
		// Notification channels exist only from API 26; on older devices no channel is created and
		// NotificationCompat ignores the id given to the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String CHANNEL_ID = "Channel_Id";
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Notification channel name", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("Notification channel description");

			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
	}
	
	private void startForegroundNotification()
	{
		Intent intent = new Intent(this, SplashScreen.class);
		// Request code 0 and flags 0: the pending intent just launches SplashScreen when the
		// notification is tapped.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

		// Must match the channel id created in createNotificationChannel.
		String CHANNEL_ID = "Channel_Id";
		new androidx.core.app.NotificationCompat.Builder(this,CHANNEL_ID);
		androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this,CHANNEL_ID);
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.grafcet_studio_logo_icon);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText("Service is running background");
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// Id 1 is reused on every start command, so repeated starts replace the same notification
		// instead of adding new ones.
		startForeground(1, notification);
	}
}
