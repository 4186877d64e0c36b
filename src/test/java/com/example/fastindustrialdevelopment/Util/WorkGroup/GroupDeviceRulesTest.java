/*
 * Checks rules that span the device rather than one group. These cover how
 * FIDFirebaseMessagingService handles push bodies, how LPtechForumService copies a fixed forum
 * collection into GroupMessageStore, and how SignInActivity allows one account per device. Each
 * test starts signed out, with its own temporary Storage folder, through freshStart. Pushes are
 * handed straight to onMessageReceived, and services are built with Robolectric's
 * ServiceController, so their lifecycle is driven by hand and each forum service is destroyed
 * before its results are read. Some tests set static fields of FIDFirebaseMessagingService, such
 * as deviceId, directly.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import static com.example.fastindustrialdevelopment.Util.WorkGroup.GroupAppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.example.fastindustrialdevelopment.Firebase.SignInActivity;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.grafcetstudio.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The device-wide rules: push messages for this device only, the forum sync, one account a device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupPictureShadow.class)
public class GroupDeviceRulesTest {

    /**
     * Each test gets a fresh folder as the Storage root, so files written by one test are not seen
     * by the next.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this NotificationManager records every notification the services post; tests
     * read it by id 0 or as a whole.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void signedOut() throws Exception {
        freshStart(storage.getRoot());
    }

    @Test
    public void anotherDevicesLicenceAndDeviceCommandsChangeNothing() {
        signIn("device1@example.org");
        FIDFirebaseMessagingService service = Robolectric.buildService(FIDFirebaseMessagingService.class).create().get();
        // The three bodies are a licence for a different device id and two device commands.
        // Afterwards the licence file must still read "0" and no notification may be posted.
        service.onMessageReceived(push("NEW LICENCE otherdevice42 days 5"));
        service.onMessageReceived(push("DEVICE:" + FIDFirebaseMessagingService.deviceId + "ON"));
        service.onMessageReceived(push("ALL DEVICE OFF"));
        assertEquals("no licence written", "0", StorageHelper.readDatabaseFile(app, "data1.encrypted"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aLicenceArrivingBeforeTheMainScreenStillNotifiesInTheForeground() {
        // Clearing messageHandler and setting deviceId by hand gives the state before MainActivity
        // has run. The licence body names that same id, so this time the licence applies.
        FIDFirebaseMessagingService.messageHandler = null;
        FIDFirebaseMessagingService.deviceId = "device77";
        FIDFirebaseMessagingService service = Robolectric.buildService(FIDFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("NEW LICENCE device77 days 3"));
        // The licence file now holds a millisecond time later than now. The foreground
        // notification id must not be 0, because Android rejects startForeground with id 0.
        assertTrue(Long.parseLong(StorageHelper.readDatabaseFile(app, "data1.encrypted")) > System.currentTimeMillis());
        assertTrue(bigText(notifications).contains(app.getString(R.string.YourapplicationisnowActive)));
        assertNotEquals("a foreground id Android accepts", 0, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void theForumSyncStartsWithTheAppAndStoresAndNotifiesOthersMessages() throws Exception {
        signIn("forum1@example.org");
        Intent started = null;
        // Signing in opened MainActivity, which starts services. The loop drains every
        // started-service intent and keeps the one for LPtechForumService, so the service can be
        // rebuilt from that exact intent.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (LPtechForumService.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        assertNotNull("the main screen starts the forum sync", started);
        // System.nanoTime makes the text unique, so a row left by an earlier test cannot satisfy
        // the checks.
        String text = "forum news " + System.nanoTime();
        messageFrom("LPTECHLPTECHLPTECHLPTECHGFORUM", "alice", text);

        // Two start commands reach the same service instance. The loop then waits up to 100 times
        // 20 ms (about 2 s) for notification 0, idling the main looper so posted work runs.
        ServiceController<LPtechForumService> forum = Robolectric.buildService(LPtechForumService.class, started).create().startCommand(0, 1).startCommand(0, 2);
        for (int i = 0; i < 100 && shadowOf(notifications).getNotification(0) == null; i++) {
            Thread.sleep(20);
            idle();
        }
        // The service is destroyed before the checks. Both the notification text and the last row
        // of the store opened with 1 must be the message just seeded.
        forum.destroy();
        assertEquals(text, shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Cursor stored = new GroupMessageStore(app, 1).open().queryMessages();
        stored.moveToLast();
        assertEquals(text, stored.getString(stored.getColumnIndex(GroupMessageStore.NAME)));
        stored.close();
    }

    @Test
    public void aPushWithOnlyADataPartIsIgnored() {
        signIn("data1@example.org");
        FIDFirebaseMessagingService service = Robolectric.buildService(FIDFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        // The push carries only a custom data key and none of the keys push() sets, so the service
        // must post nothing.
        data.putString("update", "soon");
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aRestartedForumSyncStoresOnlyTheNewMessagesAlsoWhenTheNewestIsOwn() throws Exception {
        signIn("forum2@example.org");
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (LPtechForumService.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        String forum = "LPTECHLPTECHLPTECHLPTECHGFORUM";
        String first = "first " + System.nanoTime();
        messageFrom(forum, "alice", first);
        // The first sync's result becomes the baseline, whatever rows were already in the store.
        List<String> before = syncForum(started, first);

        String second = "second " + System.nanoTime();
        String own = "own " + System.nanoTime();
        messageFrom(forum, "alice", second);
        // The sender is the local part of the signed-in address, so the newest message is this
        // user's own.
        messageFrom(forum, "forum2", own);
        // The expected list is the baseline followed by the two new texts in the order they were
        // sent. A duplicated, missing or reordered row makes the equality fail.
        List<String> expected = new ArrayList<>(before);
        expected.addAll(Arrays.asList(second, own));
        assertEquals(expected, syncForum(started, own));
    }

    /** A new forum service syncs until this text is stored (or 2 s pass), then stops; the stored texts. */
    private List<String> syncForum(Intent started, String awaited) throws Exception {
        // Unlike the forum test above, only one start command is sent. The texts are read once
        // before waiting, so a text that is already stored ends the loop at once.
        ServiceController<LPtechForumService> forum = Robolectric.buildService(LPtechForumService.class, started).create().startCommand(0, 1);
        List<String> texts = storedForumTexts();
        // The wait is at most 100 tries of 20 ms. If the text never arrives, the list is returned
        // as it is and the caller's assertion fails instead.
        for (int i = 0; i < 100 && !texts.contains(awaited); i++) {
            Thread.sleep(20);
            idle();
            texts = storedForumTexts();
        }
        forum.destroy();
        return texts;
    }

    private List<String> storedForumTexts() {
        // A fresh store is opened on each call, and both the cursor and the store are closed
        // before returning. Every row's NAME column is collected in cursor order.
        GroupMessageStore store = new GroupMessageStore(app, 1).open();
        Cursor stored = store.queryMessages();
        List<String> texts = new ArrayList<>();
        while (stored.moveToNext()) texts.add(stored.getString(stored.getColumnIndex(GroupMessageStore.NAME)));
        stored.close();
        store.close();
        return texts;
    }

    @Test
    public void aSecondAccountOnThisDeviceIsRefusedAndTheFirstLetIn() throws Exception {
        signIn("first1@example.org");
        String device = FIDFirebaseMessagingService.deviceId;
        // Seeds the APP DATA document keyed by this device id with the first account's local part.
        // Later sign-ins on this device are checked against this record.
        FirebaseFirestore.getInstance().collection("APP DATA").document(device + "_data5")
                .set(Collections.<String, Object>singletonMap("value", "first1"));
        signOut();
        FIDFirebaseMessagingService.deviceId = null; // a new process
        // Drains the activities started so far, so the null check below sees only what the refused
        // sign-in starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }

        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        submit(signIn, "second1@example.org");
        // The second account gets the one-account dialog and no activity starts. The first
        // account, submitted again in the same activity, reaches MainActivity.
        assertEquals(signIn.getString(R.string.vousnavezdroitaunseulcompte), dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());

        submit(signIn, "first1@example.org");
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
