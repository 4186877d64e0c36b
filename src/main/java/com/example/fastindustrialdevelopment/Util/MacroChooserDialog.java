/*
 * Shows a borderless spinner dialog where the user picks a macro name from one of two shared name
 * lists on IoBlockProgrammingFragment, then returns it through an IntentResultListener. The Intent
 * passed in supplies the dialog title, which also selects the list, and a previously chosen name
 * to preselect. setListener must be called before the user presses OK. Pressing OK packs the
 * selected name into a new Intent under "macrosName". Any failure at that step closes the dialog
 * and shows a no-macro help message instead.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.grafcetstudio.R;

public class MacroChooserDialog extends Dialog implements View.OnClickListener{
    private final Context context;
    private String macrosName;
    private final Spinner macroSpinner;
    private final Button okButton;
    private final Button cancelButton;
    private IntentResultListener callback;

    public MacroChooserDialog(Context context, Intent data){
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_macro_activity);
        // A color value of 0 is fully transparent, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        WindowManager.LayoutParams mWindowAttributes = getWindow().getAttributes();
        mWindowAttributes.windowAnimations = R.style.DialogNormlAnimation;

        TextView listTitle = findViewById(R.id.title);
        String title = data.getStringExtra("title");

        listTitle.setText(title);

        macroSpinner = findViewById(R.id.spinner);
        macrosName = data.getStringExtra("macrosName");


        // A title equal to the chooseinterrupt resource shows interruptNames, and any other title
        // shows outputNames. The "title" extra must be non-null for this comparison, and
        // "macrosName" must be non-null wherever a list is shown.
        if(title.equals(context.getResources().getString(R.string.chooseinterrupt))) {//== interrupt Choice.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item, IoBlockProgrammingFragment.interruptNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            macroSpinner.setAdapter(adapter);
            // The stored name is preselected only if the list contains it; otherwise the spinner
            // stays on its first item.
            if (!(macrosName.isEmpty())) {
                if (IoBlockProgrammingFragment.interruptNames.contains(macrosName)) {
                    macroSpinner.setSelection(IoBlockProgrammingFragment.interruptNames.indexOf(macrosName));
                }
            }
        }
        else
        {
            // When outputNames is empty, no adapter is set, so the spinner has nothing selected
            // and OK ends in the catch branch below.
            if (!IoBlockProgrammingFragment.outputNames.isEmpty()) {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, IoBlockProgrammingFragment.outputNames);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                macroSpinner.setAdapter(adapter);

                if (!(macrosName.isEmpty())) {
                    if (IoBlockProgrammingFragment.outputNames.contains(macrosName)) {
                        macroSpinner.setSelection(IoBlockProgrammingFragment.outputNames.indexOf(macrosName));
                    }
                }
            }
        }


        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
    }

    public void setListener(IntentResultListener callback){
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v==cancelButton) {
            dismiss();
            cancel();
        } else if (v == okButton) {
            try {
                // getSelectedItem() returns null when the spinner has no items, and the toString()
                // call then throws; a callback that was never set also throws here. In either case
                // the catch shows the nomacrofound help dialog.
                macrosName = macroSpinner.getSelectedItem().toString();
                Intent data = new Intent();
                data.putExtra("macrosName",macrosName);
                callback.onIntentResult(data);
                dismiss();
                cancel();
            }catch (Exception e){
                dismiss();
                new DialogHelper(context).showHelpDialog("", context.getResources().getString(R.string.nomacrofound));
                cancel();
            }
        }
    }
}
