package com.example.fastindustrialdevelopment.Util.WorkGroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.MainScreenSetup;
import com.example.fastindustrialdevelopment.Firebase.SignInActivity;
import com.example.fastindustrialdevelopment.IOBlockPart.block.WorkspaceRestorer;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.RemoteMessage;
import com.grafcetstudio.R;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

/** Drives the app from its start, signed in through the Firebase stand-in, to the group screens. */
final class GroupAppDriver {

    private GroupAppDriver() {}

    /** Signs the stand-in out, isolates the Storage stand-in's folder and grants the app's permissions. */
    static void freshStart(File storageRoot) throws Exception {
        signOut();
        System.setProperty("firebase.storage.root", storageRoot.getPath());
        MainScreenSetup.prepare(Manifest.permission.CAMERA);
    }

    /** The stand-in forgets who is signed in; the accounts stay. */
    static void signOut() throws Exception {
        Field current = FirebaseAuth.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(FirebaseAuth.getInstance(), null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the email (password "secret") into SignInActivity and presses its button. */
    static void submit(SignInActivity signIn, String email) {
        ((EditText) signIn.findViewById(R.id.fieldEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.fieldPassword)).setText("secret");
        signIn.findViewById(R.id.buttonSignUp).performClick();
        idle();
    }

    /** SignInActivity with this email, then the MainActivity it starts. */
    static MainActivity signIn(String email) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        submit(signIn, email);
        Intent main = shadowOf(signIn).getNextStartedActivity();
        assertNotNull("signed in, the main screen opens", main);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return activity;
    }

    /** The drawer's "new project" item, then a name in the app's own name dialog. */
    static void newProject(MainActivity main, String name) {
        NavigationView navigation = main.findViewById(R.id.navigation_main);
        navigation.getMenu().performIdentifierAction(R.id.new_projet, 0);
        idle();
        Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.findViewById(R.id.button4).performClick();
        idle();
    }

    /** Waits for the editor's project loader thread (WorkspaceRestorer) to end. */
    static void awaitRestorer() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WorkspaceRestorer) thread.join(10000);
        }
        idle();
    }

    /** The drawer's "create_group" item, then the GroupActivityList it starts. */
    static GroupActivityList openGroups(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.navigation_main);
        navigation.getMenu().performIdentifierAction(R.id.create_group, 0);
        idle();
        return child(main, GroupActivityList.class);
    }

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Builds the activity the parent last started for a result; it must be of this class. */
    static <T extends Activity> T child(Activity parent, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull(type.getSimpleName() + " is started", started);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    static ActivityController<?> controllerOf(Activity activity) {
        return controllers.get(activity);
    }

    /** Ends the open chat screens, so their 3 s poll timers stop. */
    static void closeGroups() {
        for (Map.Entry<Activity, ActivityController<?>> open : controllers.entrySet()) {
            if (open.getKey() instanceof GroupMainActivity && !open.getKey().isDestroyed()) open.getValue().pause().stop().destroy();
        }
        controllers.clear();
    }

    /** Hands the finished child's result to its parent, as the system does. */
    static void returnTo(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Creates a group from the list as the owner: add menu, name, description, camera photo, Ok. */
    static void createGroup(GroupActivityList list, String name, String description, boolean photo) {
        list.onClick_add(null);
        AddGroupMenu menu = child(list, AddGroupMenu.class);
        menu.Cancel(null);
        returnTo(list, menu);
        AddGroupActivity add = child(list, AddGroupActivity.class);
        ((EditText) add.findViewById(R.id.editText1)).setText(name);
        ((EditText) add.findViewById(R.id.editText2)).setText(description);
        if (photo) takePhoto(add);
        add.findViewById(R.id.button2).performClick();
        idle();
        returnTo(list, add);
    }

    /** The device's media store: it takes the app's "image/jpg" entry (Robolectric's own refuses it). */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera button, then a JPEG fed back as the camera's result. */
    static void takePhoto(AddGroupActivity add) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        add.findViewById(R.id.button1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(add.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
    }

    static String rowName(ListView list, int position) {
        return ((WorkItem) list.getAdapter().getItem(position)).getProjectName();
    }

    static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (rowName(list, i).equals(name)) return i;
        return -1;
    }

    /** A project shared to the group, as it lands in Firestore. */
    static void projectFrom(String groupId, String from, String name) throws InterruptedException {
        Thread.sleep(2); // the app orders projects by their millisecond time
        Map<String, Object> project = new HashMap<>();
        project.put("groupID", groupId);
        project.put("time", System.currentTimeMillis());
        project.put("from", from);
        project.put("projetName", name);
        project.put("IOPart_ProjetState", "[]");
        project.put("RunPart_ProjetState", "[]");
        project.put("Build2DPart_ProjetState", "[]");
        FirebaseFirestore.getInstance().collection(groupId + "Projets").add(project);
    }

    static List<Map<String, Object>> documents(String collection) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection(collection).get().getResult()) {
            found.add(document.getData());
        }
        return found;
    }

    /** Joins another member's group by id, through the list's add menu. */
    static void joinGroup(GroupActivityList list, String id) {
        JoinGroupActivity join = queryGroup(list, id);
        join.JoinGroup(null);
        returnTo(list, join);
    }

    /** A group another member created, as its files lie in Storage: info.txt and the picture. */
    static void remoteGroup(File storageRoot, String id, String name, String description) throws Exception {
        File data = new File(storageRoot, "Group/" + id + "/data");
        FileUtils.writeLines(new File(data, "info.txt"), Arrays.asList(name, id, "1234", description));
        FileUtils.writeStringToFile(new File(data, name + ".jpg"), "picture of " + name, "UTF-8");
    }

    /** Joins a group by id from the list: add menu, Query, JoinGroup. */
    static JoinGroupActivity queryGroup(GroupActivityList list, String id) {
        list.onClick_add(null);
        AddGroupMenu menu = child(list, AddGroupMenu.class);
        menu.JoinGroup(null);
        returnTo(list, menu);
        JoinGroupActivity join = child(list, JoinGroupActivity.class);
        ((EditText) join.findViewById(R.id.editText1)).setText(id);
        join.findViewById(R.id.button2).performClick();
        idle();
        return join;
    }

    static ListView groupList(GroupActivityList list) {
        return list.findViewById(R.id.listView1);
    }

    /** Opens the group of this row in GroupMainActivity. */
    static GroupMainActivity openGroup(GroupActivityList list, String name) {
        ListView view = groupList(list);
        view.performItemClick(null, rowOf(view, name), 0);
        return child(list, GroupMainActivity.class);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The messages of every dialog shown so far in this test. */
    static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) messages.add(message.getText().toString());
        }
        return messages;
    }

    /** Clicks Yes (positive) or No on the latest AlertDialog. */
    static void answer(boolean yes) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) latestDialog();
        Button button = dialog.getButton(yes ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE);
        button.performClick();
        idle();
    }

    /** A context-menu item as the framework hands it over for a row of a list. */
    static RoboMenuItem contextItem(int id, final View list, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(list, position, position);
            }
        };
    }

    /** Waits for the chat's 3 s poll to show this many messages. */
    static void awaitMessages(GroupMainActivity group, int count) throws InterruptedException {
        ListView messages = group.findViewById(R.id.listView2);
        for (int i = 0; i < 80 && (messages.getAdapter() == null || messages.getAdapter().getCount() != count); i++) {
            Thread.sleep(50);
            idle();
        }
        assertNotNull(messages.getAdapter());
        assertEquals(count, messages.getAdapter().getCount());
    }

    /** A message another member sent, as it lands in Firestore. */
    static void messageFrom(String groupId, String from, String text) throws InterruptedException {
        Thread.sleep(2); // the app orders messages by their millisecond time
        Map<String, Object> message = new HashMap<>();
        message.put("groupID", groupId);
        message.put("time", System.currentTimeMillis());
        message.put("text", text);
        message.put("from", from);
        FirebaseFirestore.getInstance().collection(groupId).add(message);
    }

    /** A push message with this body, as FCM hands it to the service. */
    static RemoteMessage push(String body) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", body);
        return new RemoteMessage(data);
    }

    /** The text of the app's latest notification (id 0). */
    static String bigText(NotificationManager notifications) {
        return shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }
}
