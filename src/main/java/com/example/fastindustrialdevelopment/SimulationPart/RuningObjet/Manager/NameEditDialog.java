/*
 * Dialog that edits a single name, prefilled from the "name" extra, and hands the trimmed result
 * to an IntentCallback. The constructor sets a fixed title from resources, wires both buttons to
 * onClick and shows itself. Unlike the other editors, the result carries only the name, with no
 * index or type name.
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
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class NameEditDialog extends Dialog implements View.OnClickListener
{
	private final String name;
	private String newName;

	private EditText nameEdit;
	private final TextView titleText;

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

	public NameEditDialog(Context context, Intent intent, IntentCallback callback)
	{
		super(context);
		this.context = context;
		this.callback = callback;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.edittext_dialog_activity );
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

		intent.getStringExtra("typeName");
		name = intent.getStringExtra("name");

		nameEdit = findViewById(R.id.editText);
		nameEdit.setText(name);

		titleText = findViewById(R.id.title);
		// The title text comes from a string resource, not from the Intent.
		titleText.setText(context.getResources().getString(R.string.buttonName));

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

				// A blank or whitespace-only name returns early and keeps the dialog open; for
				// example, "  " trims to "".
				if(newName.equals("")) return;
				else
				{
					Intent intent = new Intent();
					intent.putExtra("name", newName);
					// There is no break here, so control falls through to the cancel case, which
					// hides the keyboard and closes the dialog after the callback returns.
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
