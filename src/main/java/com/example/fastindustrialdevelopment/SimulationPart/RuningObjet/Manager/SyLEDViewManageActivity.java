/*
 * Activity for editing an LED's name and color, which reads both from the launching Intent and
 * returns them through setResult. The color travels as a string: applyColor turns a received
 * string into a preview drawable, and each onClick...Color handler sets both the preview and the
 * string that Ok will send. Ok requires a non-blank name, and Cancel returns RESULT_CANCELED.
 */
package com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class SyLEDViewManageActivity extends Activity
{
	private String typeName;
	private int index;
	
	private String name;
	private String nameText;
	
	private EditText nameEdit;
	
	private ImageView colorImage;
	private String color;
	/**
	 * The initial " " is overwritten in onCreate with the received color, so if no swatch is
	 * tapped, Ok sends back exactly the string it was given.
	 */
	private String colorValue = " ";
	
	private void hideKeyboard(EditText editText)
	{
		try 
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} 
		catch (Exception e) { /*nothing*/ }
	}
	
	/**
	 * Any string that matches no case, including the value the red handler stores, shows the red
	 * drawable.
	 */
	private void applyColor(String color)
	{
		switch (color)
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
			intent.putExtra("color", colorValue);
		    this.setResult(Activity.RESULT_OK, intent);
		    hideKeyboard(nameEdit);
			finish();
		}
	}
	
	public void onClickBlueColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_blue);
		colorValue = "#6666ff";
	}
	
	public void onClickCyanColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_cyan);
		colorValue = "#00ffff";
	}
	
	public void onClickGreenColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_green);
		colorValue = "#a9ff66";
	}
	
	public void onClickOrangeColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_orange);
		colorValue = "#fcc55f";
	}
	
	public void onClickPurpleColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_purple);
		colorValue = "#ff00ff";
	}
	
	public void onClickRedColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_red);
		// This value has no case of its own in applyColor, so reopening with it reaches the
		// default branch and still previews red.
		colorValue = "#ff2222";
	}
	
	public void onClickYellowColor(View v)
	{
		colorImage.setImageResource(R.drawable.style_yellow);
		colorValue = "#e5ff85";
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ScreenOrientationHelper.lockOrientation(this);
		setContentView(R.layout.syled_manger_activity);
		
		Intent intent = getIntent();
		
		index = intent.getIntExtra("index", -1);
		typeName = intent.getStringExtra("typeName");
		name = intent.getStringExtra("name");
		color = intent.getStringExtra("color");
		
		
		if(index == -1)
			this.finish();
		
		nameEdit = findViewById(R.id.editText);
		nameEdit.setText(name);
		
		colorImage = findViewById(R.id.color);
		applyColor(color);
		// Assigned after the preview so that the unchanged color is returned on Ok. For example,
		// receiving "#00ffff" previews cyan and sends "#00ffff" back unless another swatch is
		// picked.
		colorValue = color;
	}	
}
