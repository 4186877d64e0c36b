/*
 * Shows a modal form for one stepper motor definition: its name, the four pins A to D, the step
 * angle and the maximum RPM. When an intent is given, the fields are filled from the map under
 * "stepperMotorObjectValue"; when it is null, they start empty. Confirming writes all seven fields
 * into the value map as trimmed text and passes it to the callback under the same extra key, while
 * cancelling returns nothing.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class StepperMotorSetupDialog extends Dialog implements
        View.OnClickListener {
    private final TextView okButton;
    /**
     * Starts empty for a new motor. When editing, it becomes the map from the intent, so keys
     * other than the seven edited ones are kept in the result.
     */
    public HashMap<String, String> values = new HashMap<String, String>();
    private EditText pinAField;
    private EditText pinBField;
    private EditText pinCField;
    private EditText pinDField;
    private EditText nameField;
    private EditText stepAngleField;
    private EditText maximumRpmField;

    private final IntentCallback listener;
    private final TextView cancelButton;
    public StepperMotorSetupDialog(Context context, Intent data,
                                   IntentCallback intentCallback) {
        super(context);
        listener = intentCallback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stepper_motor_setup_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        this.setCancelable(false);
        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        initViews();
        // A null intent, as the list screen passes for a new motor, skips loading and leaves every
        // field empty.
        if (data != null) {
            values = ((HashMap<String, String>)(data.getSerializableExtra("stepperMotorObjectValue")));
            nameField.setText(values.get("NAME"));
            pinAField.setText(values.get("A"));
            pinBField.setText(values.get("B"));
            pinCField.setText(values.get("C"));
            pinDField.setText(values.get("D"));
            stepAngleField.setText(values.get("STEP_ANGLE"));
            maximumRpmField.setText(values.get("MAXIMUM_RPM"));
        }
        show();
    }
    private void initViews(){
        nameField = findViewById(R.id.nameEditText);
        stepAngleField = findViewById(R.id.editTextStepAngle);
        maximumRpmField = findViewById(R.id.editTextMaximumRPM);
        pinAField = findViewById(R.id.pinA);
        pinBField = findViewById(R.id.pinB);
        pinCField = findViewById(R.id.pinC);
        pinDField = findViewById(R.id.pinD);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4: {
                Intent intent = new Intent();
                // Every field is stored, so an empty box is saved as an empty string rather than
                // removing the key.
                values.put("A",pinAField.getText().toString().trim());
                values.put("B",pinBField.getText().toString().trim());
                values.put("C",pinCField.getText().toString().trim());
                values.put("D",pinDField.getText().toString().trim());
                // NAME becomes the key the list screen files this motor under, so its trimmed
                // value decides which entry is created or overwritten.
                values.put("NAME",nameField.getText().toString().trim());
                values.put("STEP_ANGLE",stepAngleField.getText().toString().trim());
                values.put("MAXIMUM_RPM",maximumRpmField.getText().toString().trim());
                intent.putExtra("stepperMotorObjectValue",values);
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
