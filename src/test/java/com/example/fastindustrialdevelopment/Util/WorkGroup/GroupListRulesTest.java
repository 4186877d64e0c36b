/*
 * Checks the limits the group list keeps: a name with special characters is refused, a join by an
 * unknown or already listed id is refused, a joined group's settings are read-only, and deletes
 * remove remote data only for the user's own groups. Each test works the screens through
 * GroupAppDriver and then inspects the list, the local message store, local picture files, Storage
 * and Firestore.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import static com.example.fastindustrialdevelopment.Util.WorkGroup.GroupAppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.grafcetstudio.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** The rules the group list rests on: names and ids, who may change a group, what deleting removes. */
public class GroupListRulesTest extends GroupTestBase {

    @Test
    public void aNameWithSpecialCharactersGetsNeitherPictureNorGroup() {
        GroupActivityList list = openGroups(signIn("names1@example.org"));
        // Walks to AddGroupActivity by hand rather than through createGroup, so it can stop before
        // any photo or Ok.
        list.onClick_add(null);
        AddGroupMenu menu = child(list, AddGroupMenu.class);
        menu.Cancel(null);
        returnTo(list, menu);
        AddGroupActivity add = child(list, AddGroupActivity.class);
        ((EditText) add.findViewById(R.id.editText1)).setText("Line#1");
        // Drains every start recorded so far, so the assertNull below sees only what the camera
        // button starts.
        while (shadowOf(add).getNextStartedActivityForResult() != null) { }

        // The camera button refuses a name with # and shows a toast instead of starting the
        // camera.
        add.findViewById(R.id.button1).performClick();
        assertEquals(add.getString(R.string.Writegroupenamebefore), ShadowToast.getTextOfLatestToast());
        assertNull("no camera", shadowOf(add).getNextStartedActivityForResult());

        // Ok refuses the name too: the screen stays open and no Group folder appears in Storage.
        add.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(add.getString(R.string.ErrorMakesurenameiscorrectcharacter), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertFalse(remote("Group").exists());
    }

    @Test
    public void joinRefusesAnUnknownIdAndAGroupAlreadyListed() {
        GroupActivityList list = openGroups(signIn("ids1@example.org"));
        // No info.txt exists for this id, so the dialog says the group does not exist, JoinGroup
        // stays disabled and Query stays usable for another try.
        JoinGroupActivity join = queryGroup(list, "NOBODY1NOGROUP");
        assertEquals(join.getString(R.string.thisgroupdoesntexist), dialogMessage());
        assertFalse(join.findViewById(R.id.JoinGroup).isEnabled());
        assertTrue("query again", join.findViewById(R.id.button2).isEnabled());

        ((EditText) join.findViewById(R.id.editText1)).setText("LPTECHLPTECHLPTECHLPTECHGFORUM");
        // This id is answered with the already-exists message, and join stays disabled.
        join.findViewById(R.id.button2).performClick();
        idle();
        assertEquals(join.getString(R.string.ThisgroupalreadyexistThank), dialogMessage());
        assertFalse(join.findViewById(R.id.JoinGroup).isEnabled());
    }

    @Test
    public void settingsOfAnotherMembersGroupOnlyShowIt() throws Exception {
        GroupActivityList list = openGroups(signIn("readonly1@example.org"));
        remoteGroup(storage.getRoot(), "FRIEND2PRESSGSHOP", "PRESS SHOP", "Their group");
        joinGroup(list, "FRIEND2PRESSGSHOP");
        ListView rows = groupList(list);
        // A long press on a joined group opens its settings read-only: the action reads Actualize
        // and the description field is hidden.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, rowOf(rows, "PRESS SHOP"), 0);
        AddGroupActivity settings = child(list, AddGroupActivity.class);

        Button action = settings.findViewById(R.id.button2);
        assertEquals(settings.getString(R.string.Actualize), action.getText().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.editText2).getVisibility());
        // Actualize neither closes the screen nor rewrites the owner's info.txt, whose description
        // line keeps its original text.
        action.performClick();
        idle();
        assertFalse(settings.isFinishing());
        assertEquals("Their group", FileUtils.readLines(remote("Group/FRIEND2PRESSGSHOP/data/info.txt"), "UTF-8").get(3));
    }

