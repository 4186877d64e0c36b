/*
 * Activity version of the rate, duty cycle and waveform editor. It fills the fields from the
 * launching Intent and returns the edited values through setResult rather than a callback. Ok and
 * Cancel are public methods that take a View, the form used for layout click handlers, and
 * onCheckedChanged tracks the selected waveform name for Ok to send.
 */
package com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class FunctionGeneratorViewManageActivity extends Activity implements RadioGroup.OnCheckedChangeListener
{
	private int index;
	
	private String waveForm;
	private RadioButton squareButton, sawtoothButton, sineButton, triangleButton ;
	private RadioGroup radioGroup;
	
	private String typeName;
	
	private float rate;
	private String rateText;
	private EditText rateEdit;
	
	private float dutyCycle;
	private EditText dutyCycleEdit;
	
	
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
		try
		{
			// Parsed before the rate check, so blank or non-numeric text throws and the empty
			// catch leaves the activity open with no result set. The rate itself goes back as
			// unparsed trimmed text, while the duty cycle goes back as a float.
			dutyCycle = Float.valueOf((dutyCycleEdit.getText().toString()).trim());
			if(!rateText.equals(""))
			{
			    Intent intent = new Intent();
			    intent.putExtra("index", index);
				intent.putExtra("typeName", typeName);
				intent.putExtra("waveForm", waveForm);
				intent.putExtra("rate", rateText);
				intent.putExtra("dutyCycle", dutyCycle);
			    this.setResult(Activity.RESULT_OK, intent);
			    hideKeyboard(rateEdit);
				finish();
			}
		}
		catch (Exception e1)
		{
			/* empty */
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if(checkedId == squareButton.getId())
			waveForm = "Square";
		else if(checkedId == sawtoothButton.getId())
			waveForm = "Sawtooth";
		else if(checkedId == sineButton.getId())
			waveForm = "Sine";
		else if(checkedId == triangleButton.getId())
			waveForm = "Triangle";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ScreenOrientationHelper.lockOrientation(this);
		// Uses the same layout as the clock dialog, which supplies the rate, duty cycle and
		// waveform controls looked up below.
		setContentView(R.layout.clock_view_manger_activity);
		
		Intent intent = getIntent();
		
		index = intent.getIntExtra("index", -1);
		typeName = intent.getStringExtra("typeName");
		waveForm = intent.getStringExtra("waveForm");
		dutyCycle = intent.getFloatExtra("dutyCycle", (float)50.);
		rate = intent.getFloatExtra("rate", (float)1.);
		
		
		// finish() does not end onCreate, so the view setup below still runs before the activity
		// closes.
		if(index == -1)
			this.finish();
		
		rateEdit = findViewById(R.id.editText);
		rateEdit.setText("" + rate);
		
		dutyCycleEdit = findViewById(R.id.duty_cycle);
		dutyCycleEdit.setText("" + dutyCycle);
		
		radioGroup = findViewById(R.id.radio);
		// Set before the initial check below, so selecting the starting button also runs
		// onCheckedChanged with the same name.
		radioGroup.setOnCheckedChangeListener(this);
		
		squareButton = findViewById(R.id.square);
		sawtoothButton = findViewById(R.id.sawtooth);
		sineButton = findViewById(R.id.sine);
		triangleButton = findViewById(R.id.triangle);
		
		
		RadioButton btn = null;
		if(waveForm.equals("Square"))
			btn = squareButton;
		else if(waveForm.equals("Sawtooth"))
			btn = sawtoothButton;
		else if(waveForm.equals("Sine"))
			btn = sineButton;
		else if(waveForm.equals("Triangle"))
			btn = triangleButton;
		// A waveform name outside the four known ones leaves btn null, so no button starts checked
		// and waveForm keeps the received name.
		if(btn != null)
			btn.setChecked(true);
	}	
}
