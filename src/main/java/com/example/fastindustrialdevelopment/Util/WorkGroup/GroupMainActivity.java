/*
 * Shows one work group's chat messages and shared projects, kept in sync with a
 * FirestoreDataStore, with a per-group GroupMessageStore holding the chat locally. onCreate reads
 * the group from the intent, opens the local store, calls refresh once and starts a three-second
 * poll. Loaded lists arrive through callbacks in onMessagesLoaded and onProjectsLoaded, which
 * compare item counts with the lists held in the fields before rebuilding the adapters. The flags
 * canPoll, loadingMessages, sendInProgress, downloading and uploading are shared by polling,
 * sending, deleting and project transfers so that these don't overlap. Picking a project copies
 * its three saved states into static fields and returns a file name to the calling activity.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.Build2D.workspace.WorkspaceLoader;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.BooleanCallback;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.example.fastindustrialdevelopment.Firebase.FirestoreDataStore;
import com.example.fastindustrialdevelopment.Firebase.GroupListCallback;
import com.example.fastindustrialdevelopment.Firebase.ProjectListCallback;
import com.example.fastindustrialdevelopment.Firebase.SaveCallback;
import com.example.fastindustrialdevelopment.Firebase.SuccessCallback;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.WorkspaceRestorer;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunPartLoader;
import com.example.fastindustrialdevelopment.Util.About.AppActions;
import com.example.fastindustrialdevelopment.Util.CircleImageView;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.example.fastindustrialdevelopment.Util.SplashScreen;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.ConfirmListener;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.NotificationHelper;
import com.grafcetstudio.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupMainActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Read from the intent extra "name"; used as the title, the notification title and the image
	 * file name, and the name "LPTECH FORUM" selects the bundled icon instead.
	 */
	private String groupName;
	private ListView messageList;
	private ListView projectList;

	private EditText messageInput;
	private EditText inputField;

	private String currentUser;
	private String groupId;

	/**
	 * Opened in onCreate for groupItemId; the context menu and item clicks index its rows by list
	 * position, so row order is taken to match the order of the message list.
	 */
	private GroupMessageStore localDatabase;
	private TextView titleView;

	private ProgressDialog progressDialog;
	private CircleImageView groupImage;

	private ArrayList<WorkItem> messageItems;
	private FirestoreDataStore firebaseService;

	/**
	 * True from sendMsg until the send callback; while set, loaded messages are ignored and loads
	 * don't reopen canPoll.
	 */
	private boolean sendInProgress = false;
	/**
	 * True between a loadGroups request and its callback, so a poll tick and refresh never start a
	 * second load at once.
	 */
	private boolean loadingMessages = false;
	/**
	 * Stops a second tap on send from starting another upload while one is pending.
	 */
	private boolean sendingMessage = false;
	/**
	 * True while a project list download is pending; poll ticks return early while this or
	 * uploading is set.
	 */
	private boolean downloading = false;
	private boolean uploading = false;

	/**
	 * Stays null until the first successful downloadProjects; passed as-is to
	 * deleteProjectsSequentially.
	 */
	private List<String> projectKeys = null;
	/**
	 * Only the poll callback assigns this, so it holds the keys of the last polled message list.
	 */
	private List<String> messageKeys;

	/**
	 * Both positions are set from the same context menu position; the menu item id decides which
	 * one is used.
	 */
	private int selectedProjectPosition = 0;
	private int selectedMessagePosition;

	private int groupItemId;
	private Timer refreshTimer;
	private TimerTask pollTask;

	/**
	 * Gate for message loads: closed while a load, send or delete-all is running and reopened by
	 * its callback.
	 */
	private boolean canPoll = true;
	/**
	 * Set after a delete so the next load redraws even though the count did not grow.
	 */
	private boolean reloadProjects = false;
	private boolean reloadMessages = false;
	// False until the first message load after opening has been handled.
	private boolean messagesLoaded = false;

	/**
	 * Last message and project lists received; their sizes are the baseline for detecting new
	 * items.
	 */
	List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();

	/**
	 * Installs an empty ChatAdapter, clearing the message list on screen; used after all messages
	 * are deleted.
	 */
	private void showLocalMessages() {
		ArrayList<WorkItem> empty = new ArrayList<>();
		ChatAdapter arrayAdapter = new ChatAdapter(this, empty, localDatabase, currentUser);
		messageList.setAdapter(arrayAdapter);
	}

	/**
	 * Installs an empty WorkAdapter so the project list shows nothing.
	 */
	private void clearProjectList() {
		ArrayList<WorkItem> empty = new ArrayList<>();
		WorkAdapter arrayAdapter = new WorkAdapter(this, empty);
		projectList.setAdapter(arrayAdapter);
	}

	public static List<String> extractUrls(String input) {
		List<String> result = new ArrayList<String>();
		String REGEX = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
		Pattern p = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(input);
		while (m.find()) {
			result.add(input.substring(m.start(0), m.end(0)));
		}
		return result;
	}

	/**
	 * Looks for "<sourceFileName>.jpg" in the groups image folder. Without it,
	 * the cached camera drawable is used instead.
	 */
	private File groupImageFile(Context context, String sourceFileName) {

		// Only the parent folder of the path AddGroupActivity builds is used; the file name is
		// rebuilt below with a ".jpg" suffix.
		File root = AddGroupActivity.getGroupImageFile(context, sourceFileName).getParentFile();

		File destinationDirectory = new File(root.getPath());
		if (!destinationDirectory.exists()) {
			// If the folder can't be created the method returns null instead of a fallback image.
			if (!destinationDirectory.mkdirs()) {
				return null;
			}
		}

		File filename = new File(destinationDirectory.getPath() + File.separator + sourceFileName + ".jpg");
		if (filename.exists())
			return filename;

		return StorageHelper.cacheRawResource(this, R.drawable.lptech_camera);
	}

	/**
	 * Any failure while hiding the keyboard is ignored, so callers may use it while finishing.
	 */
	private void hideKeyboard(EditText view) {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the project list from a copy of projects, reading the keys "projetName", "from" and
	 * "time" of each map.
	 */
	private void showProjects() {
		List<Map<String, Object>> mChats = getProjects();
		ArrayList<WorkItem> array_List = new ArrayList<>();
		int s = 0;
		for (Map map : mChats) {
			String name = map.get("projetName").toString();
			String from = map.get("from").toString();
			String time = map.get("time").toString().trim();
			try {
				Calendar calendar = Calendar.getInstance();
				// A time in milliseconds becomes "hour:minute" without zero padding, so 9:05 shows
				// as "9:5"; a non-numeric time fails to parse and is shown unchanged.
				calendar.setTimeInMillis(Long.parseLong(time));
				time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
			} catch (Exception e) {
			}
			array_List.add(s, new WorkItem(time, from, name));
			s++;
		}
		WorkAdapter arrayAdapter = new WorkAdapter(this, array_List);
		projectList.setAdapter(arrayAdapter);
	}

	/**
	 * Shows a non-cancelable dialog, then loads the projects if a network is connected;
	 * downloading pauses the poll until the callback.
	 */
	private void downloadProjects() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getResources().getString(R.string.Downloading));
		progressDialog.setCancelable(false);
		progressDialog.show();

		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			downloading = true;
			firebaseService.loadProjects(groupId, new ProjectListCallback() {
				@Override
				public void onProjectsLoaded(List<Map<String, Object>> projects, List<String> keys, boolean success) {
					downloading = false;
					progressDialog.dismiss();
					if (success) {
						// Keys are stored before the list is handed on, so deletes by key match
						// the list being shown.
						projectKeys = keys;
						GroupMainActivity.this.onProjectsLoaded(projects);
					} else {
						new DialogHelper(GroupMainActivity.this).showMessage(getResources().getString(R.string.Failed),
								getResources().getString(R.string.TryAgain));
					}
				}
			});
		} else {
			progressDialog.dismiss();
			new DialogHelper(this).showMessage("", this.getResources().getString(R.string.NoconnectionActiveyourDataorwifi));
		}
	}

	/**
	 * Starts a Timer whose task asks for the messages; the period is 3000 ms and the first run has
	 * no delay.
	 */
	private void startPolling() {
		refreshTimer = new Timer();
		// Poll the group's messages every three seconds
		pollTask = new TimerTask() {
			@Override
			public void run() {
				// Each tick returns early while a project transfer runs, when offline, or when the
				// gate is closed or a load is pending.
				if (downloading || uploading) return;
				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
				if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) return;
				if (canPoll && !loadingMessages) {
					canPoll = false;
					loadingMessages = true;
					firebaseService.loadGroups(groupId, new GroupListCallback() {
						@Override
						public void onGroupsLoaded(List<Map<String, Object>> messages, List<String> keys, boolean success) {
							loadingMessages = false;
							// A result that arrives while a send is pending is dropped, so it
							// can't replace the message drawn locally by sendMsg.
							if (success && !sendInProgress) {
								messageKeys = keys;
								onMessagesLoaded(messages);
							}
							// The gate stays closed during a send; the send callback reopens it.
							if (!sendInProgress) {
								canPoll = true;
							}
						}
					});
				}
			}
		};
		refreshTimer.scheduleAtFixedRate(pollTask, 0, 3000);
	}

	/**
	 * One manual load: messages first, then downloadProjects from inside the message callback, so
	 * both lists get refreshed.
	 */
	public void refresh() {
		// While a project transfer runs, the shared progress dialog is dismissed and the
		// no-connection message is shown instead of loading.
		if (downloading || uploading) {
			progressDialog.dismiss();
			new DialogHelper(GroupMainActivity.this).showMessage("", this.getResources().getString(R.string.NoconnectionActiveyourDataorwifi));
			return;
		}
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(this.getResources().getString(R.string.Refreshing));
		pd.show();
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isAvailable() || !netInfo.isConnected()) {
			pd.dismiss();
			return;
		}
		if (canPoll && !loadingMessages) {
			canPoll = false;
			loadingMessages = true;
			firebaseService.loadGroups(groupId, new GroupListCallback() {
				@Override
				public void onGroupsLoaded(List<Map<String, Object>> messages, List<String> keys, boolean success) {
					loadingMessages = false;
					downloadProjects();
					if (success && !sendInProgress) {
						// Unlike the poll, this path doesn't store the returned keys.
						onMessagesLoaded(messages);
					}
					pd.dismiss();
					if (!sendInProgress) {
						canPoll = true;
					}
				}
			});
		}
	}

	/**
	 * Clears the sync pause set in onCreate before returning RESULT_CANCELED to the caller.
	 */
	public void Cancel(android.view.View view) {
		LPtechForumService.syncPaused = false;
		this.setResult(RESULT_CANCELED);
		hideKeyboard(messageInput);
		finish();
	}

	/**
	 * Closes the poll gate so no load redraws the list while documents are removed one by one by
	 * key.
	 */
	public void deleteAllMessages() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getResources().getString(R.string.Deleting));
		progressDialog.show();
		// Clearing sendInProgress lets loads after the delete apply their results.
		sendInProgress = false;
		canPoll = false;
		firebaseService.deleteDocumentsSequentially(groupId, messageKeys, new BooleanCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					// On success both the screen and the local store are emptied; the gate reopens
					// whether the delete succeeded or not.
					showLocalMessages();
					canPoll = true;
					progressDialog.dismiss();
					try {
						localDatabase.clearMessages();
					} catch (Exception e) {
					}
				} else {
					progressDialog.dismiss();
					canPoll = true;
					new DialogHelper(GroupMainActivity.this).showMessage("", getResources().getString(R.string.Failed));
				}
			}
		});
	}

	/**
	 * Deletes the remote projects by projectKeys and, on success, empties the held list and keys.
	 */
	public void deleteAllProjects() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getResources().getString(R.string.Deleting));
		progressDialog.show();
		firebaseService.deleteProjectsSequentially(groupId, projectKeys, new BooleanCallback() {
			@Override
			public void onResult(boolean success) {
				progressDialog.dismiss();
				if (success) {
					// With an empty baseline, the next load treats every project it finds as new.
					GroupMainActivity.this.projects = new ArrayList<Map<String, Object>>();
					projectKeys = new ArrayList<String>();
					clearProjectList();
				} else {
					new DialogHelper(GroupMainActivity.this).showMessage("", getResources().getString(R.string.Failed));
				}
			}
		});
	}

	/**
	 * Returns a new list holding the same maps, so the caller's loop is unaffected if the field is
	 * replaced.
	 */
	public List<Map<String, Object>> getMessages() {
		return new ArrayList<Map<String, Object>>(messages);
	}

	public List<Map<String, Object>> getProjects() {
		return new ArrayList<Map<String, Object>>(projects);
	}

	/**
	 * Local time as "HH:mm:ss"; sendMsg keeps the first five characters, e.g. "14:07:33" becomes
	 * "14:07".
	 */
	public String currentTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		String timeNow = "" + dateFormat.format(cal.getTime());
		return timeNow;
	}

	public void Ok(View v) {}

	/**
	 * Rebuilds the message list from every local row, marking the user's own rows with the
	 * two_stick drawable and a blank sender.
	 */
	public void loadLocalMessages() {
		try {
			Cursor mCursor = localDatabase.queryMessages();
			messageItems = new ArrayList<WorkItem>();
			mCursor.moveToFirst();
			String name = null;
			int i = 0;
			String time = null;
			String from = null;
			while (!mCursor.isAfterLast()) {
				name = mCursor.getString(mCursor.getColumnIndex("name"));
				from = mCursor.getString(mCursor.getColumnIndex("msg_source"));
				time = mCursor.getString(mCursor.getColumnIndex("time"));
				int image = 0;
				if (from.equals(currentUser)) {
					from = " ";
					image = R.drawable.two_stick;
				}
				WorkItem workItem = new WorkItem(image, name, from, time);
				messageItems.add(i, workItem);
				i++;
				mCursor.moveToNext();
			}
			// The last row is read again so it can replace the final item with image marker 1.
			mCursor.moveToLast();
			name = mCursor.getString(mCursor.getColumnIndex("name"));
			from = mCursor.getString(mCursor.getColumnIndex("msg_source"));
			time = mCursor.getString(mCursor.getColumnIndex("time"));
			mCursor.close();
			// With no rows i stays 0 and the adapter is left as it was; any failure is ignored the
			// same way.
			if (i >= 1) {
				// The last row is shown with image marker 1
				i = i - 1;
				int image = 1;
				if (from.equals(currentUser)) {
					from = " ";
				}
				WorkItem workItem = new WorkItem(image, name, from, time);
				messageItems.set(i, workItem);
				ChatAdapter arrayAdapter = new ChatAdapter(this, messageItems, localDatabase, currentUser);
				messageList.setAdapter(arrayAdapter);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * New messages are detected by count alone. Going from 10 to 13 messages gives newMsg 3, so
	 * indexes 10, 11 and 12 are stored locally, except the user's own, which sendMsg stored. On the
	 * first load after opening, the count is taken against the local store's rows instead, which
	 * already hold the history, and the rest is stored whoever sent it. A smaller or equal count
	 * only replaces the field, unless reloadMessages forces a redraw.
	 */
	public void onMessagesLoaded(List<Map<String, Object>> messages) {
		// Must be read before the flag is set, so only the first call after opening counts as the
		// first load.
		boolean firstLoad = !messagesLoaded;
		messagesLoaded = true;
		int size = messages.size();
		// Compared with the list kept from the previous call, not with the local store.
		int newMsg = size - this.messages.size();
		if (newMsg > 0 || reloadMessages) {
			this.messages = messages;
			// An empty list counts as sent by the user, so it neither notifies nor stores
			// anything.
			String from = messages.isEmpty() ? currentUser : messages.get(messages.size() - 1).get("from").toString();
			// Notifying and storing both happen only when the newest message is from someone else,
			// so a batch ending with the user's own message stores nothing locally.
			if (!from.equals(currentUser)) {
				new NotificationHelper(GroupMainActivity.this, from).showDefaultNotification(groupName, messages.get(messages.size() - 1).get("text").toString());
				if (firstLoad) {
					Cursor storedRows = localDatabase.queryMessages();
					newMsg = size - storedRows.getCount();
					storedRows.close();
				}
				// Stores the new messages oldest first, so local row order follows the remote
				// order.
				while (newMsg > 0) {
					Map map = messages.get(size - newMsg);
					String text = map.get("text").toString();
					from = map.get("from").toString();
					String time = map.get("time").toString().trim();
					if (firstLoad || !from.equals(currentUser)) {
						localDatabase.insertMessage(text, from, time);
					}
					newMsg--;
				}
			}
			// The list is then redrawn from the remote copy, with the same time format as
			// showProjects.
			List<Map<String, Object>> mChats = getMessages();
			reloadMessages = false;
			messageItems = new ArrayList<>();
			int i = 0;
			String time = null;
			String name = null;
			String from2 = null;
			for (Map map : mChats) {
				name = map.get("text").toString();
				from2 = map.get("from").toString();
				time = map.get("time").toString().trim();
				try {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(Long.parseLong(time));
					time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
				} catch (Exception e) {
				}
				int r = 0;
				if (from2.equals(currentUser)) {
					from2 = " ";
					r = R.drawable.two_stick;
				}
				WorkItem workItem = new WorkItem(r, name, from2, time);
				messageItems.add(i, workItem);
				i++;
			}
			ChatAdapter arrayAdapter = new ChatAdapter(this, messageItems, localDatabase, currentUser);
			messageList.setAdapter(arrayAdapter);
		} else {
			this.messages = messages;
		}
	}

	/**
	 * New projects are detected by count as for messages; a larger list or reloadProjects redraws
	 * the list.
	 */
	public void onProjectsLoaded(List<Map<String, Object>> projects) {
		if (projects.size() > this.projects.size() || reloadProjects) {
			this.projects = projects;
			String from = projects.isEmpty() ? currentUser : projects.get(projects.size() - 1).get("from").toString();
			// No notification when the redraw comes from the user's own delete, which sets
			// reloadProjects.
			if (!from.equals(currentUser) && !reloadProjects) {
				new NotificationHelper(GroupMainActivity.this, from).showDefaultNotification(groupName, projects.get(projects.size() - 1).get("projetName").toString());
			}
			reloadProjects = false;
			showProjects();
		} else {
			this.projects = projects;
		}
	}

	public void downloadProjet(View v) {
		downloadProjects();
	}

	/**
	 * Handles the menus of both lists: ids 100 to 300 come from the message list and 400 and 500
	 * from the project list.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		DialogHelper dialogHelper;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The local row at the same position is read first, so its _id is ready for a message
		// delete; if that fails rowId stays -1.
		Cursor selectedRow = localDatabase.queryMessages();
		int rowId = -1;
		try {
			selectedRow.moveToPosition(info.position);
			rowId = selectedRow.getInt(selectedRow.getColumnIndex("_id"));
		} catch (Exception ex) {
		}
		selectedRow.close();
		final int selectedRowId = rowId;
		selectedProjectPosition = info.position;
		selectedMessagePosition = info.position;
		int itemId = item.getItemId();
		switch (itemId) {
			// Deleting one message is allowed to its sender or when groupId contains the device
			// id, which the code treats as the administrator.
			case 100 -> {
				if (messages.get(info.position).get("from").toString().equals(currentUser) || groupId.contains(FIDFirebaseMessagingService.deviceId)) {
					// The progress dialog opens before the confirmation and is dismissed on cancel
					// or when the delete callback returns.
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(this.getResources().getString(R.string.Deleting));
					progressDialog.setCancelable(false);
					progressDialog.show();
					new DialogHelper(GroupMainActivity.this).showConfirmDialog(this, "",
							this.getResources().getString(R.string.ThisoperationisirreversibleDoyouwanttocontinue), new ConfirmListener() {
								@Override
								public void onConfirmed(boolean confirmed) {
									if (confirmed) {
										// The remote delete is by list position and the local one
										// by row id; a failed remote delete leaves both unchanged.
										firebaseService.deleteGroup(groupId, selectedMessagePosition, new BooleanCallback() {
											@Override
											public void onResult(boolean success) {
												progressDialog.dismiss();
												if (!success) return;
												try {
													// The local row is the one the cursor was
													// positioned at info.position above.
													localDatabase.deleteMessage(selectedRowId);
												} catch (Exception ex) {
												}
												// The count will have shrunk, so without this flag
												// onMessagesLoaded would not redraw the list.
												reloadMessages = true;
											}
										});
									} else {
										progressDialog.dismiss();
									}
								}
							});
				} else {
					dialogHelper = new DialogHelper(GroupMainActivity.this);
					dialogHelper.showMessage(getResources().getString(R.string.Sorry), getResources().getString(R.string.Onlyadministratorcandeleteanyproject));
				}
			}
			case 200 -> {
				try {
					// Copies the text of the remote message at the pressed position; a missing
					// entry is ignored.
					String text = messages.get(info.position).get("text").toString();
					AppActions clipboardHelper = new AppActions(GroupMainActivity.this);
					clipboardHelper.copyText(text);
				} catch (Exception ex) {
				}
			}
			case 300 -> {
				// Only the administrator check applies here; the sender doesn't matter when
				// deleting all messages.
				if (groupId.contains(FIDFirebaseMessagingService.deviceId)) {
					new DialogHelper(GroupMainActivity.this).showConfirmDialog(this, this.getResources().getString(R.string.YoureADMINISTRATOR),
							this.getResources().getString(R.string.ThisoperationisirreversibleDoyouwanttocontinue), new ConfirmListener() {
								@Override
								public void onConfirmed(boolean confirmed) {
									if (confirmed) {
										deleteAllMessages();
									}
								}
							});
				} else {
					dialogHelper = new DialogHelper(GroupMainActivity.this);
					dialogHelper.showMessage(getResources().getString(R.string.Sorry), getResources().getString(R.string.Youarenotthelandlordofthisgroup));
				}
			}
			case 400 -> {
				// Same sender-or-administrator rule as for messages, checked against the project's
				// "from" value.
				if (projects.get(info.position).get("from").toString().equals(currentUser) || groupId.contains(FIDFirebaseMessagingService.deviceId)) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(this.getResources().getString(R.string.Deleting));
					progressDialog.setCancelable(false);
					progressDialog.show();
					new DialogHelper(GroupMainActivity.this).showConfirmDialog(this, "",
							this.getResources().getString(R.string.ThisoperationisirreversibleDoyouwanttocontinue), new ConfirmListener() {
								@Override
								public void onConfirmed(boolean confirmed) {
									if (confirmed) {
										firebaseService.deleteProject(groupId, selectedProjectPosition, new BooleanCallback() {
											@Override
											public void onResult(boolean success) {
												progressDialog.dismiss();
												// Whether or not the delete succeeded, the project
												// list is downloaded again and redrawn.
												reloadProjects = true;
												downloadProjects();
											}
										});
									} else {
										progressDialog.dismiss();
									}
								}
							});
				} else {
					dialogHelper = new DialogHelper(GroupMainActivity.this);
					dialogHelper.showMessage(getResources().getString(R.string.Sorry), getResources().getString(R.string.Onlyadministratorcandeleteanyproject));
				}
			}
			case 500 -> {
				if (groupId.contains(FIDFirebaseMessagingService.deviceId)) {
					new DialogHelper(GroupMainActivity.this).showConfirmDialog(this, this.getResources().getString(R.string.YoureADMINISTRATOR),
							this.getResources().getString(R.string.ThisoperationisirreversibleDoyouwanttocontinue), new ConfirmListener() {
								@Override
								public void onConfirmed(boolean confirmed) {
									if (confirmed) {
										deleteAllProjects();
									}
								}
							});
				} else {
					dialogHelper = new DialogHelper(GroupMainActivity.this);
					dialogHelper.showMessage(getResources().getString(R.string.Sorry), getResources().getString(R.string.Youarenotthelandlordofthisgroup));
				}
			}
		}
		// The selection is always reported as handled.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sync stays paused while this screen is open; Cancel, onDestroy and project selection
		// unpause it.
		LPtechForumService.syncPaused = true;
		Intent intent = getIntent();
		groupItemId = intent.getIntExtra("itemID", 0);
		groupName = intent.getStringExtra("name");
		intent.getStringExtra("description");
		intent.getStringExtra("groupPassword");
		groupId = intent.getStringExtra("groupID");
		// The device id is kept in a static field, and every administrator check compares groupId
		// against it.
		FIDFirebaseMessagingService.deviceId = StorageHelper.readDatabaseFile(this, "data4.encrypted").trim();
		ScreenOrientationHelper.lockOrientation(this);
		setContentView(R.layout.work_group_activity);
		firebaseService = new FirestoreDataStore(this);
		groupImage = findViewById(R.id.profit);
		if (groupName.equals("LPTECH FORUM")) {
			groupImage.setImageResource(R.drawable.lptech_icon);
		} else {
			// Any other group uses the image saved for its name or the cached camera image.
			File file = groupImageFile(getBaseContext(), groupName);
			groupImage.setImageURI(Uri.fromFile(file));
		}
		EquationParser parser = new EquationParser();
		String name = StorageHelper.readDatabaseFile(this, "data5.encrypted").trim();
		parser.normalize(name);
		currentUser = name;
		messageList = findViewById(R.id.listView2);
		messageList.setOnItemClickListener(this);
		messageList.setOnCreateContextMenuListener(this);
		projectList = findViewById(R.id.listView1);
		projectList.setOnItemClickListener(this);
		// The project list has its own menu with ids 400 and 500; the message list uses the
		// activity's onCreateContextMenu.
		projectList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(0, 400, 0, "Delete");
				menu.add(0, 500, 1, "All delete");
			}
		});

		messageInput = findViewById(R.id.editText1);
		titleView = findViewById(R.id.textView12);
		titleView.setText(groupName);
		// The local store must be open before refresh and polling start, because their callbacks
		// read and write it.
		localDatabase = new GroupMessageStore(this, groupItemId);
		localDatabase.open();
		refresh();
		startPolling();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 100, 1, this.getResources().getString(R.string.Delete));
		menu.add(0, 200, 0, this.getResources().getString(R.string.Copy));
		menu.add(0, 300, 2, this.getResources().getString(R.string.AllDelete));
	}

	@Override
	public void onDestroy() {
		LPtechForumService.syncPaused = false;
		pollTask.cancel();
		refreshTimer.cancel();
		finish();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
		try {
			// Adapter identity tells which list was tapped.
			if (parent.getAdapter() == projectList.getAdapter()) {
				Map item = projects.get(position);
				String name = item.get("projetName").toString();
				// The project's three saved states go into static fields before finishing, and the
				// caller receives a path of the form "txx/txxx/<name>_IOpart.fid".
				WorkspaceRestorer.groupContent = item.get("IOPart_ProjetState").toString();
				RunPartLoader.emptyText = item.get("RunPart_ProjetState").toString();
				WorkspaceLoader.blankSeparator = item.get("Build2DPart_ProjetState").toString();
				Intent data = new Intent();
				data.putExtra("fileName", "txx/txxx/" + name + "_IOpart" + ".fid");
				LPtechForumService.syncPaused = false;
				this.setResult(RESULT_OK, data);
				this.finish();
				return;
			} else if (parent.getAdapter() == messageList.getAdapter()) {
				// A message's text is read from the local store at the tapped position, not from
				// the remote list.
				Cursor selectedRow = localDatabase.queryMessages();
				selectedRow.moveToPosition(position);
				String message = selectedRow.getString(selectedRow.getColumnIndex("name"));
				selectedRow.close();
				List<String> result = extractUrls(message);
				// Open only the first network link found in the message; local file links are not opened
				for (String url : result) {
					Uri uri = Uri.parse(url);
					// Links with the file scheme are skipped; the first other link is opened and
					// the loop ends.
					if ("file".equalsIgnoreCase(uri.getScheme())) continue;
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
					return;
				}
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onResume() {
		// When ScreenOrientationHelper.orientation is 1, the navigation bar is hidden in sticky
		// immersive mode.
		if (ScreenOrientationHelper.orientation == 1) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		super.onResume();
	}

	/**
	 * Cycles the project list style 0, 1, 2, 0, saves it and redraws the list.
	 */
	public void onSettings(View view) {
		// Cycle through the three project list styles
		WorkAdapter.itemStyle++;
		if (WorkAdapter.itemStyle > 2)
			WorkAdapter.itemStyle = 0;
		StorageHelper.writeDatabaseFile(this, "data7.encrypted", "" + WorkAdapter.itemStyle);
		showProjects();
	}

	/**
	 * Opens SplashScreen with action "GROUP_PROFIT_VIEW" and the group name; launch failures are
	 * ignored.
	 */
	public void profitShow(View view) {
		try {
			Intent intent = new Intent(this, SplashScreen.class);
			intent.putExtra("ACTION", "GROUP_PROFIT_VIEW");
			intent.putExtra("NAME", groupName);
			this.startActivity(intent);
		} catch (Exception ex) {
		}
	}

	public void sendMsg(View view) {
		String text = messageInput.getText().toString().trim();
		// Empty text, or a send already pending, does nothing except clear sendingMessage.
		if (text.isEmpty() || sendingMessage) {
			sendingMessage = false;
			return;
		}
		sendingMessage = true;
		// Closing the gate and marking the send keeps a poll from replacing the list drawn from
		// the local store below.
		sendInProgress = true;
		canPoll = false;
		// The message is stored locally before upload, so it shows at once; onMessagesLoaded skips
		// the user's own messages for this reason.
		localDatabase.insertMessage(text, currentUser, currentTime().substring(0, 5));
		loadLocalMessages();
		messageInput.setText("");
		// The input stays disabled until the send callback, or the offline branch, enables it
		// again.
		messageInput.setEnabled(false);
		ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			firebaseService.sendMessage(groupId, text, new SuccessCallback() {
				@Override
				public void onSuccessResult(boolean success) {
					sendingMessage = false;
					sendInProgress = false;
					canPoll = true;
					messageInput.setEnabled(true);
					if (!success) {
						new DialogHelper(GroupMainActivity.this).showMessage("", getResources().getString(R.string.Failed));
					}
				}
			});
		} else {
			messageInput.setEnabled(true);
			sendingMessage = false;
			sendInProgress = false;
			canPoll = true;
			new DialogHelper(GroupMainActivity.this).showMessage("", this.getResources().getString(R.string.NoconnectionActiveyourDataorwifi));
		}
	}

	/**
	 * Uploads the open project's state from BlockStore, RunState and BlockRegistry; "emptyProjet"
	 * as the current name means no project is open.
	 */
	public void uploadProjet(android.view.View view) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(this.getResources().getString(R.string.Myworkuploading));
		progressDialog.setCancelable(false);
		progressDialog.show();
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
			if (!MainActivity.currentProjectName.equals("emptyProjet")) {
				// Set while saving so poll ticks pause; on success the project list is downloaded
				// again to show the new entry.
				uploading = true;
				firebaseService.saveProject(groupId, MainActivity.currentProjectName, BlockStore.items, RunState.pendingBlocks, BlockRegistry.blocks, new SaveCallback() {
					@Override
					public void onSaved(boolean success) {
						uploading = false;
						progressDialog.dismiss();
						if (success) {
							new DialogHelper(GroupMainActivity.this).showMessage("", getResources().getString(R.string.Successful));
							downloadProjects();
						} else {
							new DialogHelper(GroupMainActivity.this).showMessage("", getResources().getString(R.string.Failed));
						}
					}
				});
			} else {
				progressDialog.dismiss();
				new DialogHelper(GroupMainActivity.this).showMessage("", this.getResources().getString(R.string.CreateOpenaprojetbefore));
			}
		} else {
			progressDialog.dismiss();
			new DialogHelper(GroupMainActivity.this).showMessage("", this.getResources().getString(R.string.NoconnectionActiveyourDataorwifi));
		}
	}
}
