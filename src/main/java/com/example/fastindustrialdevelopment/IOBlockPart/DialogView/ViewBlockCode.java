/*
 * Activity that shows a block's code, passed in the "code" extra, and can switch to the whole
 * program's code held in BaseSurface.mainCode. The two public click methods switch between the two
 * texts. The full-code method also saves the whole code to LPASMcode.txt through StorageHelper on
 * each press.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.DialogView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

/**
 * Activité qui présente le code d'un bloc ou le code complet.
 *
 */
public class ViewBlockCode extends Activity {
	private String code;
	private TextView codeText;

	/**
	 * Public with a single View parameter, the form a layout onClick attribute calls; restores the
	 * block's own code.
	 */
	public void onClickBackBtn(View v){
		codeText.setText(code);
	}
	public void onClickFullCodeBtn(View v){
		StorageHelper.saveToMySave(this, BaseSurface.mainCode, "LPASMcode.txt");
		codeText.setText(BaseSurface.mainCode);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.lockOrientation(this);
		setContentView(R.layout.view_code_activity);
		//get the Intent from parent
		Intent iin = getIntent();
		//getting the code view
		codeText = findViewById(R.id.text);
		codeText.setVerticalScrollBarEnabled(true);
		code = iin.getStringExtra("code");
		codeText.setText(code);
	}
}
