/*
 * Shows a modal editor for one timer 1 action step and hands the edited values back through an
 * IntentCallback. The constructor inflates the layout, finds the widgets in initViews, reads the
 * earlier settings from the given Intent under TIMER1_* keys, applies them to the widgets and
 * shows itself. Check-box listeners enable each text field or radio pair only while its box is
 * checked. Confirm packs the widget state into a new Intent under the same keys, so a result can
 * be passed straight back in as the next Intent; cancel just closes.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.timer1dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class Timer1ActionDialog extends Dialog implements View.OnClickListener {

    /**
     * Both buttons are TextViews; they share onClick, which tells them apart by view id.
     */
    private final TextView confirmButton, cancelButton;
    private final IntentCallback callback;

    private final boolean setTimerFlag;
    private final boolean getTimerFlag;
    private final boolean clearInterruptFlag;
    private final boolean interruptActiveFlag;
    /**
     * Holds a radio button view id rather than a small code, since it goes straight to
     * RadioGroup.check.
     */
    private final int interruptState;
    private final String setTimerValue;
    private final String getTimerVariable;

    private CheckBox setTimerCheck;
    private CheckBox getTimerCheck;
    private CheckBox clearInterruptCheck;
    private CheckBox interruptActiveCheck;

    private RadioGroup interruptStateGroup;

    private EditText setTimerValueInput;
    private EditText getTimerVariableInput;

    public Timer1ActionDialog(Context context, Intent intent, IntentCallback callback) {
        super(context);

        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timer1_action_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        // Back presses and outside touches cannot close the dialog, so it ends only through
        // onClick.
        setCancelable(false);

        this.confirmButton = findViewById(R.id.button4);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton = findViewById(R.id.button5);
        this.cancelButton.setOnClickListener(this);

        // initViews must run before the values below are applied, because it looks up the widgets
        // they use and attaches the listeners that react to the restored states.
        initViews();

        this.setTimerFlag = intent.getBooleanExtra("TIMER1_SET_TIMER", false);
        this.getTimerFlag = intent.getBooleanExtra("TIMER1_GET_TIMER", false);
        this.clearInterruptFlag = intent.getBooleanExtra("TIMER1_CLEAR_INTERRUPT", false);
        this.interruptActiveFlag = intent.getBooleanExtra("TIMER1_INTERRUPT_ACTIVE", false);
        // Without the extra, the enable radio button is preselected.
        this.interruptState = intent.getIntExtra("TIMER1_INTERRUPT_STATE", R.id.TIMER1_INTERRUPT_ENABLE);
        this.setTimerValue = intent.getStringExtra("TIMER1_SET_TIMER_VALUE");
        this.getTimerVariable = intent.getStringExtra("TIMER1_GET_TIMER_VARIABLE");

        // When a restored value differs from the layout's initial check state, the listener set in
        // initViews runs and enables or disables the linked field to match.
        setTimerCheck.setChecked(setTimerFlag);
        getTimerCheck.setChecked(getTimerFlag);
        clearInterruptCheck.setChecked(clearInterruptFlag);
        interruptActiveCheck.setChecked(interruptActiveFlag);
        // When the extra is absent, the field keeps its layout text.
        if (setTimerValue != null) setTimerValueInput.setText("" + setTimerValue);
        if (getTimerVariable != null) getTimerVariableInput.setText("" + getTimerVariable);

        interruptStateGroup.check(interruptState);

        // Constructing the dialog also displays it, so callers need no separate show call.
        show();
    }

    private void initViews() {
        setTimerCheck = findViewById(R.id.checkBoxSetTimer);
        setTimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the enabled state changes; text typed earlier stays and is still returned
                // on confirm.
                setTimerValueInput.setEnabled(isChecked);
            }
        });

        getTimerCheck = findViewById(R.id.checkBoxGetTimer);
        getTimerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getTimerVariableInput.setEnabled(isChecked);
            }
        });

        clearInterruptCheck = findViewById(R.id.checkBoxTimerClearInterruptFlag);
        interruptActiveCheck = findViewById(R.id.checkBoxTimerInterruptEnable);
        interruptStateGroup = findViewById(R.id.radioGroupInterruptionState);
        setTimerValueInput = findViewById(R.id.editTextSetTimerValue);
        getTimerVariableInput = findViewById(R.id.editTextGetTimer);

        interruptActiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both interrupt state radios follow this box, and they are looked up by id on
                // each change rather than held in fields.
                if (isChecked) {
                    ((RadioButton) Timer1ActionDialog.this.findViewById(R.id.TIMER1_INTERRUPT_DISABLE)).setEnabled(true);
                    ((RadioButton) Timer1ActionDialog.this.findViewById(R.id.TIMER1_INTERRUPT_ENABLE)).setEnabled(true);
                } else {
                    ((RadioButton) Timer1ActionDialog.this.findViewById(R.id.TIMER1_INTERRUPT_DISABLE)).setEnabled(false);
                    ((RadioButton) Timer1ActionDialog.this.findViewById(R.id.TIMER1_INTERRUPT_ENABLE)).setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Ids come from the layout: button4 confirms and button5 cancels.
        switch (v.getId()) {
            case R.id.button4:
                final Intent intent = new Intent();
                intent.putExtra("TIMER1_SET_TIMER", setTimerCheck.isChecked());
                intent.putExtra("TIMER1_GET_TIMER", getTimerCheck.isChecked());
                intent.putExtra("TIMER1_CLEAR_INTERRUPT", clearInterruptCheck.isChecked());
                intent.putExtra("TIMER1_INTERRUPT_ACTIVE", interruptActiveCheck.isChecked());
                // Stores the checked button's view id, or -1 when no button is checked.
                intent.putExtra("TIMER1_INTERRUPT_STATE", interruptStateGroup.getCheckedRadioButtonId());
                // Text is returned untrimmed and even when its check box is off, so the receiver
                // has to look at the flags.
                intent.putExtra("TIMER1_SET_TIMER_VALUE", setTimerValueInput.getText().toString());
                intent.putExtra("TIMER1_GET_TIMER_VARIABLE", getTimerVariableInput.getText().toString());
                // The callback runs while the dialog is still open.
                callback.onIntent(intent);
                // falls through to close the dialog
            case R.id.button5:
                // Confirm reaches here after the callback, and cancel comes straight here without
                // sending anything; cancel also notifies any cancel listener after dismiss.
                dismiss();
                cancel();
                break;
            default:
                break;
        }
    }
}
