/*
 * Lets the user pick a macro name from the shared IoBlockProgrammingFragment.outputNames list,
 * shown in a spinner, and hands it back to the caller. onCreate reads the index, typeName and
 * current macrosName extras and preselects that name if it is listed. Ok validates the selection
 * and returns the index and typeName unchanged along with the chosen name. Cancel returns
 * RESULT_CANCELED with no data.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class AddMacrosActivity extends Activity {
	
	private  String macrosName ;
	/**
	 * The caller's index, echoed back unchanged in the result; it is -1 when the extra was absent.
	 */
	private  int index ;
	private  String typeName ;
	private Spinner macrosSpinner;

	public AddMacrosActivity() {}
	
	public void Cancel(View v){
		setResult(RESULT_CANCELED);
		finish();
	}

	
	
	public void Ok(View v){
		// With an empty outputNames list no adapter is set, so nothing is selected and this branch
		// shows the error instead of returning a name.
		if(macrosSpinner.getSelectedItem() == null){
			Toast.makeText(this,  getResources().getString(R.string.ErrorMakesurenameiscorrectcharacter),  Toast.LENGTH_LONG).show();
			return;
		}
		macrosName = macrosSpinner.getSelectedItem().toString() ;
		if(! EquationParser.isWordOrSpaces(macrosName)){
			Toast.makeText(this,  getResources().getString(R.string.ErrorMakesurenameiscorrectcharacter),  Toast.LENGTH_LONG).show();
			
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("index",index);
			returnIntent.putExtra("typeName",typeName);
			returnIntent.putExtra("macrosName",macrosName);
			setResult(RESULT_OK,returnIntent);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		ScreenOrientationHelper.lockOrientation(this);
		
		// initializer le contenue du la vue 
		setContentView(R.layout.choose_macro_activity);
		setTitle("Macros");
		
		macrosSpinner = findViewById(R.id.spinner0);
		
		Intent intent = getIntent();
		macrosName = intent.getStringExtra("macrosName");
		index = intent.getIntExtra("index",-1);
		typeName = intent.getStringExtra("typeName");
		
		if(!IoBlockProgrammingFragment.outputNames.isEmpty()){
			ArrayAdapter<String> StrAdapt = new ArrayAdapter<String>(this, 
			android.R.layout.simple_spinner_item, IoBlockProgrammingFragment.outputNames);
					
			macrosSpinner.setAdapter(StrAdapt);
			
			// The caller must pass a macrosName extra, because isEmpty is called on it; an empty
			// name or one not in the list leaves the spinner on its first item.
			if(!macrosName.isEmpty() && IoBlockProgrammingFragment.outputNames.contains(macrosName)  ){
				macrosSpinner.setSelection(IoBlockProgrammingFragment.outputNames.indexOf(macrosName)) ;
			}
			
			
		}
		 
		
	}

}
