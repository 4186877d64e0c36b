/*
 * Looks up a group by the id the user types and returns its details to the caller for joining.
 * Query rejects ids that fail the character check or already exist in the local group table, then
 * asks GroupStorage for the group with this activity as the callback. On its false branch
 * onBundleResult stores the returned fields, shows any local image and enables Join. JoinGroup and
 * onDestroy both put those fields into an OK result under the keys GroupActivityList reads for
 * request code 4.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.example.fastindustrialdevelopment.Firebase.BundleResultCallback;
import com.example.fastindustrialdevelopment.Firebase.GroupStorage;
import com.example.fastindustrialdevelopment.Util.CircleImageView;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.io.File;

public class JoinGroupActivity extends Activity implements BundleResultCallback {
	private Button queryButton,joinButton;
	private EditText groupIdName;
	private GroupStorage groupService;
	/**
	 * Checked by JoinGroup and onDestroy; it starts false and onBundleResult sets it from its
	 * success flag.
	 */
	private boolean join;	
	private CircleImageView GROUP_IMAGE;
	private String GROUP_NAME,GROUP_ID;
	private String GROUP_PASSWORD;
	private String GROUP_DESCRIPTION;
	private ProgressBar progressBar;


	/**
	 * Uses the app-specific image folder from Android 10 on and a shared external folder before
	 * that, creating the folder when absent. Returns null if mkdirs fails; otherwise the name plus
	 * .jpg, e.g. Team gives GroupsProfit/Team.jpg inside that folder.
	 */
	private File getGroupImageFile(Context context, String filename) {
		 File path = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			 path = new File(context.getExternalFilesDir("files/image"), "GroupsProfit");
		}else {
			  path = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Grafcet Studio/image/camera/GroupsProfit");
		}
		File dir = new File(path.getPath());
		if (!dir.exists()) {
			boolean other = dir.mkdirs();
			if (!other) {
				return null;
			}
		}
		return new File(dir.getPath() + File.separator + filename + ".jpg");
	}
	
	
    public void JoinGroup(View view)
    {
		// When join is false the stored fields, possibly still null if no lookup filled them, are
		// returned; otherwise the user is asked to query first.
		if (!join) 
	    {	    		    
	    Intent result = new Intent();    
	    
	    result.putExtra("GROUP_NAME", GROUP_NAME);  
	    result.putExtra("GROUPE_DESCRIPTION", GROUP_DESCRIPTION);  
	    result.putExtra("GROUP_ID", GROUP_ID); 
	    result.putExtra("GROUP_PASSWORD", GROUP_PASSWORD); 
	    setResult(RESULT_OK, result);
		finish();
	    } 
	    else 
	    {
			new DialogHelper(this).showHelpDialog("", getResources().getString(R.string.Pleasequerybefore));
		}	
    	   
    
    }
    
    public void Query(View view)
    {
   
		// Progress is shown before the checks; each early exit hides it, and the lookup path hides
		// it in onBundleResult.
		this.showProgress();


		String iD = groupIdName.getText().toString().trim();
		// The id is stored before validation, so a rejected id still replaces GROUP_ID.
		GROUP_ID = iD;
    	if (EquationParser.isWordOrSpaces(iD)) {
    		
    		GroupDatabase dbHelper = new GroupDatabase(this);
        	dbHelper.open();
        	Cursor cursor =  dbHelper.queryGroups();
    		cursor.moveToFirst();
    		while(cursor.isAfterLast() == false)
    		{
    	      String group_id = cursor.getString(cursor.getColumnIndex("group_id"));
    	    
    	      // Exact, case-sensitive match against every stored group id; a duplicate stops the
    	      // query with a message.
    	      if (group_id.equals(GROUP_ID)) 
    	      {
    	    	  dbHelper.close();
    	    	  cursor.close();
				  this.hideProgress();

    			  new DialogHelper(JoinGroupActivity.this).showMessage("", getResources().getString(R.string.ThisgroupalreadyexistThank));

    	    	  return;
    		  }

    		     cursor.moveToNext();
    		}
    		cursor.close();
    		dbHelper.close();
    		
    		// Query stays disabled until onBundleResult decides which button to enable.
    		queryButton.setEnabled(false);
    		
    		groupService.readGroupInfo( this, GROUP_ID);
		} else {
			this.hideProgress();
			new DialogHelper(JoinGroupActivity.this).showMessage("", getResources().getString(R.string.ErrorNotusespecialcharacter));
		}
    }
   
	
	@Override
	public void onBundleResult(boolean success, Bundle results) {


		this.hideProgress();

		// The false branch reads the group's fields and enables Join; a true flag shows the
		// not-found dialog and re-enables Query.
		if (!success) {
			join = success;
			GROUP_NAME = results.getString("groupName");
			GROUP_ID = results.getString("groupId");
			GROUP_PASSWORD = results.getString("groupPassword");
			GROUP_DESCRIPTION = results.getString("description");

			File imageFile = getGroupImageFile(getBaseContext(), GROUP_NAME);
			// No image is set when the folder cannot be created.
			if (imageFile != null) {
				Uri imageFileUri = Uri.fromFile(imageFile);
				GROUP_IMAGE.setImageURI(imageFileUri);
			}

			queryButton.setEnabled(false);
			joinButton.setEnabled(true);
		} else {

			queryButton.setEnabled(true);
			joinButton.setEnabled(false);

			new DialogHelper(JoinGroupActivity.this).showHelpDialog(getResources().getString(R.string.Notfound), getResources().getString(R.string.thisgroupdoesntexist));

		}
	}
   
    /**
     * Both progress helpers do nothing until bindProgressBar has found the bar.
     */
    public void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	public void bindProgressBar(int viewId) {
		progressBar = findViewById(viewId);
	}

	public void showProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

    @Override
    protected void onCreate(Bundle arg0)
    {	
    	 
    	
    	 super.onCreate(arg0);
    	 ScreenOrientationHelper.lockOrientation(this);
    	 this.setTitle(getResources().getString(R.string.Joinagroup));

         setContentView(R.layout.join_group_activity);
		this.bindProgressBar(R.id.progressBar);


		groupService = new GroupStorage(this);
         
         groupIdName = findViewById(R.id.editText1);
         joinButton =   findViewById(R.id.JoinGroup);
         // Join starts disabled and is enabled only by a lookup result.
         joinButton.setEnabled(false);
         queryButton =   findViewById(R.id.button2);
         queryButton.setEnabled(true);
         
         GROUP_IMAGE = findViewById(R.id.imageView1);
     
	}

	@Override
    public void onDestroy()
	{
	 // Same result as JoinGroup, set whenever the activity is destroyed with join false.
	 if (!join) 
  	 {	    
		 
		  Intent result = new Intent();    
		  result.putExtra("GROUP_NAME", GROUP_NAME);  
		  result.putExtra("GROUPE_DESCRIPTION", GROUP_DESCRIPTION);  
		  result.putExtra("GROUP_ID", GROUP_ID); 
		  result.putExtra("GROUP_PASSWORD", GROUP_PASSWORD); 
		  setResult(RESULT_OK, result);
		 
	  }  	 
	 super.onDestroy();
	}
	
}
