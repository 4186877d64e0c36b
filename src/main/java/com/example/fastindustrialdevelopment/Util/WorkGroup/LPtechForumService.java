/*
 * Foreground service that keeps the forum's messages in local message store 1 in step with
 * Firestore. onCreate makes sure the first groups row is the forum, reseeding it otherwise, and
 * builds the sync task. onStartCommand schedules that task once and posts the ongoing
 * notification. On each tick, when the network is connected, syncPaused is false and no load is
 * running, the task loads the forum messages. handleMessages then counts the new ones, notifies
 * for the newest if another user sent it, and appends the new ones in order.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.FirestoreDataStore;
import com.example.fastindustrialdevelopment.Firebase.GroupListCallback;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.NotificationForegroundBroadcastReceiver;
import com.example.fastindustrialdevelopment.Util.NotificationHelper;
import com.grafcetstudio.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LPtechForumService extends Service {

    private GroupDatabase groupDatabase;
    private List<String> userNames;
    private GroupMessageStore messageStore;
    private FirestoreDataStore firebase;
    /**
     * Built in onCreate. A TimerTask can be scheduled only once, so it belongs to the single
     * timer.
     */
    private TimerTask syncTask;
    private Timer timer;
    /**
     * Trimmed contents of data5.encrypted, compared against the sender of the newest message.
     */
    private String currentUser;
    /**
     * True while a load is running, so a tick that arrives before the callback is skipped.
     */
    private boolean syncing;
    /**
     * Static and public, so other code in the process can pause syncing. Ticks still run but load
     * nothing.
     */
    public static boolean syncPaused;
    /**
     * Messages seen on the previous sync, whose size is the baseline for counting new ones. It
     * starts empty, so the first successful sync counts as new only the loaded messages after the
     * newest stored row's text, or every loaded message when that text is not among them.
     */
    private List<Map<String, Object>> messages=new ArrayList<>();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // The channel must exist before startForeground posts a notification on Channel_Id.
        createNotificationChannel();
        try {
            // Runs before the store opens, so a fresh seed has put its placeholder row there
            // before handleMessages first reads the last row.
            checkGroupName();
            messageStore = new GroupMessageStore(this, 1);
            messageStore.open();
        }catch (Exception ignored){

        }

        EquationParser equationParser=new EquationParser();
        String user= StorageHelper.readDatabaseFile(this, "data5.encrypted").trim();
        equationParser.normalize(user);
        currentUser=user;
        firebase=new FirestoreDataStore(getBaseContext());

        syncTask=new TimerTask() {
            @Override
            public void run() {
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                    if (!syncPaused) {
                        if (!syncing) {
                            syncing=true;
                            // The key is the same string that seedGroup stores as the forum's
                            // group_id.
                            firebase.loadGroups("LPTECHLPTECHLPTECHLPTECHGFORUM", new GroupListCallback() {
                                @Override
                                public void onGroupsLoaded(List<Map<String, Object>> employees, List<String> userNames, boolean done) {
                                    // Cleared on every outcome, so the next tick can load again.
                                    syncing=false;

                                    if(done){
                                        // userNames is replaced only when the load succeeds.
                                        LPtechForumService.this.userNames=userNames;
                                        handleMessages(employees);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        super.onCreate();
    }

    /**
     * Seeds the forum when the first row is some other group or the table is empty. On an empty
     * cursor getString throws, and the catch seeds instead.
     */
    private void checkGroupName(){
        groupDatabase = new GroupDatabase(getBaseContext());
        groupDatabase.open();
        Cursor cursor = groupDatabase.queryGroups();
        cursor.moveToFirst();
        try{
            String name=cursor.getString(cursor.getColumnIndex(GroupDatabase.NAME));
            if(!name.equals(GroupActivityList.FORUM_NAME))
                seedGroup();
        }catch (Exception e){
            seedGroup();
        }
        cursor.close();
        groupDatabase.close();
    }

    public void handleMessages(List<Map<String, Object>> employees){
        // Example: 10 messages last time and 12 now give neww 2, so the entries at indices 10 and
        // 11 are inserted.
        int size=employees.size();
        boolean firstSync=messages.isEmpty();
        int neww=size-messages.size();
        // The baseline moves to this list before any check, so a failure below does not make the
        // same entries count as new next time.
        messages=employees;
        if(neww>0) {
            try {
                    Cursor cursor = messageStore.queryMessages();
                    // If the store has no rows, getString throws and the whole update is skipped.
                    // A fresh seed puts one row there.
                    cursor.moveToLast();
                    String lastMessage = cursor.getString(cursor.getColumnIndex(GroupMessageStore.NAME));
                    cursor.close();
                // On the first sync the baseline is empty, so neww would count every message.
                // Instead it counts those after the last stored text, e.g. 5 loaded with a match
                // at index 2 gives 5-1-2=2.
                if (firstSync) {
                    for (int i = size - 1; i >= 0; i--) {
                        if (lastMessage.equals(employees.get(i).get("text").toString())) {
                            neww = size - 1 - i;
                            break;
                        }
                    }
                }
                String message = employees.get(employees.size() - 1).get("text").toString();
                String time = employees.get(employees.size() - 1).get("from").toString();

                // time holds the "from" field. When the text matches the last stored row, nothing
                // is notified or inserted, and messages already counts those entries. When the
                // sender is currentUser, only the notification is skipped.
                if (!lastMessage.equals(message)) {
                    if (!time.equals(currentUser)) {
                        NotificationHelper helper = new NotificationHelper(this, time);
                        String title = "LPTECH FORUM";
                        helper.showGroupNotification(title, time, message);
                    }

                    // Inserts from index size-neww up to the last, oldest first, so the table
                    // keeps the loaded order.
                    while (neww > 0) {
                        String msg = employees.get(size - neww).get("text").toString();
                        String src = employees.get(size - neww).get("from").toString();
                        String t = employees.get(size - neww).get("time").toString().trim();
                        messageStore.insertMessage(msg, src, t);
                        neww--;
                    }
                }
            }catch (Exception e){
            }
        }

    }


    @Override
    public void onDestroy() {
        messageStore.close();
        timer.cancel();
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // The guard keeps repeated start commands from scheduling syncTask again, which a
            // TimerTask does not allow.
            if (timer == null) startSyncTimer();
            startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the contents of the groups table with only the forum row. The forum's name,
     * password, id and description are written as four lines to data6.encrypted.
     */
    private void seedGroup(){
        try{
            groupDatabase.clearGroups();
        }catch (Exception ignored){

        }try{
            String name=GroupActivityList.FORUM_NAME;
            String password="LPTECHLPTECHLPTECHLPTECHGFORUM";
            String id="0000";
            String desc="Helping and working together";
            List<String> data=new ArrayList<>();
            data.add(0,name);
            data.add(1,password);
            data.add(2,id);
            data.add(3,desc);
            // An IOException from this write also skips the groups row and the placeholder message
            // below.
            org.apache.commons.io.FileUtils.writeLines(StorageHelper.getDatabaseFile(this,"data6.encrypted"),data);
            // The third argument fills GROUP_ID, so the forum's group_id is the same string used
            // as the loadGroups key.
            groupDatabase.insertGroup(GroupActivityList.FORUM_NAME,"Helping and working together",password,id);
            // Seeds store 1 with one placeholder row, so handleMessages finds a last message to
            // compare against.
            GroupMessageStore messageStore=new GroupMessageStore(this,1);
            messageStore.open();
            messageStore.insertMessage("LP TECH","msg_source","time");
            messageStore.close();
        }catch (IOException ignored){

        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Channel_Id";
            String description = "LPTECH FORUM service";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, "Notification foreground service", importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void startSyncTimer(){
            timer = new Timer();
            // Runs first at once, then every 120000 ms (two minutes), timed from the scheduled
            // start rather than from the end of the previous run.
            timer.scheduleAtFixedRate(syncTask,0, 120000);

    }

    private void startForegroundNotification() {
        // Tapping the notification sends a broadcast to NotificationForegroundBroadcastReceiver.
        // FLAG_UPDATE_CURRENT reuses the pending intent with request code 1.
        Intent notificationIntent = new Intent(this, NotificationForegroundBroadcastReceiver.class);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, 1, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(this, "Channel_Id");

        notificationBuilder = new NotificationCompat.Builder(this, "Channel_Id");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.grafcet_studio_logo_icon);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Posted with id 1, and the ongoing flag keeps the user from swiping it away.
        startForeground(1, notification);
    }
}
