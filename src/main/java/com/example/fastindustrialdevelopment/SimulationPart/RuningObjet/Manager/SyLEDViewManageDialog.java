/*
 * Dialog counterpart of the LED editor: it shows a name field, a color preview and seven color
 * swatches, prefilled from an Intent, and reports through an IntentCallback. The constructor reads
 * the extras, previews the received color with applyColor, makes this object the click listener
 * for the two buttons and every swatch, and shows itself. onClick dispatches on the view id. A
 * swatch updates the preview and the stored color string, cancel closes, and OK sends the index,
 * type name, trimmed name and color before closing.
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
import android.widget.ImageView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class SyLEDViewManageDialog extends Dialog implements View.OnClickListener
{
	private String typeName;
	private int index;

	private String name;
	private String newName;

	private EditText nameEdit;

	private final ImageView redImage;
	private final ImageView blueImage;
	private final ImageView yellowImage;
	private final ImageView cyanImage;
	private final ImageView greenImage;
	private final ImageView purpleImage;
	private final ImageView orangeImage;
	private ImageView colorImage;
	private String color;
	/**
	 * Replaced with the received color in the constructor, then with the swatch's string on each
	 * swatch tap; OK sends whatever value it holds last.
	 */
	private String colorValue = " ";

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

	/**
	 * Maps a known color string to its preview drawable; every other string, including the one the
	 * red swatch stores, falls to the red drawable.
	 */
	private void applyColor(String color)
	{
		switch(color)
		{
			case "#6666ff":
				colorImage.setImageResource(R.drawable.style_blue);
				break;
			case "#00ffff":
				colorImage.setImageResource(R.drawable.style_cyan);
				break;
			case "#a9ff66":
				colorImage.setImageResource(R.drawable.style_green);
				break;
			case "#e5ff85":
				colorImage.setImageResource(R.drawable.style_yellow);
				break;
			case "#fcc55f":
				colorImage.setImageResource(R.drawable.style_orange);
				break;
			case "#ff00ff":
				colorImage.setImageResource(R.drawable.style_purple);
				break;
			default:
				colorImage.setImageResource(R.drawable.style_red);
				break;
		}
	}

	public SyLEDViewManageDialog(Context context, Intent intent, IntentCallback callback)
	{
		super(context);
		this.context = context;
		this.callback = callback;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView( R.layout.syled_manger_activity );
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

		typeName = intent.getStringExtra("typeName");
		// Unlike the activity, this uses 0 as the default when the extra is absent.
		index = intent.getIntExtra("index", 0);
		name = intent.getStringExtra("name");
		color = intent.getStringExtra("color");

		if(index == -1)
		{
			dismiss();
			cancel();
		}

		nameEdit = findViewById(R.id.editText);
		nameEdit.setText(name);

		colorImage = findViewById(R.id.color);
		applyColor(color);
		colorValue = color;

		okButton = findViewById(R.id.button4);
		okButton.setOnClickListener(this);

		cancelButton = findViewById(R.id.button5);
		cancelButton.setOnClickListener(this);

		// The swatches share this object as their listener, so their ids must match the cases in
		// onClick to have any effect.
		redImage =  findViewById(R.id.red);
		redImage.setOnClickListener(this);
		blueImage =  findViewById(R.id.blue);
		blueImage.setOnClickListener(this);
		yellowImage = findViewById(R.id.yellow);
		yellowImage.setOnClickListener(this);
		cyanImage =  findViewById(R.id.cyan);
		cyanImage.setOnClickListener(this);
		greenImage =  findViewById(R.id.green);
		greenImage.setOnClickListener(this);
		purpleImage =  findViewById(R.id.purple);
		purpleImage.setOnClickListener(this);
		orangeImage =  findViewById(R.id.orange);
		orangeImage.setOnClickListener(this);

		show();
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.button4:

				newName = (nameEdit.getText().toString()).trim();

				// A blank name keeps the dialog open and sends nothing.
				if(newName.equals("")) return;
				else
				{
					Intent intent = new Intent();
					intent.putExtra("index", index);
					intent.putExtra("typeName", typeName);
					intent.putExtra("name", newName);
					intent.putExtra("color", colorValue);
					// The callback runs before the keyboard is hidden and the dialog closed. This
					// case ends with its own break instead of falling into cancel.
					callback.onIntent(intent);
					hideKeyboard(nameEdit);
					dismiss();
					cancel();
				}
				break;

			case R.id.button5:
			{
				hideKeyboard(nameEdit);
				dismiss();
				cancel();
				break;
			}
			// Each swatch case changes only the preview and colorValue, and the dialog stays open
			// until OK or cancel. For example, tapping the green swatch and then OK sends
			// "#a9ff66".
			case R.id.blue:
				colorImage.setImageResource(R.drawable.style_blue);
				colorValue = "#6666ff";
				break;
			case R.id.cyan:
				colorImage.setImageResource(R.drawable.style_cyan);
				colorValue = "#00ffff";
				break;
			case R.id.green:
				colorImage.setImageResource(R.drawable.style_green);
				colorValue = "#a9ff66";
				break;
			case R.id.orange:
				colorImage.setImageResource(R.drawable.style_orange);
				colorValue = "#fcc55f";
				break;
			case R.id.purple:
				colorImage.setImageResource(R.drawable.style_purple);
				colorValue = "#ff00ff";
				break;
			case R.id.red:
				colorImage.setImageResource(R.drawable.style_red);
				colorValue = "#ff2222";
				break;
			case R.id.yellow:
				colorImage.setImageResource(R.drawable.style_yellow);
				colorValue = "#e5ff85";
				break;
			default: break;
		}
	}
}
