package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

/**
 * Returns "action" with RESULT_OK: "create" from Cancel, "join" from JoinGroup.
 */
public class AddGroupMenu extends Activity {


    /**
     * Reports action "create" with RESULT_OK, the same value the caller gets for creating a group.
     */
    public void Cancel(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "create");
        setResult(Activity.RESULT_OK, resultIntent);
        finish(); // Finish the current activity and return to the previous activity
    }

    /**
     * Reports action "join". The caller decides what to open next.
     */
    public void JoinGroup(View view) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("action", "join");
        setResult(Activity.RESULT_OK, resultIntent);
        finish(); // Finish the current activity and return to the previous activity
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down, this Bundle contains the data it most recently
     *                           supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.lockOrientation(this);
        // Set the title of the activity
        setTitle(getResources().getString(R.string.groups));
        setContentView(R.layout.add_group_menu_activity); // Set the layout for the activity by passing in the resource ID of the layout XML file
    }

}
