/*
 * Lists the work groups stored in the local GroupDatabase and handles every change to them.
 * refreshList turns each row of queryGroups into a WorkItem for a GroupAdapter, and the click,
 * long-click and context-menu handlers map a list position back onto that same query order.
 * Adding, joining, editing and opening groups go through child activities whose request codes (0
 * to 4) onActivityResult dispatches on. A group whose id contains this device's id counts as its
 * own; its remote projects and remote group are deleted before local rows, messages and images,
 * with all steps sharing the progressDialog field.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.BooleanCallback;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.example.fastindustrialdevelopment.Firebase.FirestoreDataStore;
import com.example.fastindustrialdevelopment.Firebase.GroupStorage;
import com.example.fastindustrialdevelopment.Firebase.ProjectListCallback;
import com.example.fastindustrialdevelopment.Firebase.SimpleCallback;
import com.example.fastindustrialdevelopment.Util.ConnectionChangesReceiver;
import com.example.fastindustrialdevelopment.Util.ConfirmListener;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.Marker;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupActivityList extends Activity implements AdapterView.OnItemClickListener, Marker, AdapterView.OnItemSelectedListener, AdapterView.OnItemLongClickListener , WorkCallback {

	/**
	 * Rebuilt from scratch on each refreshList; its order matches queryGroups, which is what lets
	 * a list position index the cursor.
	 */
	private ArrayList<WorkItem> groups;
	GroupDatabase dbHelper;
	ProgressDialog progressDialog;
	/**
	 * Set by a long click so the click event that can follow it is skipped; every click clears it
	 * again.
	 */
	private boolean ignorItemClick;
	private int selectedId;
	/**
	 * List position of the last row picked by click, long click or context menu; onActivityResult
	 * code 0 writes the edited name and description back to the row at this position.
	 */
	private int selectedPosition;
	private ListView listView;
	/**
	 * Name onCreate expects in the first row; when it is not there the whole table is reseeded.
	 */
	public static String FORUM_NAME = "LPTECH FORUM";
	FirestoreDataStore firebaseManager;

	// Deletes the remote projects of each own group one after another, then removes the groups themselves
	final void syncNextGroup(Cursor c)
	{
		// Each call handles the current row. Another's group is passed at once; for an own group the
		// chain continues only when loading succeeds and every project is deleted.
		if (c.isAfterLast() == false)
		{
			// The group id decides ownership: only ids that contain this device's id have their
			// remote projects deleted here.
			final String django = c.getString(c.getColumnIndex("group_id"));
			final Cursor cursor = c;

			firebaseManager.loadProjects(django, new ProjectListCallback() {
				@Override
				public void onProjectsLoaded(List<Map<String, Object>> items, List<String> ids, boolean success) {

					// For an own group, failing to load projects ends the whole chain: the cursor
					// is closed and the dialog dismissed, so no group is deleted remotely or
					// locally. For another's group this callback does nothing.
					if (!success && django.contains(FIDFirebaseMessagingService.deviceId)) {
						cursor.close();
						progressDialog.dismiss();
					}
					if (success && django.contains(FIDFirebaseMessagingService.deviceId)) {

						// The next call reads the row the cursor is on when this callback runs,
						// which relies on the moveToNext below having already moved past this
						// group.
						firebaseManager.deleteProjectsSequentially(django, ids, new BooleanCallback() {
							@Override
							public void onResult(boolean success) {
								boolean confirmed = success;
								if (confirmed) {
									syncNextGroup(cursor);
								} else {
									cursor.close();
									progressDialog.dismiss();
								}
							}
						});	
					}
				}
			});
			
			c.moveToNext();
			if (!django.contains(FIDFirebaseMessagingService.deviceId)) syncNextGroup(c);
		}
		else
		{
			// Past the last row, the same cursor is rewound and handed to checkNextGroup, which
			// deletes the own groups themselves; the cursor stays open across both walks.
			c.moveToFirst();
			checkNextGroup(c);
		}

	}
	

	/**
	 * Clears the local groups, writes the default forum to the data6.encrypted database file and
	 * inserts the forum row. The file lines go name, id, the value passed last to insertGroup,
	 * then description, which differs from the insertGroup argument order. If writing the file
	 * throws IOException the row is not inserted; an error from clearGroups is ignored and seeding
	 * goes on.
	 */
	private void seedDefaultForum() {
		try {
			dbHelper.clearGroups();
		} catch (Exception e) {
		}
		try {
			List<String> items = new ArrayList<>();
			items.add(0, FORUM_NAME);
			items.add(1, "LPTECHLPTECHLPTECHLPTECHGFORUM");
			items.add(2, "0000");
			items.add(3, "Helping and working together");
			org.apache.commons.io.FileUtils.writeLines(
					StorageHelper.getDatabaseFile(this, "data6.encrypted"),
					items
			);
			dbHelper.insertGroup(FORUM_NAME, "Helping and working together",
					"LPTECHLPTECHLPTECHLPTECHGFORUM", "0000");
		} catch (IOException e1) {
			// ignore
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * Opens the delete-all dialog tagged ALL_DELETE with this activity as its WorkCallback; the
	 * deletion itself starts in onProgress.
	 */
	public void allDeleted(View view)
	{
		 
		 DialogHelper confirm = new DialogHelper(this);
		 
		 confirm.showDeleteDialog(this,"",getResources().getString(R.string.Deleteallgroups), this,"ALL_DELETE");		
	}
	 
	/**
	 * Asks once more before deleting everything. On confirm it creates the progressDialog that
	 * syncNextGroup, checkNextGroup and deleteAllGroups later dismiss, then starts syncNextGroup
	 * from the first row; declining does nothing.
	 */
	@Override
	public void onProgress () 
	{
		DialogHelper confirm = new DialogHelper(this);
		confirm.showConfirmDialog(this,"",getResources().getString(R.string.ThisoperationisirreversibleDoyouwanttocontinue), new ConfirmListener() {

			@Override
			public void onConfirmed(boolean confirm) {
				if (confirm) {
					progressDialog = new ProgressDialog(GroupActivityList.this);
					progressDialog.setMessage(getResources().getString(R.string.Deleting));
					progressDialog.show();
					
					Cursor cursor = dbHelper.queryGroups();
					cursor.moveToFirst();
					syncNextGroup(cursor);    
    				return ;
				}	
										
			}
		});				
	}
	
	/**
	 * Rebuilds the list when the work callback reports it is done.
	 */
	@Override
	public void onFinish () 
	{  
		 
		refreshList();
			
	}
	
	/**
	 * Deletes each group's image at the path built from its name. A missing
	 * directory or file is skipped, and errors are ignored.
	 */
	public void deleteGroupImages()
	{	
		
		Cursor cursor = dbHelper.queryGroups();
		cursor.moveToFirst();
		

		while (cursor.isAfterLast() == false) 
		{
		    String name = cursor.getString(cursor.getColumnIndex("name"));		
		    
		     		    
		    try {
		    	 
				// The path comes from AddGroupActivity.getGroupImageFile, while refreshList shows
				// images from StorageHelper.getGroupImageFile; both must resolve to the same file
				// for the displayed image to be removed.
				File imageFile = AddGroupActivity.getGroupImageFile(this, name);
				File mediaStorageDir = new File(imageFile.getParent());
			
				boolean success = true;
				if (!mediaStorageDir.exists()) {
				        
					success = false; 
				}
				if(success)
				{
			        // Deleting a File if it exists
				    if (imageFile.exists()){
				        imageFile.delete();		
				    } 
				}
				
			} catch (Exception e) {
				
			}
		    	    
		    cursor.moveToNext();

		}
		
		cursor.close();
		
	}
	
	/**
	 * Reads every row in queryGroups order, pairs name and description with an image uri built
	 * from the name, and sets a new GroupAdapter on the list. An empty table yields an empty list.
	 */
	public void refreshList()
	{
		// get database data
		Cursor cursor = dbHelper.queryGroups();

	   // prepare list	
		groups = new ArrayList<WorkItem>();
				
		// add items to list
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) 
		{
		    String name = cursor.getString(cursor.getColumnIndex("name"));
		    String description = cursor.getString(cursor.getColumnIndex("description"));		     		    
		    
		   
		    
		    // The uri is built whether or not the file exists.
		    Uri imageFileUri = Uri.fromFile(new StorageHelper().getGroupImageFile(getBaseContext(), name));
		    
		    WorkItem item = new WorkItem(imageFileUri,name, description);
		    groups.add(item);
			    	    
		    cursor.moveToNext();

		}
		cursor.close();
		
		 GroupAdapter adapter = new GroupAdapter(this, firebaseManager, groups, dbHelper, this);
			listView.setAdapter(adapter);
	}
	
	/**
	 * The argument is a list position, not a row _id: the cursor moves to that position to read
	 * the group's name, so this must run before the row is deleted.
	 */
	public void deleteGroupImage(int id)
	{	
		 
		Cursor cursor = dbHelper.queryGroups();
		cursor.moveToPosition(id);
	
		String name = cursor.getString(cursor.getColumnIndex("name"));	 
		try {
		    	 
				File imageFile = AddGroupActivity.getGroupImageFile(this, name);
				File mediaStorageDir = new File(imageFile.getParent());
				
				boolean success = true;
				if (!mediaStorageDir.exists()) {
				        
					success = false; 
				}
				if(success)
				{
			        // Deleting a File if it exists
				    if (imageFile.exists()){
				        imageFile.delete();		
				    } 
				}
				
			} catch (Exception e) {
				
		}
		cursor.close();
	}
	
	/**
	 * Walks from the current row. Another's group is passed at once; for an own group the walk
	 * resumes only from onSuccess. On failure an error message is shown and the walk ends.
	 */
	public void checkNextGroup(Cursor cursor)
	{		
		if (cursor.isAfterLast() == false)	
		{
			
		    String group_id = cursor.getString(cursor.getColumnIndex("group_id"));
		    String name = cursor.getString(cursor.getColumnIndex("name"));		
			
			if (group_id.contains(FIDFirebaseMessagingService.deviceId)) 
			{
				
				// GroupStorage removes the group remotely using both its name and its id.
				GroupStorage groupService = new GroupStorage(GroupActivityList.this);
				
				groupService.deleteGroup(name, group_id, new SimpleCallback() {
					
					@Override
					public void onSuccess(){
					// The recursion reads whatever row the cursor is on, relying on the moveToNext
					// below having advanced it past this group.
					checkNextGroup(cursor);				
					}
					@Override
					public void onFailure()
					{
						
						new DialogHelper(GroupActivityList.this).showMessage(GroupActivityList.this.getResources().getString(R.string.Failed),
				GroupActivityList.this.getResources().getString(R.string.Error));
						// A failure stops before deleteAllGroups, so no local row, message or
						// image is removed, even for groups already deleted remotely.
						cursor.close();
						progressDialog.dismiss();
					}
						
				});
				
			}
			
		    cursor.moveToNext();
		    if (!group_id.contains(FIDFirebaseMessagingService.deviceId)) checkNextGroup(cursor);
		}
		else
		{
			// Reached only after every own group was deleted remotely; then all local data goes.
			cursor.close();
			deleteAllGroups();
		}
		
		
	}


	
	/**
	 * Clears each row's message store, deletes the images, then clears the table. The images must
	 * go before clearGroups because deleteGroupImages reads names from the rows; an exception
	 * anywhere in these steps is ignored and the list is still refreshed.
	 */
	public void deleteAllGroups()
	{
		 try {
			Cursor cursor = dbHelper.queryGroups();
			cursor.moveToFirst();
		
			
			while(cursor.isAfterLast() == false)
			{
				int iDRow = cursor.getInt(cursor.getColumnIndex("_id"));
				try {
					// Each row's messages are kept under its _id; a failure for one row is ignored
					// and the loop goes on.
					GroupMessageStore chatlog = new GroupMessageStore(this, iDRow).open();
				 chatlog.clearMessages();

				} catch (Exception e) {
					

				}
				
				
				cursor.moveToNext();
			}
			cursor.close();
			 deleteGroupImages();    
			 dbHelper.clearGroups();
			 
		} catch (Exception e) {
			
		}
	 
		refreshList();
		
		// Ends the delete-all chain started in onProgress, which created this dialog.
		if (progressDialog.isShowing()) {
		     progressDialog.dismiss();
        }
	}

	
	/**
	 * Dispatches on the request code: 2 from GroupMainActivity, 0 from group settings, 1 from a
	 * new group, 3 from AddGroupMenu and 4 from JoinGroupActivity. Codes 2 and 3, any cancelled
	 * result and any unknown code return early; an OK result for 0, 1 or 4 changes the table and
	 * falls through to refreshList.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	     
		if (requestCode == 2) 
	       {
	    	   if (resultCode == RESULT_OK) 
			     {
					 // Passes the opened group's fileName on to this activity's own caller as
					 // filePath and closes the list.
					 String a = data.getStringExtra("fileName");
					 
					 Intent result = new Intent();
					 result.putExtra("filePath", a);
					 setResult(RESULT_OK, result);
					 finish();	
				 }
	    	   return;
	       }
		else if(requestCode == 0)
		{		 
			 if (resultCode == RESULT_OK) 
		      {	        
		        String name = data.getStringExtra("GROUP_NAME");
		        // Extra keys must match the sender's exactly, including GROUPE_DESCRIPTION.
		        String description = data.getStringExtra("GROUPE_DESCRIPTION");
		        
		        // update item data with cursor
				Cursor cursor = dbHelper.queryGroups();			
				// Relies on selectedPosition from the click or menu that opened settings; the _id
				// of the row at that position receives the new name and description.
				cursor.moveToPosition(selectedPosition);
				dbHelper.updateName(cursor.getInt(cursor.getColumnIndex("_id")), name);
				dbHelper.updateDescription(cursor.getInt(cursor.getColumnIndex("_id")), description);
				cursor.close();
		      }
			 else
			 {
				 return;
			 }
										
		}
		else if(requestCode == 1)
		{
			 if (resultCode != RESULT_OK) 
			 {
			      return;
			 }
			 else 
			 {								 
			        String name = data.getStringExtra("GROUP_NAME");	 
			        String password = data.getStringExtra("GROUP_PASSWORD");	
			        String description = data.getStringExtra("GROUPE_DESCRIPTION");
			        String groupID = data.getStringExtra("GROUP_ID");
			        			        
			        // create a new item with centain info, and add it to the database
			     	dbHelper.insertGroup(name, description, groupID, password);			     
			 }					
		}
		else if(requestCode == 3)
		{		
			
			if (resultCode == RESULT_OK) 
			      {	
						        
				        String action = data.getStringExtra("action");
				        
				        // Only the exact value join opens JoinGroupActivity (result code 4);
				        // anything else opens AddGroupActivity in new mode (result code 1).
				        boolean join =  action.equals("join");
				      
				        try {
				        	
				        	if (join) {
				        		
				        		startActivityForResult(new Intent(this, JoinGroupActivity.class), 4);
							}
				        	else
				        	{
				        		Intent intent = new Intent(this,AddGroupActivity.class);
						        intent.putExtra("action", "new");
								startActivityForResult(intent, 1);
				        	}
				
				        	
						} catch (Exception e) {
						} 
				}
			// The menu choice itself changes nothing, so the list is not refreshed here; the child
			// activity's own result does that.
			return;
		}
		else if(requestCode == 4)
		{
			if (resultCode == RESULT_OK) 
		      {		        
		        String name = data.getStringExtra("GROUP_NAME");
		        String description = data.getStringExtra("GROUPE_DESCRIPTION");
		        String GROUPE_ID = data.getStringExtra("GROUP_ID");
		        String GROUP_PASSWORD = data.getStringExtra("GROUP_PASSWORD");
		        // Example: a join returns OK with name, description, id and password, which become
		        // a new row, and refreshList below then shows it.
		        dbHelper.insertGroup(name, description, GROUPE_ID, GROUP_PASSWORD);
		      }
			else
			{
				return;
			}
		}
		else
		{
			return;
		}
		refreshList();
	}
	
	
	/**
	 * Opens the add menu; its choice comes back as request code 3.
	 */
	public void onClick_add(View view)
		{  
			
			   Intent intent = new Intent(this,AddGroupMenu.class);
		       startActivityForResult(intent, 3);	
		}
	
	 @Override
		public boolean onContextItemSelected(MenuItem aItem) 
		{
			
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
			// get item data with cursor
			final Cursor cursor = dbHelper.queryGroups();
			
			cursor.moveToPosition(menuInfo.position);
			// Both the row id and the list position are kept for onActivityResult, which updates
			// by position after settings.
			selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
			selectedPosition = menuInfo.position;

			final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			switch (aItem.getItemId()) 
			{
			// For an own group, local data is removed only after all its remote projects are
			// deleted. Another's group is removed locally only.
			// On any failure the dialog closes and nothing local is touched.
			case 100:
			    
    			progressDialog = new ProgressDialog(this);
    			progressDialog.setMessage(getResources().getString(R.string.Deleting));
    			progressDialog.show();
    			    			    			    			
    			final String group_id = cursor.getString(cursor.getColumnIndex("group_id"));
    			
    			firebaseManager.loadProjects(group_id, new ProjectListCallback() {
    				@Override
    				public void onProjectsLoaded(List<Map<String, Object>> items, List<String> ids, boolean success) {
    					if(success)
    					{
    						final BooleanCallback done = new BooleanCallback() {
    							@Override
    							public void onResult(boolean success) {
    								boolean confirmed = success;
    				    			if (confirmed) {
    							
    								// The image goes first, while the row at this position still
    								// exists to supply its name.
    								deleteGroupImage(menuInfo.position);
    								try {
    									GroupMessageStore chatlog = new GroupMessageStore(GroupActivityList.this, rowId).open();
    			    				 chatlog.clearMessages();

    			    				} catch (Exception e) {

    			    				}
    								// The local row is deleted by the _id read from this cursor,
    								// which stays open until this callback ends.
    								dbHelper.deleteGroup(cursor.getInt(cursor.getColumnIndex("_id")));	 
    							    refreshList();	    			   					 
    				    		}
    				    	
    				    	progressDialog.dismiss();
    				    	cursor.close();
    							}
    						};
    						if (group_id.contains(FIDFirebaseMessagingService.deviceId)) {
    							firebaseManager.deleteProjectsSequentially(group_id, ids, done);
    						} else {
    							done.onResult(true);
    						}
    					}else {
							progressDialog.dismiss();
							cursor.close();
						}
    				}
    			});
    			
	    			break;  			
			// Opens AddGroupActivity in settings mode with the row's values; its result returns as
			// request code 0.
			case 200:	
				
				String GROUP_NAME = cursor.getString(cursor.getColumnIndex("name"));	    			
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
				String groupPassword = cursor.getString(cursor.getColumnIndex("group_password"));
			    
				Intent i = new Intent(this, AddGroupActivity.class);
				i.putExtra("action", "settings");
				i.putExtra("name", GROUP_NAME);
				i.putExtra("description", description);   
				i.putExtra("groupID", groupId); 
				i.putExtra("groupPassword", groupPassword);   

				cursor.close();
				startActivityForResult(i, 0);
		          				
				break;
			case 300:
				cursor.close();
				// Reuses the delete-all dialog; allDeleted does not use the view it is given.
				allDeleted(listView);
				break;
			}
			
			
			
			return true;
		}
	 
	    /**
	     * Order matters: the database must be open before the first query, and firebaseManager
	     * must exist before refreshList builds the adapter with it.
	     */
	    @Override
		protected void onCreate(Bundle arg0) {
	 	
		   super.onCreate(arg0);
		    this.setTitle("Groups List");

		   ScreenOrientationHelper.lockOrientation(this);
		   setContentView(R.layout.group_activity_list);
		   firebaseManager = new FirestoreDataStore(this);
		    // Static listener slot for connectivity changes; onDestroy clears it only while it
		    // still points to this activity.
		    ConnectionChangesReceiver.listener = this;          
	  	    listView = findViewById(R.id.listView1);
	    
	    	listView.setOnItemClickListener(this);
	    	listView.setOnItemLongClickListener(this);
	    	// initialize database helper and open database
			dbHelper = new GroupDatabase(this);
	     	dbHelper.open();  
	     	
	     	
			Cursor cursor = dbHelper.queryGroups();	
			// move the cursor's pointer to position zero.
			cursor.moveToFirst();
			
			try {
				// If the first row's name is not the forum, every group is cleared and the forum
				// reseeded, so the forum must stay first in queryGroups order or user groups are
				// lost on the next start.
				if (!cursor.getString(cursor.getColumnIndex("name")).equals(FORUM_NAME)) {
					seedDefaultForum();
				}
			} catch (Exception e) {
				// Empty database — seed default forum
				seedDefaultForum();
			}
			
			cursor.close();
	      	    	
	    	refreshList();
	
	    }
	   @Override
		public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) 
		{

			  super.onCreateContextMenu(contextMenu, view, menuInfo);

			  // Ids 100, 200 and 300 are the cases onContextItemSelected switches on; the order
			  // values put Settings first, Delete second and AllDelete last.
			  contextMenu.add(Menu.NONE, 300,3, getResources().getString(R.string.AllDelete));
			  contextMenu.add(Menu.NONE, 100,2, getResources().getString(R.string.Delete));
			  contextMenu.add(Menu.NONE, 200,1, getResources().getString(R.string.Settings));
				  
		}

		 @Override
		 public void onResume() 
		 {	
			// Immersive mode is applied only when the locked orientation is portrait.
			if (ScreenOrientationHelper.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) 
		     {
		    	 getWindow().getDecorView().setSystemUiVisibility(
		                 View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		     }
		     super.onResume();
		 }
		 
		
		 @Override
		 protected void onDestroy() 
		 {     
			 
			 if (ConnectionChangesReceiver.listener == this) ConnectionChangesReceiver.listener = null;
			 super.onDestroy();     
		 }
		 
	 @Override
	 public void onItemClick(AdapterView<?> listView, View arg1, int position, long arg3) 
		 {
		
			// A click right after a long click is dropped once; the flag is reset below either
			// way.
			if (!ignorItemClick) 
			{ 
			       ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			       NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
					
				// Groups open only with an active, connected network; otherwise a help dialog is
				// shown.
				if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected() ) 
				{
				
					
					Cursor cursor = dbHelper.queryGroups();				
					cursor.moveToPosition(position);
					selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
					selectedPosition = position;
					
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
				
					String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
					String groupPassword = cursor.getString(cursor.getColumnIndex("group_password"));	
					cursor.close();				
					Intent intentOpenDocument = new Intent(this, GroupMainActivity.class);
					intentOpenDocument.putExtra("itemID", selectedId);
					intentOpenDocument.putExtra("name", name);   
					intentOpenDocument.putExtra("description", description);  
					intentOpenDocument.putExtra("groupID", groupId); 
					intentOpenDocument.putExtra("groupPassword", groupPassword); 
	                // The opened group's result comes back as request code 2, which can finish
	                // this list.
	                startActivityForResult(intentOpenDocument, 2);
						
				}else
				{
					new DialogHelper(this).showHelpDialog("",getResources().getString(R.string.NoconnectionActiveyourDataorwifi));
					
				}
			}
			ignorItemClick = false;		
			  
		}

		 @Override
		 public boolean onItemLongClick(AdapterView<?> listView, View arg1, int position, long arg3) 
		 {
				// Marks the next click to be ignored so the long press only opens settings.
				ignorItemClick = true;

				

				Cursor cursor = dbHelper.queryGroups();
				cursor.moveToPosition(position);
				selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
				selectedPosition = position;

				String name = cursor.getString(cursor.getColumnIndex("name"));
				String description = cursor.getString(cursor.getColumnIndex("description"));

				String groupId = cursor.getString(cursor.getColumnIndex("group_id"));
				String groupPassword = cursor.getString(cursor.getColumnIndex("group_password"));
				cursor.close();
				Intent intent = new Intent(this, AddGroupActivity.class);
				intent.putExtra("action", "settings");
				intent.putExtra("name", name);
				intent.putExtra("description", description);
				intent.putExtra("groupID", groupId);
				intent.putExtra("groupPassword", groupPassword);

				startActivityForResult(intent, 0);
			// Returning false leaves the long click unconsumed.
			return false;

		 }

		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,	long arg3) 
		{	
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) 
		{
					
		}

		
		
}
