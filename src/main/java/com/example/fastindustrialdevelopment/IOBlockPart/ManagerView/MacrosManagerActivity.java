/*
 * Creates or renames a macro by free-text entry and keeps the shared
 * IoBlockProgrammingFragment.outputNames list in step with the result. onCreate reads the index,
 * typeName and macrosName extras and prefills the edit box, or shows a hint when the name is
 * empty. Ok validates the trimmed text, swaps the old name for the new one in outputNames, and
 * returns index, typeName and the new name. Both exit paths hide the soft keyboard before
 * finishing.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class MacrosManagerActivity extends Activity {
	private EditText macrosEditText ;
	private  String macrosName ;
	private  int index ;
	private  String typeName ;
	
	public MacrosManagerActivity() {
		
	}
	
	/**
	 * Any exception, such as a missing input service or view, is caught and ignored, so finishing
	 * still proceeds.
	 */
	private void hideKeyboard(EditText edittext) {

	    InputMethodManager inputMethodManager;
	    try {
	        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(
	                edittext.getWindowToken(), 0);
	    }
	    catch (Exception e) {}
	}
	
	public void Cancel(View v){
		setResult(RESULT_CANCELED);
		hideKeyboard(macrosEditText);
		finish();
	}

	
	
	/**
	 * Order matters: the old name leaves outputNames before the new one is added, so a rename
	 * never leaves both names listed. The name is validated before outputNames changes.
	 */
	public void Ok(View v){
		String newMacrosName = macrosEditText.getText().toString().trim() ;
		if(! EquationParser.isWordOrSpaces(newMacrosName)){
			Toast.makeText(this,  getResources().getString(R.string.ErrorMakesurenameiscorrectcharacter),  Toast.LENGTH_LONG).show();
			return;
		}
		// An unchanged name skips removal entirely; removing a name that is not in the list simply
		// leaves the list as it was.
		if(!macrosName.equals(newMacrosName)){
			try{
				IoBlockProgrammingFragment.outputNames.remove(macrosName);
			} catch(Exception e){}
		}
		macrosName = newMacrosName ;
		
		// The contains check keeps outputNames free of duplicates; for example, renaming to a name
		// already listed removes the old entry and adds nothing.
		if(!IoBlockProgrammingFragment.outputNames.contains(newMacrosName) ){
			IoBlockProgrammingFragment.outputNames.add(macrosName);
		}
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("index",index);
		returnIntent.putExtra("typeName",typeName);
		returnIntent.putExtra("macrosName",macrosName);
		setResult(RESULT_OK,returnIntent);
		hideKeyboard(macrosEditText);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		ScreenOrientationHelper.lockOrientation(this);
		
		// initializer le contenue du la vue 
		setContentView(R.layout.create_new_projet_activity);
		setTitle("Macros");
		
		macrosEditText = findViewById(R.id.editText);
		
		Intent intent = getIntent();
		macrosName = intent.getStringExtra("macrosName");
		index = intent.getIntExtra("index",-1);
		typeName = intent.getStringExtra("typeName");
		if(!macrosName.isEmpty()  ){
			macrosEditText.setText(macrosName);
		} else {
			macrosEditText.setHint("MACRO NAME");
		}
		
		 
		
	}

}
