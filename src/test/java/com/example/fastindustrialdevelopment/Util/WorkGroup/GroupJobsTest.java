/*
 * Runs each work-group job end to end through GroupAppDriver: every test signs in with its own
 * email, opens the group list from the main screen's drawer and then works the screens as a user
 * would. Results are checked in up to three places: the visible list rows, the Storage folder read
 * through remote(), and the Firestore collections read through documents(). The tests expect a
 * group id to be the device id plus the upper-cased group name with its space written as G, so
 * each test rebuilds the expected id from the name it typed.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import static com.example.fastindustrialdevelopment.Util.WorkGroup.GroupAppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.grafcetstudio.R;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** The work-group jobs, each from the app's start, signed in through the Firebase stand-in. */
public class GroupJobsTest extends GroupTestBase {

    @Test
    public void groupListSeedsTheForumAndDeleteAllEmptiesIt() {
        // A fresh account's list holds one seeded row, the forum, before any group is created or
        // joined.
        GroupActivityList list = openGroups(signIn("list1@example.org"));
        ListView rows = groupList(list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("LPTECH FORUM", rowName(rows, 0));

        // Deleting all asks twice, so both Yes answers are needed before the rows go, and the
        // progress dialog must be dismissed once the work is done.
        list.allDeleted(null);
        answer(true);
        answer(true);
        assertEquals(0, groupList(list).getAdapter().getCount());
        assertFalse(list.progressDialog.isShowing());
    }

    @Test
    public void createUploadsInfoAndPictureAndListsTheGroup() throws Exception {
        GroupActivityList list = openGroups(signIn("create1@example.org"));
        // The typed name comes back upper-cased, which is why later lookups use "LINE ONE".
        createGroup(list, "Line one", "Packaging line", true);

        String id = FIDFirebaseMessagingService.deviceId + "LINEGONE";
        // info.txt holds four lines in order: name, id, a fixed 1234, description; LINEGONE is
        // LINE ONE with its space as G.
        assertEquals(Arrays.asList("LINE ONE", id, "1234", "Packaging line"),
                FileUtils.readLines(remote("Group/" + id + "/data/info.txt"), "UTF-8"));
        // The camera photo was a 64 by 48 red JPEG, so a non-empty file shows the picture reached
        // Storage under the group name.
        assertTrue(remote("Group/" + id + "/data/LINE ONE.jpg").length() > 0);
        ListView rows = groupList(list);
        assertEquals("Packaging line", ((WorkItem) rows.getAdapter().getItem(rowOf(rows, "LINE ONE"))).getSubtitle());
    }

    @Test
    public void joinByIdShowsThePictureAndAddsTheGroup() throws Exception {
        GroupActivityList list = openGroups(signIn("join1@example.org"));
        // Lays out the other member's group in Storage before the query, so the join screen has an
        // info.txt and a picture to fetch.
        remoteGroup(storage.getRoot(), "FRIEND1TEAMGB", "TEAM B", "Shared cell");

        JoinGroupActivity join = queryGroup(list, "FRIEND1TEAMGB");
        // The query downloads the picture to the app's local group image file, whose text matches
        // what remoteGroup wrote.
        File picture = AddGroupActivity.getGroupImageFile(join, "TEAM B");
        assertEquals("picture of TEAM B", FileUtils.readFileToString(picture, "UTF-8"));
        assertEquals(Uri.fromFile(picture), GroupPictureShadow.pictureOf(join.findViewById(R.id.imageView1)));
        assertTrue(join.findViewById(R.id.JoinGroup).isEnabled());

        join.JoinGroup(null);
        returnTo(list, join);
        ListView rows = groupList(list);
        assertEquals("Shared cell", ((WorkItem) rows.getAdapter().getItem(rowOf(rows, "TEAM B"))).getSubtitle());
    }

    @Test
    public void ownerEditsTheDescriptionInSettings() throws Exception {
        GroupActivityList list = openGroups(signIn("settings1@example.org"));
        createGroup(list, "Cell two", "Old text", false);
        ListView rows = groupList(list);
        // A long press on a row opens AddGroupActivity as that group's settings rather than as a
        // new group.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, rowOf(rows, "CELL TWO"), 0);
        AddGroupActivity settings = child(list, AddGroupActivity.class);
        ((EditText) settings.findViewById(R.id.editText2)).setText("New text");
        settings.findViewById(R.id.button2).performClick();
        idle();
        returnTo(list, settings);

        rows = groupList(list);
        assertEquals("New text", ((WorkItem) rows.getAdapter().getItem(rowOf(rows, "CELL TWO"))).getSubtitle());
        String id = FIDFirebaseMessagingService.deviceId + "CELLGTWO";
        // Index 3 of info.txt is the description, so the remote copy is rewritten too, under the
        // unchanged id.
        assertEquals("New text", FileUtils.readLines(remote("Group/" + id + "/data/info.txt"), "UTF-8").get(3));
    }

    @Test
    public void chatSendsShowsPolledMessagesCopiesAndDeletes() throws Exception {
        GroupActivityList list = openGroups(signIn("chat1@example.org"));
        createGroup(list, "Chat room", "Talk", false);
        GroupMainActivity chat = openGroup(list, "CHAT ROOM");
        String id = FIDFirebaseMessagingService.deviceId + "CHATGROOM";

        ((EditText) chat.findViewById(R.id.editText1)).setText("hello team");
        // Sends the own message; messageFrom then adds bob's as another member would, and the poll
        // must show both.
        chat.sendMsg(null);
        idle();
        messageFrom(id, "bob", "see https://example.org/plan");
        awaitMessages(chat, 2);

        ListView messages = chat.findViewById(R.id.listView2);
        // Context item 200 on row 1 copies that message's text to the clipboard.
        chat.onContextItemSelected(contextItem(200, messages, 1));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("see https://example.org/plan", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 100 on row 0 deletes the own message after Yes; Firestore keeps only bob's, and the
        // next poll shrinks the list to one.
        chat.onContextItemSelected(contextItem(100, messages, 0));
        answer(true);
        assertEquals(1, documents(id).size());
        assertEquals("bob", documents(id).get(0).get("from"));
        awaitMessages(chat, 1);
    }

    @Test
    public void reopenedChatStoresEachMessageOnceOpensTheTappedLinkAndEmptiesAfterTheLastDelete() throws Exception {
        GroupActivityList list = openGroups(signIn("reopen1@example.org"));
        createGroup(list, "Link room", "Links", false);
        String id = FIDFirebaseMessagingService.deviceId + "LINKGROOM";
        // The message is in Firestore before the chat opens, so the first poll finds it.
        messageFrom(id, "bob", "see https://example.org/plan");
        GroupMainActivity chat = openGroup(list, "LINK ROOM");
        awaitMessages(chat, 1);
        // itemID is the group's local row id, the key GroupMessageStore uses for locally stored
        // messages.
        int rowId = chat.getIntent().getIntExtra("itemID", -1);
        chat.Cancel(null);
        returnTo(list, chat);
        // Destroys the first chat so its 3 s poll timer stops before the same group is opened
        // again.
        controllerOf(chat).pause().stop().destroy();

        chat = openGroup(list, "LINK ROOM");
        awaitMessages(chat, 1);
        // After two openings that poll the same Firestore message, the local store must still hold
        // one row.
        Cursor stored = new GroupMessageStore(chat, rowId).open().queryMessages();
        assertEquals("each message is stored once", 1, stored.getCount());
        stored.close();

        ListView messages = chat.findViewById(R.id.listView2);
        // Tapping a message with a link starts an activity whose data is that link.
        messages.performItemClick(null, 0, 0);
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/plan"), opened.getData());

        chat.onContextItemSelected(contextItem(100, messages, 0));
        answer(true);
        assertTrue(documents(id).isEmpty());
        awaitMessages(chat, 0);
    }

    @Test
    public void sharedProjectIsListedOpenedInTheEditorAndDeletedByTheOwner() throws Exception {
        MainActivity main = signIn("share1@example.org");
        newProject(main, "Conveyor");
        // Marks the first step block of the new project so the uploaded copy can be told apart
        // from later edits.
        main.ioFragment.surface.stepBlocks.get(0).label = "MOTOR";
        GroupActivityList list = openGroups(main);
        createGroup(list, "Work shop", "Projects", false);
        GroupMainActivity group = openGroup(list, "WORK SHOP");
        String id = FIDFirebaseMessagingService.deviceId + "WORKGSHOP";

        group.uploadProjet(null);
        idle();
        assertTrue(dialogMessages().contains(group.getString(R.string.Successful)));
        ListView projects = group.findViewById(R.id.listView1);
        assertEquals(1, projects.getAdapter().getCount());
        assertEquals("Conveyor", ((WorkItem) projects.getAdapter().getItem(0)).getProjectName());

        // Changes the label after the upload; seeing MOTOR again after opening proves the editor
        // loaded the shared copy.
        main.ioFragment.surface.stepBlocks.get(0).label = "CHANGED";
        projects.performItemClick(null, 0, 0);
        // Opening a project finishes the group and list screens with results, handed back in
        // order, group to list then list to main, before waiting for the loader thread.
        returnTo(list, group);
        returnTo(main, list);
        awaitRestorer();
        assertEquals("Conveyor", MainActivity.currentProjectName);
        assertEquals("MOTOR", main.ioFragment.surface.stepBlocks.get(0).label);

        // Item 400 deletes the shared project; for the owner the Firestore document goes.
        group.onContextItemSelected(contextItem(400, projects, 0));
        answer(true);
        assertTrue(documents(id + "Projets").isEmpty());
    }

    @Test
    public void ownerDeletesTheGroupEverywhere() throws Exception {
        GroupActivityList list = openGroups(signIn("delete1@example.org"));
        createGroup(list, "Old line", "Closed", true);
        String id = FIDFirebaseMessagingService.deviceId + "OLDGLINE";
        File picture = AddGroupActivity.getGroupImageFile(list, "OLD LINE");
        assertTrue(picture.exists() && remote("Group/" + id + "/data/OLD LINE.jpg").exists());

        ListView rows = groupList(list);
        // Builds the row view to reach its delete button; an owned group needs two Yes answers and
        // goes from the list, the device and Storage.
        rows.getAdapter().getView(rowOf(rows, "OLD LINE"), null, rows).findViewById(R.id.delete).performClick();
        answer(true);
        answer(true);
        assertEquals(-1, rowOf(groupList(list), "OLD LINE"));
        assertFalse(picture.exists());
        assertFalse(remote("Group/" + id + "/data/info.txt").exists());
        assertFalse(remote("Group/" + id + "/data/OLD LINE.jpg").exists());
    }

    @Test
    public void pushMessagesAsTheServiceHandlesThem() throws Exception {
        MainActivity main = signIn("push1@example.org");
        FIDFirebaseMessagingService service = Robolectric.buildService(FIDFirebaseMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);

        // A body starting with NEW UPDATE: is saved without that prefix in data3.encrypted and
        // shown whole as the notification text.
        service.onMessageReceived(push("NEW UPDATE: version 2 is out"));
        assertEquals("version 2 is out", StorageHelper.readDatabaseFile(main, "data3.encrypted"));
        assertEquals("NEW UPDATE: version 2 is out", bigText(notifications));

        // The licence push names this device and 30 days; the stored expiry must lie between the
        // time before the call and the time after it, each plus 30 days.
        long before = System.currentTimeMillis();
        String licence = "NEW LICENCE " + FIDFirebaseMessagingService.deviceId + " days 30";
        service.onMessageReceived(push(licence));
        idle();
        long expiry = Long.parseLong(StorageHelper.readDatabaseFile(main, "data1.encrypted"));
        assertTrue(expiry >= before + TimeUnit.DAYS.toMillis(30) && expiry <= System.currentTimeMillis() + TimeUnit.DAYS.toMillis(30));
        assertTrue(bigText(notifications).contains(main.getString(R.string.YourapplicationisnowActive)));
        assertEquals(licence, ShadowToast.getTextOfLatestToast());

        // Any other body is shown as the notification text under the fixed big title.
        service.onMessageReceived(push("Meeting at 10"));
        assertEquals("Meeting at 10", bigText(notifications));
        assertEquals("Grafcet Studio", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE_BIG));
    }
}
