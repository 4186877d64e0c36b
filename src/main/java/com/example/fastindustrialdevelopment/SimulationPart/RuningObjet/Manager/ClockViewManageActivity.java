/*
 * Activity that edits a rate, prefilled from the launching Intent, and returns it through
 * setResult when it finishes. Ok returns RESULT_OK with the index and type name echoed back, and
 * Cancel returns RESULT_CANCELED. Both are public methods that take a View, the form used for
 * click handlers declared in a layout.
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

public class ClockViewManageActivity extends Activity
{
	private String typeName;
	private int index;
	
	private float rate;
	private String rateText;
	
	private EditText rateEdit;
	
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
	    hideKeyboard(rateEdit);
		finish();
	}
	
	public void Ok(View v)
	{
		rateText = (rateEdit.getText().toString()).trim();
		// An empty field leaves the activity open without setting any result.
		if(!rateText.equals(""))
		{
		    Intent intent = new Intent();
		    intent.putExtra("index", index);
			intent.putExtra("typeName", typeName);
			// The rate arrives as a float extra but goes back as the trimmed text under the same
			// key, so the receiver must read a String. For example, a received 1.0 is shown and
			// returned as "1.0".
			intent.putExtra("rate", rateText);
		    this.setResult(Activity.RESULT_OK, intent);
		    hideKeyboard(rateEdit);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ScreenOrientationHelper.lockOrientation(this);
		setContentView(R.layout.clock_view_manger_activity);
		
		Intent intent = getIntent();
		
		index = intent.getIntExtra("index", -1);
		typeName = intent.getStringExtra("typeName");
		rate = intent.getFloatExtra("rate", (float)1.);
		
		if(index == -1)
			this.finish();
		
		rateEdit = findViewById(R.id.editText);
		rateEdit.setText(""+rate);
	}	
}
