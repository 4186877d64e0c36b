/*
 * Shows a modal editor for one stepper motor action and returns the edited values through an
 * IntentCallback. The constructor reads a string map from the intent extra
 * "stepperMotorObjectEventValue", copies its NAME, STEP, SPEED, DIRECTION and IS_USE into the
 * views, and shows itself. Confirming writes the four editable values back into that map instance
 * and passes it to the callback under the same extra key, while cancelling returns nothing.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.stepperMotorDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.HashMap;

public class StepperMotorActionDialog extends Dialog implements
        View.OnClickListener {
    private final TextView okButton;
    public HashMap<String, String> values = new HashMap<String, String>();
    private EditText stepField;
    private EditText speedField;
    private CheckBox useCheckBox;
    private RadioGroup directionGroup;
    private final IntentCallback listener;
    private TextView titleView;
    private final TextView cancelButton;
    public StepperMotorActionDialog(Context context, Intent data,
                                    IntentCallback intentCallback) {
        super(context);
        listener = intentCallback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.stepper_motor_action_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        this.setCancelable(false);
        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        initViews();
        try {
            // Replaces the initial empty map, so keys other than the four edited ones, such as
            // NAME, travel back to the caller unchanged.
            values = ((HashMap<String, String>)(data.getSerializableExtra("stepperMotorObjectEventValue")));
            titleView.setText(values.get("NAME"));
            stepField.setText(values.get("STEP"));
            speedField.setText(values.get("SPEED"));
            // DIRECTION holds a radio button view id, as written on confirm. An entry without it,
            // like the blank one the list dialog builds, makes parseInt throw here, so IS_USE
            // below is not applied and the checkbox keeps its layout state.
            directionGroup.check(Integer.parseInt(values.get("DIRECTION")));
            useCheckBox.setChecked(Boolean.parseBoolean(values.get("IS_USE")));
        } catch (Exception ignored) {
        }
        show();
    }
    private void initViews(){
        titleView = findViewById(R.id.title);
        stepField = findViewById(R.id.editTextStep);
        speedField = findViewById(R.id.editTextSpeed);
        useCheckBox = findViewById(R.id.motorCheckbox);
        // Registered before the constructor restores IS_USE, so a restored change of state also
        // enables or disables the step and speed fields. Unchecking greys the fields out but keeps
        // their text, which is still saved on confirm.
        useCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                speedField.setEnabled(isChecked);
                stepField.setEnabled(isChecked);
            }
        });
        directionGroup = findViewById(R.id.radioGroupMotorDirection);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4: {
                Intent intent = new Intent();
                values.put("STEP",stepField.getText().toString().trim());
                values.put("SPEED",speedField.getText().toString().trim());
                values.put("IS_USE", String.valueOf(useCheckBox.isChecked()));
                // Stores the checked button's view id as text, or "-1" when no direction is
                // chosen, which check() treats as clearing the group when the entry is loaded
                // again.
                values.put("DIRECTION",String.valueOf(directionGroup.getCheckedRadioButtonId()));
                intent.putExtra("stepperMotorObjectEventValue",values);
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
