/*
 * Drives the group chat screen through GroupAppDriver and checks what each action leaves behind.
 * Each test signs in, reaches GroupActivityList, and creates or joins a group. It then seeds
 * Firestore with messages or projects, opens GroupMainActivity and checks the dialog text, list
 * counts and Firestore collections that result. Context-menu choices are built with contextItem,
 * so the activity gets the row position the way the framework would hand it over. The connection
 * is cut by clearing the shadow ConnectivityManager's active network.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import static com.example.fastindustrialdevelopment.Util.WorkGroup.GroupAppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.grafcetstudio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The rules chat and shared projects rest on: who may delete, an open project, no connection. */
public class GroupChatRulesTest extends GroupTestBase {

    @Test
    public void aMemberMayDeleteNeitherOthersMessagesAndProjectsNorAll() throws Exception {
        // The group is written into Storage under a made-up id and joined rather than created, so
        // the signed-in user is not its owner. The message and project are seeded before the chat
        // opens, so the first load shows them.
        GroupActivityList list = openGroups(signIn("member1@example.org"));
        remoteGroup(storage.getRoot(), "FRIEND5HALL", "HALL", "Their group");
        joinGroup(list, "FRIEND5HALL");
        messageFrom("FRIEND5HALL", "bob", "mine to keep");
        projectFrom("FRIEND5HALL", "bob", "Lift");
        GroupMainActivity chat = openGroup(list, "HALL");
        awaitMessages(chat, 1);
        ListView messages = chat.findViewById(R.id.listView2);
        ListView projects = chat.findViewById(R.id.listView1);
        assertEquals(1, projects.getAdapter().getCount());

        // Two context items on the message list and two on the project list are each refused with
        // a dialog. The document counts at the end show that neither Firestore collection lost a
        // row.
        chat.onContextItemSelected(contextItem(100, messages, 0));
        assertEquals(chat.getString(R.string.Onlyadministratorcandeleteanyproject), dialogMessage());
        chat.onContextItemSelected(contextItem(300, messages, 0));
        assertEquals(chat.getString(R.string.Youarenotthelandlordofthisgroup), dialogMessage());
        chat.onContextItemSelected(contextItem(400, projects, 0));
        assertEquals(chat.getString(R.string.Onlyadministratorcandeleteanyproject), dialogMessage());
        chat.onContextItemSelected(contextItem(500, projects, 0));
        assertEquals(chat.getString(R.string.Youarenotthelandlordofthisgroup), dialogMessage());
        assertEquals(1, documents("FRIEND5HALL").size());
        assertEquals(1, documents("FRIEND5HALLProjets").size());
    }

    @Test
    public void sharingNeedsAnOpenProject() throws Exception {
        GroupActivityList list = openGroups(signIn("noproject1@example.org"));
        // Creating the group makes this user its owner. The row is found as EMPTY because the name
        // comes back upper-cased, and the Projets collection id is built the same way from
        // deviceId.
        createGroup(list, "Empty", "None", false);
        GroupMainActivity chat = openGroup(list, "EMPTY");
        // No project was created or opened after sign-in, so there is nothing to share, and the
        // Projets collection must stay empty.
        chat.uploadProjet(null);
        idle();
        assertEquals(chat.getString(R.string.CreateOpenaprojetbefore), dialogMessage());
        assertTrue(documents(FIDFirebaseMessagingService.deviceId + "EMPTYProjets").isEmpty());
    }

    @Test
    public void withoutConnectionRefreshClosesItsDialogAndAMessageStaysLocal() throws Exception {
        GroupActivityList list = openGroups(signIn("offline1@example.org"));
        createGroup(list, "Quiet", "Offline", false);
        GroupMainActivity chat = openGroup(list, "QUIET");
        String id = FIDFirebaseMessagingService.deviceId + "QUIET";
        // From here on the connectivity shadow reports no active network for the rest of this
        // test.
        shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        chat.refresh();
        idle();
        // Any ProgressDialog that the offline refresh showed must no longer be showing once the
        // looper has idled.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) assertFalse("no progress dialog left up", dialog.isShowing());
        }

        ((EditText) chat.findViewById(R.id.editText1)).setText("later");
        // Offline, sendMsg shows the no-connection dialog. The message row still appears in the
        // chat list, while the group's Firestore collection stays empty.
        chat.sendMsg(null);
        idle();
        assertEquals(chat.getString(R.string.NoconnectionActiveyourDataorwifi), dialogMessage());
        assertEquals(1, ((ListView) chat.findViewById(R.id.listView2)).getAdapter().getCount());
        assertTrue(documents(id).isEmpty());
    }

    @Test
    public void aMessageArrivingAfterOneKeptOfflineIsStoredLocally() throws Exception {
        GroupActivityList list = openGroups(signIn("offline2@example.org"));
        createGroup(list, "Patchy", "Offline", false);
        String id = FIDFirebaseMessagingService.deviceId + "PATCHY";
        // The first message is seeded before the chat opens. The offline send and the later
        // message then come on top of it.
        messageFrom(id, "bob", "first");
        GroupMainActivity chat = openGroup(list, "PATCHY");
        awaitMessages(chat, 1);
        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) chat.findViewById(R.id.editText1)).setText("later");
        chat.sendMsg(null);
        idle();

        // Putting back the NetworkInfo saved above lets the chat's poll reach Firestore again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        messageFrom(id, "bob", "second");
        // A second GroupMessageStore opened with the chat's own itemID reads the rows the chat
        // wrote. It is polled every 50 ms up to 80 times (about 4 s) until it holds three rows:
        // the first message, the offline one and the second.
        GroupMessageStore store = new GroupMessageStore(chat, chat.getIntent().getIntExtra("itemID", -1)).open();
        int rows = 0;
        for (int i = 0; i < 80 && rows != 3; i++) {
            Thread.sleep(50);
            idle();
            Cursor stored = store.queryMessages();
            rows = stored.getCount();
            // Each cursor is closed before the next query, so the loop does not leave one open per
            // pass.
            stored.close();
        }
        assertEquals("the local store keeps the offline message and the new one", 3, rows);
    }

    @Test
    public void theOwnerDeletesAProjectAfterTheScreenWasResumed() throws Exception {
        GroupActivityList list = openGroups(signIn("resume1@example.org"));
        createGroup(list, "Resumed", "Back again", false);
        String id = FIDFirebaseMessagingService.deviceId + "RESUMED";
        projectFrom(id, "carol", "Mixer");
        GroupMainActivity chat = openGroup(list, "RESUMED");
        ListView projects = chat.findViewById(R.id.listView1);
        assertEquals(1, projects.getAdapter().getCount());

        // Pausing and resuming through the controller the driver kept makes onResume run again
        // before the owner's delete. Answering Yes must then remove the project document.
        controllerOf(chat).pause().resume();
        chat.onContextItemSelected(contextItem(400, projects, 0));
        answer(true);
        assertTrue(documents(id + "Projets").isEmpty());
    }
}