    @Test
    public void deleteAllRemovesOwnGroupsAndTheirProjectsRemotelyButOthersOnlyHere() throws Exception {
        GroupActivityList list = openGroups(signIn("wipe1@example.org"));
        createGroup(list, "Mine", "Own", true);
        String mine = FIDFirebaseMessagingService.deviceId + "MINE";
        // Two projects in the own group's Projets collection, which delete-all must remove.
        projectFrom(mine, "wipe1", "Pump");
        projectFrom(mine, "wipe1", "Valve");
        GroupMainActivity chat = openGroup(list, "MINE");
        ((EditText) chat.findViewById(R.id.editText1)).setText("note");
        chat.sendMsg(null);
        idle();
        chat.Cancel(null);
        returnTo(list, chat);
        int rowId = chat.getIntent().getIntExtra("itemID", -1);
        remoteGroup(storage.getRoot(), "FRIEND3THEIRS", "THEIRS", "Not mine");
        joinGroup(list, "FRIEND3THEIRS");
        // Three rows: the seeded forum, the own group and the joined one.
        assertEquals(3, groupList(list).getAdapter().getCount());

        // After two confirmations every row goes; for the own group its messages, projects and
        // Storage files go too, while the joined group keeps its Storage files and loses only its
        // local picture.
        list.allDeleted(null);
        answer(true);
        answer(true);
        assertEquals(0, groupList(list).getAdapter().getCount());
        assertEquals(0, messageCount(list, rowId));
        assertTrue(documents(mine + "Projets").isEmpty());
        assertFalse(remote("Group/" + mine + "/data/info.txt").exists());
        assertFalse(remote("Group/" + mine + "/data/MINE.jpg").exists());
        assertFalse(AddGroupActivity.getGroupImageFile(list, "MINE").exists());
        assertFalse(AddGroupActivity.getGroupImageFile(list, "THEIRS").exists());
        assertTrue(remote("Group/FRIEND3THEIRS/data/info.txt").exists());
    }

    @Test
    public void aMemberDeletesOnlyThisGroupsLocalRowPictureAndMessages() throws Exception {
        GroupActivityList list = openGroups(signIn("leave1@example.org"));
        remoteGroup(storage.getRoot(), "FRIEND4LEFT", "LEFT", "To leave");
        remoteGroup(storage.getRoot(), "FRIEND4KEPT", "KEPT", "To keep");
        // LEFTOVER's id starts with LEFT's id and it is joined first; the test checks it survives
        // LEFT's delete.
        remoteGroup(storage.getRoot(), "FRIEND4LEFTOVER", "LEFTOVER", "Listed first, its id holds LEFT");
        joinGroup(list, "FRIEND4LEFTOVER");
        joinGroup(list, "FRIEND4LEFT");
        joinGroup(list, "FRIEND4KEPT");
        GroupMainActivity chat = openGroup(list, "LEFT");
        // The chat header shows the group's downloaded local picture.
        assertEquals(Uri.fromFile(AddGroupActivity.getGroupImageFile(list, "LEFT")), GroupPictureShadow.pictureOf(chat.findViewById(R.id.profit)));
        ((EditText) chat.findViewById(R.id.editText1)).setText("bye");
        chat.sendMsg(null);
        idle();
        chat.Cancel(null);
        returnTo(list, chat);
        ListView rows = groupList(list);
        int row = rowOf(rows, "LEFT");
        int rowId = chat.getIntent().getIntExtra("itemID", -1);
        assertEquals(1, messageCount(list, rowId));

        // Another member's group needs one Yes; only its local row, messages and picture go.
        rows.getAdapter().getView(row, null, rows).findViewById(R.id.delete).performClick();
        answer(true);
        assertEquals(-1, rowOf(groupList(list), "LEFT"));
        assertTrue(rowOf(groupList(list), "LEFTOVER") >= 0);
        assertEquals(0, messageCount(list, rowId));
        assertFalse(AddGroupActivity.getGroupImageFile(list, "LEFT").exists());
        assertTrue(AddGroupActivity.getGroupImageFile(list, "KEPT").exists());
        // Storage keeps LEFT's info.txt and Firestore keeps the bye message, since leaving touches
        // nothing remote.
        assertTrue(remote("Group/FRIEND4LEFT/data/info.txt").exists());
        assertEquals(1, documents("FRIEND4LEFT").size());
    }

    /**
     * Opens the local message store for a group row id and counts its messages, closing the cursor
     * afterwards.
     */
    private static int messageCount(GroupActivityList list, int rowId) {
        Cursor messages = new GroupMessageStore(list, rowId).open().queryMessages();
        int count = messages.getCount();
        messages.close();
        return count;
    }
}
