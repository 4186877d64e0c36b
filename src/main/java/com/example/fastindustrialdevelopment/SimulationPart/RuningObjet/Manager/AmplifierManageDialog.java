/*
 * Shows a dialog for editing a name and a gain value, prefilled from the extras of the given
 * Intent, and passes the edited values back through the IntentCallback in a new Intent. The
 * constructor inflates the layout, reads the extras, wires both buttons to onClick and shows
 * itself, so creating the object is enough to display it. onClick checks both fields and calls the
 * callback only when both are usable, then closes; the cancel button closes without calling it.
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

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class AmplifierManageDialog extends Dialog implements android.view.View.OnClickListener
{
	private String typeName;
	/**
	 * Read with a default of -1 when the extra is absent, and copied back unchanged into the
	 * result so the receiver can tell which object was edited.
	 */
	private int index;
	
	private float gain;
	private final EditText gainEdit;
	
	private String name;
	private String newName;
	
	private EditText nameEdit;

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

	public AmplifierManageDialog(Context context, Intent intent, IntentCallback callback)
	{
		super(context);
		this.context = context;
		this.callback = callback;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.amplifier_manger_activity);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

		typeName = intent.getStringExtra("typeName");
		index = intent.getIntExtra("index", -1);
		name = intent.getStringExtra("name");
		gain = intent.getFloatExtra("gain", (float)0.);

		if(index == -1) 
		{
			dismiss();
			cancel();
		}

		nameEdit = findViewById(R.id.editText);
		nameEdit.setText(name);
		
		gainEdit = findViewById(R.id.editText1);
		// a zero gain leaves the field empty
		if(gain != (float)0.)
			gainEdit.setText(""+gain);

		okButton = findViewById(R.id.button4);
		okButton.setOnClickListener(this);

		cancelButton = findViewById(R.id.button5);
		cancelButton.setOnClickListener(this);
		
		show();
	}
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.button4:
				
				newName = (nameEdit.getText().toString()).trim();
				try
				{
					// Parsed before the name is checked, so an empty or non-numeric gain returns
					// early and keeps the dialog open even when the name is valid; this includes a
					// zero gain that left the field blank. For example, "2.5" becomes 2.5f.
					gain = Float.parseFloat((gainEdit.getText().toString()).trim());
				}
				catch (NumberFormatException e)
				{
					return;
				}
				
				if(newName.equals("")) return;
				else
				{
					Intent intent = new Intent();
					intent.putExtra("index", index);
					intent.putExtra("typeName", typeName);
					intent.putExtra("name", newName);
					intent.putExtra("gain", gain);
					// No break follows, so control falls through into the cancel case, which hides
					// the keyboard and closes the dialog after the callback has run.
					callback.onIntent(intent);
				}
				
			case R.id.button5:
			{
				hideKeyboard(nameEdit);
				dismiss();
				cancel();
				break;
			}
			
			default: break;
		}
		
	}
}
