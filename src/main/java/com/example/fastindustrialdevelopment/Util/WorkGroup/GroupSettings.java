/*
 * Activity that only locks the screen orientation and shows the group_settings layout; it reads no
 * extras and sets no result.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Activity;
import android.os.Bundle;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class GroupSettings extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getIntent();
	    ScreenOrientationHelper.lockOrientation(this);
		setContentView(R.layout.group_settings);

	}

}
