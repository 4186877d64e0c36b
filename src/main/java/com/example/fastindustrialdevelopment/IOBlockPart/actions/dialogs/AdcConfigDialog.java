/*
 * Shows a modal dialog for choosing analog input channels, a reference-voltage radio option and an
 * interrupt flag, and returns the choice through an IntentCallback. The constructor reads the
 * earlier settings from Intent extras, binds the views, ticks the boxes that match a channel bit
 * mask and calls show() itself. On OK the same three extra keys are written to a new Intent, so
 * the caller can keep it and pass it back the next time the dialog opens. A static helper turns
 * the same bit mask into assembly TRIS setup lines.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

public class AdcConfigDialog extends Dialog implements View.OnClickListener {

    private final TextView okButton;
    private final TextView cancelButton;
    /**
     * Each channel box stands for one mask bit: channel00 to channel11 use bits 0 to 11 (values 1
     * to 2048), and channel16 to channel19 use bits 16 to 19 (65536 to 524288). Bits 12 to 15 have
     * no box.
     */
    public CheckBox channel00;
    public CheckBox channel01;
    /**
     * Holds the flag read from the Intent at opening; OK reads the checkbox state, not this field.
     */
    private final boolean interruptionEnabled;
    /**
     * Radio button id of the chosen reference; the group's listener updates it.
     */
    private int vref;
    public CheckBox channel02;
    public CheckBox channel03;
    public CheckBox channel04;
    public CheckBox channel05;
    public CheckBox channel06;
    public CheckBox channel07;
    public CheckBox channel08;
    public CheckBox channel09;
    public CheckBox channel10;
    public CheckBox channel11;
    public CheckBox channel16;
    public CheckBox channel17;
    public CheckBox channel18;
    public CheckBox channel19;


    private CheckBox interruptionCheckBox;
    private RadioGroup vrefGroup;
    /**
     * Holds the mask loaded from the Intent, or the last one built by collectPinMask, which
     * overwrites it.
     */
    private int pinMask = 0;
    /**
     * Gets the result Intent on OK; Cancel closes the dialog without calling it.
     */
    private final IntentCallback callback;

    public AdcConfigDialog(Context context, Intent intent, IntentCallback callback) {
        super(context);
        this.callback = callback;

        // The title feature must be requested before setContentView, which is why window setup
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_anolog_read_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        // Not cancelable, so the back key does not close the dialog; only the two buttons do.
        setCancelable(false);

        okButton     = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        // Binding must run before the lines below, which use the bound views.
        bindViews();

        interruptionEnabled = intent.getBooleanExtra("ADC_INTERRUPTION_ENABLE", false);
        // A missing extra falls back to the first reference radio id.
        vref = intent.getIntExtra("ADC_VREF", R.id.ADC_VREF1);
        pinMask = intent.getIntExtra("ADC_PIN", 0);

        interruptionCheckBox.setChecked(interruptionEnabled);

        // Zero is skipped because it is no view id; a stored -1, sent when nothing was checked at
        // OK, still passes, and check(-1) clears the group.
        if (vref != 0) {
            vrefGroup.check(vref);
        }

        // This only ticks boxes, so a mask of 0 leaves every box as the layout set it.
        setChannelChecks(pinMask);

        show();
    }

    // Emits a TRIS setup line for every analog channel bit set in the mask
    public static   String trisCode( int value) {
        // Bits map to pins in a fixed order: bits 0 to 3 give A0 to A3, bit 4 (16) gives A5, bits
        // 5 to 11 give F7, F1 to F6, and bits 16 to 19 give G4, G3, G2, G1. For example, 65541 =
        // 65536+4+1 yields the A0, A2 and G4 lines in that order. A value of 0 returns an empty
        // string, and bits outside these are ignored.
        String trisCode= "";

        if ((value & 1) != 0) {
            trisCode = trisCode + "BSF  PIN_A0_TRIS\n";
        }
        if ((value & 2) != 0) {
            trisCode = trisCode + "BSF  PIN_A1_TRIS\n";
        }
        if ((value & 4) != 0) {
            trisCode = trisCode + "BSF  PIN_A2_TRIS\n";
        }
        if ((value & 8) != 0) {
            trisCode = trisCode + "BSF  PIN_A3_TRIS\n";
        }
        if ((value & 16) != 0) {
            trisCode = trisCode + "BSF  PIN_A5_TRIS\n";
        }
        if ((value & 32) != 0) {
            trisCode = trisCode + "BSF  PIN_F7_TRIS\n";
        }
        if ((value & 64) != 0) {
            trisCode = trisCode + "BSF  PIN_F1_TRIS\n";
        }
        if ((value & 128) != 0) {
            trisCode = trisCode + "BSF  PIN_F2_TRIS\n";
        }
        if ((value & 256) != 0) {
            trisCode = trisCode + "BSF  PIN_F3_TRIS\n";
        }
        if ((value & 512) != 0) {
            trisCode = trisCode + "BSF  PIN_F4_TRIS\n";
        }
        if ((value & 1024) != 0) {
            trisCode = trisCode + "BSF  PIN_F5_TRIS\n";
        }
        if ((value & 2048) != 0) {
            trisCode = trisCode + "BSF  PIN_F6_TRIS\n";
        }
        if ((65536 & value) != 0) {
            trisCode = trisCode + "BSF  PIN_G4_TRIS\n";
        }
        if ((131072 & value) != 0) {
            trisCode = trisCode + "BSF  PIN_G3_TRIS\n";
        }
        if ((262144 & value) != 0) {
            trisCode = trisCode + "BSF  PIN_G2_TRIS\n";
        }
        if ((524288 & value) != 0) {
            trisCode = trisCode + "BSF  PIN_G1_TRIS\n";
        }

        return  trisCode;

    }

    /**
     * Ticks each box whose bit is set, using the same bit layout as collectPinMask; it never
     * unticks a box. For example, 131075 = 131072+2+1 ticks channel00, channel01 and channel17.
     */
    private void setChannelChecks(int value) {
        if ((value & 1) != 0) {
            channel00.setChecked(true);
        }
        if ((value & 2) != 0) {
            channel01.setChecked(true);
        }
        if ((value & 4) != 0) {
            channel02.setChecked(true);
        }
        if ((value & 8) != 0) {
            channel03.setChecked(true);
        }
        if ((value & 16) != 0) {
            channel04.setChecked(true);
        }
        if ((value & 32) != 0) {
            channel05.setChecked(true);
        }
        if ((value & 64) != 0) {
            channel06.setChecked(true);
        }
        if ((value & 128) != 0) {
            channel07.setChecked(true);
        }
        if ((value & 256) != 0) {
            channel08.setChecked(true);
        }
        if ((value & 512) != 0) {
            channel09.setChecked(true);
        }
        if ((value & 1024) != 0) {
            channel10.setChecked(true);
        }
        if ((value & 2048) != 0) {
            channel11.setChecked(true);
        }
        if ((65536 & value) != 0) {
            channel16.setChecked(true);
        }
        if ((131072 & value) != 0) {
            channel17.setChecked(true);
        }
        if ((262144 & value) != 0) {
            channel18.setChecked(true);
        }
        if ((524288 & value) != 0) {
            channel19.setChecked(true);
        }
    }

    /**
     * Rebuilds the mask from zero, so unticked boxes drop their bits, then stores it in pinMask
     * and returns it. Ticking only channel02 and channel18 gives 4+262144 = 262148.
     */
    private int collectPinMask() {
        pinMask = 0;
        if (channel00.isChecked()) {
            pinMask |= 1;
        }
        if (channel01.isChecked()) {
            pinMask |= 2;
        }
        if (channel02.isChecked()) {
            pinMask |= 4;
        }
        if (channel03.isChecked()) {
            pinMask |= 8;
        }
        if (channel04.isChecked()) {
            pinMask |= 16;
        }
        if (channel05.isChecked()) {
            pinMask |= 32;
        }
        if (channel06.isChecked()) {
            pinMask |= 64;
        }
        if (channel07.isChecked()) {
            pinMask |= 128;
        }
        if (channel08.isChecked()) {
            pinMask |= 256;
        }
        if (channel09.isChecked()) {
            pinMask |= 512;
        }
        if (channel10.isChecked()) {
            pinMask |= 1024;
        }
        if (channel11.isChecked()) {
            pinMask |= 2048;
        }
        if (channel16.isChecked()) {
            pinMask |= 65536;
        }
        if (channel17.isChecked()) {
            pinMask |= 131072;
        }
        if (channel18.isChecked()) {
            pinMask |= 262144;
        }
        if (channel19.isChecked()) {
            pinMask |= 524288;
        }
        return pinMask;
    }

    /**
     * Looks up views in the layout set by the constructor and keeps vref in step with the user's
     * radio choice.
     */
    private void bindViews() {
        interruptionCheckBox = findViewById(R.id.checkBoxInterruption);

        vrefGroup = findViewById(R.id.radioGroupADVREF);
        vrefGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                vref = checkedId;
            }
        });

        channel00 = findViewById(R.id.Channel_00);
        channel01 = findViewById(R.id.Channel_01);
        channel02 = findViewById(R.id.Channel_02);
        channel03 = findViewById(R.id.Channel_03);
        channel04 = findViewById(R.id.Channel_04);
        channel05 = findViewById(R.id.Channel_05);
        channel06 = findViewById(R.id.Channel_06);
        channel07 = findViewById(R.id.Channel_07);
        channel08 = findViewById(R.id.Channel_08);
        channel09 = findViewById(R.id.Channel_09);
        channel10 = findViewById(R.id.Channel_10);
        channel11 = findViewById(R.id.Channel_11);
        channel16 = findViewById(R.id.Channel_16);
        channel17 = findViewById(R.id.Channel_17);
        channel18 = findViewById(R.id.Channel_18);
        channel19 = findViewById(R.id.Channel_19);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button4:
                Intent intent = new Intent();
                intent.putExtra("ADC_INTERRUPTION_ENABLE", interruptionCheckBox.isChecked());
                // getCheckedRadioButtonId returns -1 when no button is checked, and that value is
                // what gets stored.
                intent.putExtra("ADC_VREF", vrefGroup.getCheckedRadioButtonId());
                intent.putExtra("ADC_PIN", collectPinMask());
                // The callback runs before the dialog closes, while the views still hold the
                // user's choices.
                callback.onIntent(intent);
                // falls through: OK also closes the dialog
            case R.id.button5:
                // Cancel reaches here directly, and OK reaches it by falling through, so both
                // buttons close the dialog.
                dismiss();
                cancel();
                break;
        }
    }
}
