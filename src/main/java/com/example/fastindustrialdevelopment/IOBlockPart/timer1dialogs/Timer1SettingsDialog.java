/*
 * Shows a modal editor for timer 1 setup and reports the choices through an IntentCallback. It
 * follows the same sequence as the action dialog: inflate, find the views, read TIMER1_* extras,
 * apply them and show. A listener on the mode group links the widgets: external mode enables the
 * sync and crystal boxes and disables all four divider radios, and internal mode does the reverse.
 * Confirm returns the check states and the two checked radio ids under the keys it read.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class Timer1SettingsDialog extends Dialog implements View.OnClickListener {

    private final TextView confirmButton, cancelButton;
    private final IntentCallback callback;

    private final boolean interruptionEnable;
    private final boolean clockCrystal;
    private final boolean syncExtClock;
    private final int resolution;
    /**
     * The initial value is overwritten in the constructor, which uses the same default when the
     * extra is missing.
     */
    private int modeValue = R.id.TIMER1_INTERNAL;

    private CheckBox interruptionCheck;
    private CheckBox clockCrystalCheck;
    private CheckBox syncClockCheck;

    private RadioGroup resolutionGroup;
    private RadioGroup modeGroup;

    public Timer1SettingsDialog(Context context, Intent intent, IntentCallback callback) {
        super(context);

        this.callback = callback;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_timer1_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        // Only the two buttons can close the dialog.
        setCancelable(false);

        this.confirmButton = findViewById(R.id.button4);
        this.confirmButton.setOnClickListener(this);
        this.cancelButton = findViewById(R.id.button5);
        this.cancelButton.setOnClickListener(this);

        // initViews attaches the mode listener before modeGroup.check runs below, so restoring a
        // mode also applies its enabled states.
        initViews();

        this.interruptionEnable = intent.getBooleanExtra("TIMER1_INTERRUPTION_ENABLE", false);
        this.clockCrystal = intent.getBooleanExtra("TIMER1_CLOCK_CRYSTAL", false);
        this.syncExtClock = intent.getBooleanExtra("TIMER1_SYNC_EXT_CLOCK", false);
        // When the resolution extra is missing, the divide-by-8 radio id is used.
        this.resolution = intent.getIntExtra("TIMER1_RESOLUTION", R.id.DIV_BY8);
        this.modeValue = intent.getIntExtra("TIMER1_MODE", R.id.TIMER1_INTERNAL);

        interruptionCheck.setChecked(interruptionEnable);
        clockCrystalCheck.setChecked(clockCrystal);
        syncClockCheck.setChecked(syncExtClock);

        // 0 is skipped because it is not a view id; it can only arrive if the sender stored it.
        if (resolution != 0)
            resolutionGroup.check(resolution);

        // With the default, internal mode is checked, and if that changes the selection the
        // listener disables the sync and crystal boxes.
        if (modeValue != 0)
            modeGroup.check(modeValue);

        show();
    }

    private void initViews() {
        interruptionCheck = findViewById(R.id.checkBoxInterruption);
        clockCrystalCheck = findViewById(R.id.checkBoxClockCrystal);
        syncClockCheck = findViewById(R.id.checkBoxSyncClock);

        resolutionGroup = findViewById(R.id.radioGroupResolution);

        modeGroup = findViewById(R.id.radioGroupMode);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any other id, such as -1 when the group is cleared, leaves every enabled state
                // as it was.
                if (checkedId == R.id.TIMER1_EXTERNAL) {
                    syncClockCheck.setEnabled(true);
                    clockCrystalCheck.setEnabled(true);

                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY1))).setEnabled(false);
                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY2))).setEnabled(false);
                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY4))).setEnabled(false);
                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY8))).setEnabled(false);
                } else if (checkedId == R.id.TIMER1_INTERNAL) {
                    syncClockCheck.setEnabled(false);
                    clockCrystalCheck.setEnabled(false);

                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY1))).setEnabled(true);
                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY2))).setEnabled(true);
                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY4))).setEnabled(true);
                    ((RadioButton) (Timer1SettingsDialog.this.findViewById(R.id.DIV_BY8))).setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button4:
                final Intent intent = new Intent();
                intent.putExtra("TIMER1_INTERRUPTION_ENABLE", interruptionCheck.isChecked());
                intent.putExtra("TIMER1_CLOCK_CRYSTAL", clockCrystalCheck.isChecked());
                intent.putExtra("TIMER1_SYNC_EXT_CLOCK", syncClockCheck.isChecked());
                // Each radio id is -1 if its group has nothing checked. The divider choice is sent
                // even in external mode, where its radios are disabled but keep their check.
                intent.putExtra("TIMER1_RESOLUTION", resolutionGroup.getCheckedRadioButtonId());
                intent.putExtra("TIMER1_MODE", modeGroup.getCheckedRadioButtonId());
                callback.onIntent(intent);
                // falls through to close the dialog
            case R.id.button5:
                // Confirm reaches here after the callback; cancel comes straight here and sends
                // nothing.
                dismiss();
                cancel();
                break;
            default:
                break;
        }
    }

}
