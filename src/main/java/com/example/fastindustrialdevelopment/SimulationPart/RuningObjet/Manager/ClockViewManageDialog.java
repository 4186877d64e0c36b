/*
 * Dialog for editing a signal's rate, duty cycle and waveform, prefilled from an Intent and
 * reporting back through an IntentCallback. The constructor reads the extras, fills both text
 * fields, registers the radio listener, checks the radio button that matches the received waveform
 * name and shows itself. onCheckedChanged keeps the waveForm field in step with the selection.
 * onClick either closes the dialog or checks the fields and sends the index, type name, waveform,
 * rate and duty cycle before closing.
 */
package com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class ClockViewManageDialog extends Dialog implements RadioGroup.OnCheckedChangeListener, android.view.View.OnClickListener
{
	private int index;

	private float dutyCycle;
	private float rate;
	private String newRate;

	private EditText rateEdit;
	private EditText dutyCycleEdit;


	/**
	 * Holds "Square", "Sawtooth", "Sine" or "Triangle" once the user picks a button. If the
	 * received name matches none of these, it stays as received and no button starts checked.
	 */
	private String waveForm;
	private RadioButton squareButton, sawtoothButton, sineButton, triangleButton ;
	private RadioGroup radioGroup;

	private String typeName;

	private final Context context;

	private final IntentCallback callback;

	private final Button okButton;

	private final Button cancelButton;

	private void hideKeyboard(EditText editText)
	{
		try 
		{
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} 
		catch (Exception e) { /*nothing*/ }
	}

	public ClockViewManageDialog(Context context, Intent intent, IntentCallback callback)
	{
		super(context);
		this.context = context;
		this.callback = callback;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clock_view_manger_activity);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

		index = intent.getIntExtra("index", -1);
		typeName = intent.getStringExtra("typeName");
		waveForm = intent.getStringExtra("waveForm");
		// When the extras are absent, the duty cycle defaults to 50 and the rate to 1, shown in
		// the fields as "50.0" and "1.0".
		dutyCycle = intent.getFloatExtra("dutyCycle", (float)50.);
		rate = intent.getFloatExtra("rate", (float)1.);


		if(index == -1) 
		{
			dismiss();
			cancel();
		}

		okButton = findViewById(R.id.button4);
		okButton.setOnClickListener(this);

		cancelButton = findViewById(R.id.button5);
		cancelButton.setOnClickListener(this);

		rateEdit = findViewById(R.id.editText);
		rateEdit.setText("" + rate);

		dutyCycleEdit = findViewById(R.id.duty_cycle);
		dutyCycleEdit.setText("" + dutyCycle);

		radioGroup = findViewById(R.id.radio);
		// Registered before the initial setChecked below, so that call also fires
		// onCheckedChanged, which stores the same name again.
		radioGroup.setOnCheckedChangeListener(this);

		squareButton = findViewById(R.id.square);
		sawtoothButton = findViewById(R.id.sawtooth);
		sineButton = findViewById(R.id.sine);
		triangleButton = findViewById(R.id.triangle);


		if(waveForm.equals("Square"))
			squareButton.setChecked(true);
		else if(waveForm.equals("Sawtooth"))
			sawtoothButton.setChecked(true);
		else if(waveForm.equals("Sine"))
			sineButton.setChecked(true);
		else if(waveForm.equals("Triangle"))
			triangleButton.setChecked(true);

		show();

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
	public void onClick(View view)
	{
		if(view == cancelButton)
		{
			hideKeyboard(rateEdit);
			hideKeyboard(dutyCycleEdit);
			dismiss();
			cancel();
		}
		else if(view == okButton)
		{
			newRate = (rateEdit.getText().toString()).trim();
			// The catch covers the whole block, including the callback, so any exception here
			// leaves the dialog open.
			try
			{
				// Parsed first, so a blank or non-numeric duty cycle throws, is caught, and leaves
				// the dialog open with nothing sent. For example, "25" becomes 25.0f.
				dutyCycle = Float.valueOf((dutyCycleEdit.getText().toString()).trim());
				if(!newRate.equals(""))
				{
					Intent intent = new Intent();
					intent.putExtra("index", index);
					intent.putExtra("typeName", typeName);
					intent.putExtra("waveForm", waveForm);
					// The rate is sent as the trimmed text, with no numeric check here, while the
					// duty cycle is sent as a float.
					intent.putExtra("rate", newRate);
					intent.putExtra("dutyCycle", dutyCycle);
					callback.onIntent(intent);
					hideKeyboard(rateEdit);
					hideKeyboard(dutyCycleEdit);
					dismiss();
					cancel();
				}
			}
			catch (Exception e1)
			{
				/* empty */
			}
		}
	}
}
