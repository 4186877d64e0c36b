/*
 * Manages the list of stepper motor definitions, keyed by motor name, and returns it through an
 * IntentCallback. The constructor reads the map from the extra "stepperMotorObjectList" and lists
 * its names. The add button opens StepperMotorSetupDialog with no data for a new motor. Tapping a
 * row opens a context menu to edit that motor in the same dialog or to delete it. Each saved
 * definition goes back into the map under its NAME, and confirming returns the whole map under the
 * same extra key.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.feedback.ContextMenuDialog;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StepperMotorListScreen extends Dialog implements
        View.OnClickListener {
    private final TextView okButton;
    /**
     * Maps each motor's NAME to its definition fields.
     */
    public HashMap<String, HashMap<String,String>> objects = new HashMap<String, HashMap<String,String>>();
    private ListView objectListView;
    private Button addButton;
    /**
     * Rebuilt from the map on every refresh, so each row position indexes the name shown there.
     */
    private List<String> objectNames = new ArrayList<>();

    private final IntentCallback listener;
    private final TextView cancelButton;
    private final Context context;

    public StepperMotorListScreen(Context context, Intent data,
                                  IntentCallback intentCallback) {
        super(context);
        this.context = context;
        listener = intentCallback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_stepper_motor_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        this.setCancelable(false);
        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        initViews();
        objects = ((HashMap<String, HashMap<String,String>>)(data.getSerializableExtra("stepperMotorObjectList")));
        try {
            // refreshList walks objects, so a missing extra surfaces here as a
            // NullPointerException.
            refreshList();
        }catch (NullPointerException ignored){
            // no list was passed in, start with an empty one
            objects = new HashMap<>() ;
        }
        show();
    }

    private void refreshList() {
        loadObjectNames();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, R.layout.custom_simple_list_item, android.R.id.text1, objectNames);
        objectListView.setAdapter(adapter);
    }

    private void openSetupDialog(Intent data) {
        // The motor's previous NAME is captured before the dialog opens, and a null intent means a
        // new motor with no old name.
        final String oldName = data == null ? null
                : ((HashMap<String, String>) data.getSerializableExtra("stepperMotorObjectValue")).get("NAME");
        new StepperMotorSetupDialog(context, data, new IntentCallback() {
            @Override
            public void onIntent(Intent data) {
                HashMap<String, String> objectValue = ((HashMap<String, String>)(data.getSerializableExtra("stepperMotorObjectValue")));
                // Entries are keyed by NAME, so saving under an existing name overwrites that
                // motor. When editing, the entry under the motor's previous name is removed first.
                if (oldName != null) {
                    objects.remove(oldName);
                }
                // For example, renaming M1 to M2 removes the M1 entry and stores M2, so only one
                // row remains for that motor.
                objects.put(objectValue.get("NAME"), objectValue);
                // refreshList rebuilds objectNames from the map right after this, so the list
                // holds each name once.
                objectNames.add(objectValue.get("NAME"));
                refreshList();
            }
        });

    }

    private void initViews() {
        addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing null makes the setup dialog start with empty fields and a fresh value
                // map.
                openSetupDialog(null);
            }
        });

        objectListView = findViewById(R.id.objectList);
        objectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                new ContextMenuDialog(context, view, new View.OnClickListener() {
                    @Override
                    public void onClick(View sview) {
                        switch (sview.getId()){
                            case R.id.Edit:{
                                Intent data = new Intent();
                                // The stored definition map is passed in, and the setup dialog
                                // writes its edited fields into the map it receives.
                                data.putExtra("stepperMotorObjectValue", objects.get(objectNames.get(position)));
                                openSetupDialog(data);
                                break;
                            }
                            case R.id.Delete:{
                                // position matches objectNames because the adapter was built from
                                // that list.
                                String key = objectNames.get(position);
                                objects.remove(key);
                                objectNames.remove(position);
                                refreshList();
                                break;
                            }
                        }
                    }
                });
            }
        });
    }

    private void loadObjectNames() {
        objectNames = new ArrayList<>();
        for (Map.Entry<String, HashMap<String, String>> entry : objects.entrySet()) {
            String key = entry.getKey().toString();
            objectNames.add(key);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4: {
                Intent intent = new Intent();
                // Returns the edited map, which is empty if every motor was deleted.
                intent.putExtra("stepperMotorObjectList",objects);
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
}
