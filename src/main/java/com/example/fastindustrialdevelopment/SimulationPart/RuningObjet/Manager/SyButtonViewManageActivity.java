/*
 * Activity that edits an object's name taken from the launching Intent and returns it with
 * setResult. Ok sends RESULT_OK with the index, type name and trimmed name, but only when the name
 * is not blank. Cancel sends RESULT_CANCELED, and both close the activity after hiding the
 * keyboard.
 */
package com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class SyButtonViewManageActivity extends Activity
{
	private String typeName;
	private int index;
	
	private String name;
	private String nameText;
	
	private EditText nameEdit;
	
	private void hideKeyboard(EditText editText)
	{
		try 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} 
		catch (Exception e) { /*nothing*/ }
	}
	
	
	public void Cancel(View v)
	{
	    this.setResult(Activity.RESULT_CANCELED);
	    hideKeyboard(nameEdit);
		finish();
	}
	
	public void Ok(View v)
	{
		nameText = (nameEdit.getText().toString()).trim();
		if(!nameText.equals(""))
		{
		    Intent intent = new Intent();
		    intent.putExtra("index", index);
			intent.putExtra("typeName", typeName);
			intent.putExtra("name", nameText);
		    this.setResult(Activity.RESULT_OK, intent);
		    hideKeyboard(nameEdit);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ScreenOrientationHelper.lockOrientation(this);
		setContentView(R.layout.sybutton_manger_activity);
		
		Intent intent = getIntent();
		
		index = intent.getIntExtra("index", -1);
		typeName = intent.getStringExtra("typeName");
		name = intent.getStringExtra("name");
		
		
		// finish() only schedules closing, so the field below is still filled.
		if(index == -1)
			this.finish();
		
		nameEdit = findViewById(R.id.editText);
		nameEdit.setText(name);
		
	}	
}
