/*
 * Lets the user build and edit a set of stepper motor actions, keyed by motor name, and returns
 * the whole set through an IntentCallback. The constructor takes the map from the extra
 * "stepperMotorObjectEventList" and lists its names. The spinner offers every motor defined in
 * InitStepBlockView.stepperMotorObjects, and picking one opens StepperMotorActionDialog on a blank
 * entry. Tapping a listed name opens a context menu to edit that entry in the same action dialog
 * or to delete it. Each saved action is stored under its NAME and the list is rebuilt, and
 * confirming returns the map under the same extra key.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.feedback.ContextMenuDialog;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StepperMotorListDialog extends Dialog implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private final TextView okButton;
    /**
     * Maps each motor name to that motor's action values; the constructor replaces it with the map
     * passed in.
     */
    public HashMap<String, HashMap<String,String>> motorObjects = new HashMap<String, HashMap<String,String>>();
    /**
     * Rebuilt from motorObjects on every refresh, so a list position always indexes the name shown
     * at that row.
     */
    List<String> motorNames = new ArrayList<>();
    private ListView motorListView;
    private Spinner nameSpinner;
    private final IntentCallback listener;
    private final TextView cancelButton;
    private final Context context;
    public StepperMotorListDialog(Context context, Intent data,
                                  IntentCallback intentCallback) {
        super(context);
        this.context = context;
        listener = intentCallback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_stepper_motor_event_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        this.setCancelable(false);
        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        initViews();
        // Loaded before refreshList runs, since the listed names come only from this map.
        motorObjects = ((HashMap<String, HashMap<String,String>>)(data.getSerializableExtra("stepperMotorObjectEventList")));
        refreshList();
        show();
    }

    private void refreshList(){
        loadMotorNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, R.layout.custom_simple_list_item, android.R.id.text1, motorNames);
        motorListView.setAdapter(adapter);
    }
    /**
     * Opens the action editor on the given data. Its result is stored under its NAME, so editing
     * overwrites that entry, and a motor picked again from the spinner replaces its earlier
     * action.
     */
    private void openEditor(Intent data) {
            new StepperMotorActionDialog(context,data,new IntentCallback() {
                @Override
                public void onIntent(Intent data) {
                    HashMap<String, String> motorValue = ((HashMap<String, String>)(data.getSerializableExtra("stepperMotorObjectEventValue")));
                    String name = motorValue.get("NAME");
                    motorObjects.put(name,motorValue);
                    refreshList();
                }
            });
    }
    private void initViews(){
        motorListView = findViewById(R.id.StepperMotor_List);
        motorListView.setOnItemClickListener(this);
        nameSpinner = findViewById(R.id.spinner);
        ArrayAdapter<String> mSpinnerAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item,android.R.id.text1);
        mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nameSpinner.setAdapter(mSpinnerAdapter);
        // The prompt text takes position 0, so motor names start at position 1.
        mSpinnerAdapter.add(context.getString(R.string.ChooseMotor));
        // offer every stepper motor defined for the project
        for (Map.Entry<String,HashMap<String,String>> entry :InitStepBlockView.stepperMotorObjects.entrySet()) {
            String key = entry.getKey().toString();
            mSpinnerAdapter.add(key);
        }
        mSpinnerAdapter.notifyDataSetChanged();
        nameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt, which the spinner also reports when it is laid out.
                if (i == 0) return;
                // The name is read before the selection is reset, because setSelection(0) reports
                // position 0 again and the check above drops that call.
                String name = nameSpinner.getSelectedItem().toString();
                // Back to the prompt, so the same motor can be picked again.
                nameSpinner.setSelection(0);
                // A blank action has empty STEP and SPEED, IS_USE false and no DIRECTION, so the
                // editor opens with the motor's name and empty step and speed fields.
                HashMap<String, String> emptyObjectData = new HashMap<>();
                emptyObjectData.put("NAME", name);
                emptyObjectData.put("STEP", "");
                emptyObjectData.put("SPEED", "");
                emptyObjectData.put("IS_USE", "false");

                Intent emptyIntent = new Intent();
                emptyIntent.putExtra("stepperMotorObjectEventValue", emptyObjectData);
                openEditor(emptyIntent);            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    private void loadMotorNames() {
        motorNames = new ArrayList<>();
        for (Map.Entry<String,HashMap<String,String>> entry : motorObjects.entrySet()) {
            String key = entry.getKey().toString();
            motorNames.add(key);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4: {
                Intent intent = new Intent();
                // The map is returned as a whole, including entries that were picked but left
                // unchanged.
                intent.putExtra("stepperMotorObjectEventList",motorObjects);
                listener.onIntent(intent);
            }
            // falls through: the dialog closes after confirming as well
            case R.id.button5: {
                dismiss();
                cancel();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        new ContextMenuDialog(context, view, new View.OnClickListener() {
            @Override
            public void onClick(View sview) {
                switch (sview.getId()){
                    case R.id.Edit:{
                        Intent data = new Intent();
                        // position is the tapped row, which matches motorNames because refreshList
                        // built the adapter from that list.
                        data.putExtra("stepperMotorObjectEventValue", motorObjects.get(motorNames.get(position)));
                        openEditor(data);
                        break;
                    }
                    case R.id.Delete:{
                        String key = motorNames.get(position);
                        // Removes the entry from the map and the name from the list, and
                        // refreshList then rebuilds both the name list and the adapter from the
                        // map.
                        motorObjects.remove(key);
                        motorNames.remove(position);
                        refreshList();
                        break;
                    }
                }
            }
        });
    }
}
