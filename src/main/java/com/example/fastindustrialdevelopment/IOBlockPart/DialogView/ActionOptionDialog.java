/*
 * Shows a dialog that gives an action at most one of four options: stored, conditional, delayed or
 * time-limited. The options are seeded from the extras of an incoming Intent and returned as a new
 * Intent through the IntentCallback when OK is pressed. The constructor reads the extras, picks
 * the starting mode and shows the dialog itself, so callers only construct it. Each enable…Mode
 * method sets the four state flags, unchecks the other checkboxes and enables only its own
 * option's widgets; the checkbox listener dispatches to them, and the radio-group listener tracks
 * the two sub-choices of the stored option. On OK the result uses the same extra keys that were
 * read in, so it can be passed back to reopen the dialog with the same settings.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.DialogView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

/**
 * Activité de boîte de dialogue qui gère les différentes options que peut prendre une action.
 *
 */
public class ActionOptionDialog extends Dialog implements android.view.View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener{
	/**
	 * Receives the result Intent built on OK; it is not called on Cancel or when a help icon is
	 * tapped.
	 */
	private final IntentCallback listener;
	/**
	 * Kept for toasts, string resources, the input method service and the help dialogs.
	 */
	private final Context context;
	private final RadioButton storedActionRadio, storedActionAltRadio, storeRadio, restoreRadio;
	private final Button okButton, cancelButton;
	private final CheckBox memCheckBox, conditionalCheckBox, timeLimitedCheckBox, delayedCheckBox;
	private final EditText timeLimitedEdit, delayedEdit, conditionalEdit;
	private final RadioGroup memGroup, storeRestoreGroup;
	private final ImageView memHelpIcon, conditionalHelpIcon, timeLimitedHelpIcon,
			delayedHelpIcon;
	/**
	 * Read from the incoming Intent and copied unchanged into the result, so the caller can match
	 * the result to the action it belongs to.
	 */
	private int outIndex;
	/**
	 * After any enable…Mode call at most one of the four ...State flags is true;
	 * storeRestoreAction and storedAction mirror the two radio groups and are returned whichever
	 * mode is on.
	 */
	private boolean storedActionState, conditionalActionState, delayedActionState,
			timeLimitedActionState, storeRestoreAction, storedAction;
	/**
	 * Values parsed from the two numeric fields on OK; 0 means no value was given or parsing
	 * failed.
	 */
	private int delayedAction, timeLimitedAction;
	/**
	 * Refreshed from the field only on OK with the conditional option on; otherwise the incoming
	 * value is sent back unchanged.
	 */
	private String conditionalText = "";

	public ActionOptionDialog(Context context, Intent iin, IntentCallback al) {
		super(context);
		//initialisation des objets
		this.context = context;
		//initialize the listener
		this.listener = al;
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_option_activity);
		getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;


		//getting the CheckBoxes
		memCheckBox = findViewById(R.id.checkBoxMemory);

		//When the checked property of this CheckBox changes
		memCheckBox.setOnCheckedChangeListener(this);

		conditionalCheckBox = findViewById(R.id.checkBoxConditional);
		// The dialog itself listens to all four checkboxes so onCheckedChanged can keep them
		// mutually exclusive.
		conditionalCheckBox.setOnCheckedChangeListener(this);

		timeLimitedCheckBox = findViewById(R.id.checkBoxTimeLimited);
		timeLimitedCheckBox.setOnCheckedChangeListener(this);

		delayedCheckBox = findViewById(R.id.checkBoxdelayed_time);
		delayedCheckBox.setOnCheckedChangeListener(this);

		//getting the RadioButtons
		storedActionRadio = findViewById(R.id.radioButton2);
		storedActionAltRadio = findViewById(R.id.radioButton3);

		//getting the RadioGroup
		memGroup = findViewById(R.id.buttonMemGroup);

		//When the checked radio button of this RadioGroup changes, this callback will be invoked.
		memGroup.setOnCheckedChangeListener(this);

		//getting the radio buttons
		storeRadio = findViewById(R.id.radioButtonStored);
		restoreRadio = findViewById(R.id.radioButtonRestore);

		//getting the Radio button Group
		storeRestoreGroup = findViewById(R.id.buttonMemGroup1);
		// Both groups share the RadioGroup overload of onCheckedChanged, which tells them apart by
		// reference.
		storeRestoreGroup.setOnCheckedChangeListener(this);

		//getting the editiTexts
		timeLimitedEdit = findViewById(R.id.timeLimitedEdit);

		delayedEdit = findViewById(R.id.delayed_timeEdit);

		conditionalEdit = findViewById(R.id.addConditional);
		// Clicks on the conditional field reach onClick's last branch, which returns without
		// closing the dialog.
		conditionalEdit.setOnClickListener(this);

		//getting the help image icons
		memHelpIcon = findViewById(R.id.memHelp);
		memHelpIcon.setOnClickListener(this);

		conditionalHelpIcon = findViewById(R.id.conditionalHelp);
		conditionalHelpIcon.setOnClickListener(this);

		timeLimitedHelpIcon = findViewById(R.id.timeLimitedHelp);
		timeLimitedHelpIcon.setOnClickListener(this);

		delayedHelpIcon = findViewById(R.id.delayed_timeHelp);
		delayedHelpIcon.setOnClickListener(this);

		//getting the buttons
		okButton = findViewById(R.id.buttonOk);
		okButton.setOnClickListener(this);

		cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);

		// Missing extras default to 0 or false, so an empty Intent opens with no option checked.
		outIndex = iin.getIntExtra("outIndex", 0);
		storedActionState = iin.getBooleanExtra("storedActionState", false);
		conditionalActionState = iin.getBooleanExtra("conditionalActionState", false);
		delayedActionState = iin.getBooleanExtra("delayedActionState", false);
		timeLimitedActionState = iin.getBooleanExtra("timeLimitedActionState", false);


		// Only the first true flag, in the order stored, conditional, delayed, time-limited, is
		// applied; e.g. with storedActionState and delayedActionState both true the dialog opens
		// in stored mode and enableStoredMode clears the delay flag. The listener is already
		// registered, so setChecked(true) fires onCheckedChanged, which runs the same enable
		// method before the explicit call.
		if (storedActionState) {
			memCheckBox.setChecked(storedActionState);
			enableStoredMode();

		} else if (conditionalActionState) {
			conditionalCheckBox.setChecked(conditionalActionState);
			enableConditionalMode();

		} else if (delayedActionState) {
			delayedCheckBox.setChecked(delayedActionState);
			enableDelayedMode();

		} else if (timeLimitedActionState) {
			timeLimitedCheckBox.setChecked(timeLimitedActionState);
			enableTimeLimitedMode();
		}

		// These setChecked calls also fire the RadioGroup listener, which sets the same flag
		// values again.
		if (iin.getBooleanExtra("store_restoreAction", false)) {
			storeRestoreAction = true;
			storeRadio.setChecked(true);

		} else {
			storeRestoreAction = false;
			restoreRadio.setChecked(true);
		}
		if (iin.getBooleanExtra("storedAction", false)) {
			storedAction = true;
			storedActionRadio.setChecked(true);

		} else {
			storedAction = false;
			storedActionAltRadio.setChecked(true);
		}
		delayedAction = iin.getIntExtra("delayedAction", 0);

		// A stored 0 leaves the field empty instead of showing "0".
		if (delayedAction != 0) {
			delayedEdit.setText(delayedAction + "");
		}
		timeLimitedAction = iin.getIntExtra("timeLimitedAction", 0);

		if (timeLimitedAction != 0) {
			timeLimitedEdit.setText(timeLimitedAction + "");
		}

		// getStringExtra returns null when the extra is absent; the text is put in the field only
		// when the conditional option is on.
		conditionalText = iin.getStringExtra("conditionalAction");
		if (conditionalActionState) {
			conditionalEdit.setText(conditionalText);
		}

		show();
	}

	/**
	 * Switches to the conditional option, leaving only the conditional field editable. Unchecking
	 * the other boxes fires onCheckedChanged with isChecked false, which resets only when no box
	 * is checked; the conditional box is already checked, so this mode stays in force.
	 */
	private void enableConditionalMode() {
		storedActionState = false;
		conditionalActionState = true;
		delayedActionState = false;
		timeLimitedActionState = false;

		memCheckBox.setChecked(false);
		delayedCheckBox.setChecked(false);
		timeLimitedCheckBox.setChecked(false);

		storedActionRadio.setEnabled(false);
		storedActionAltRadio.setEnabled(false);

		storeRadio.setEnabled(false);
		restoreRadio.setEnabled(false);

		conditionalEdit.setEnabled(true);
		timeLimitedEdit.setEnabled(false);
		delayedEdit.setEnabled(false);
	}

	/**
	 * Same pattern as enableConditionalMode, leaving only the delay field editable.
	 */
	private void enableDelayedMode() {
		storedActionState = false;
		conditionalActionState = false;
		delayedActionState = true;
		timeLimitedActionState = false;

		memCheckBox.setChecked(false);
		conditionalCheckBox.setChecked(false);
		timeLimitedCheckBox.setChecked(false);

		storedActionRadio.setEnabled(false);
		storedActionAltRadio.setEnabled(false);

		storeRadio.setEnabled(false);
		restoreRadio.setEnabled(false);

		conditionalEdit.setEnabled(false);
		timeLimitedEdit.setEnabled(false);
		delayedEdit.setEnabled(true);
	}

	/**
	 * Stored mode is the only one that enables the four radio buttons, so the stored sub-choices
	 * can be changed only while it is on; every text field is disabled.
	 */
	private void enableStoredMode() {
		storedActionState = true;
		conditionalActionState = false;
		delayedActionState = false;
		timeLimitedActionState = false;

		conditionalCheckBox.setChecked(false);
		delayedCheckBox.setChecked(false);
		timeLimitedCheckBox.setChecked(false);

		storedActionRadio.setEnabled(true);
		storedActionAltRadio.setEnabled(true);

		storeRadio.setEnabled(true);
		restoreRadio.setEnabled(true);

		conditionalEdit.setEnabled(false);
		timeLimitedEdit.setEnabled(false);
		delayedEdit.setEnabled(false);
	}

	/**
	 * Same pattern, leaving only the time-limit field editable.
	 */
	private void enableTimeLimitedMode() {
		storedActionState = false;
		conditionalActionState = false;
		delayedActionState = false;
		timeLimitedActionState = true;

		memCheckBox.setChecked(false);
		conditionalCheckBox.setChecked(false);
		delayedCheckBox.setChecked(false);

		storedActionRadio.setEnabled(false);
		storedActionAltRadio.setEnabled(false);

		storeRadio.setEnabled(false);
		restoreRadio.setEnabled(false);

		conditionalEdit.setEnabled(false);
		timeLimitedEdit.setEnabled(true);
		delayedEdit.setEnabled(false);
	}

	/**
	 * Any exception from the input method lookup or call is swallowed, so Cancel still closes the
	 * dialog.
	 */
	private void hideKeyboard(EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

		} catch (Exception ignored) {
		}
	}

	/**
	 * Cette méthode est appelée lorsque l'état coché de CheckBox a été modifié.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking a box switches to its mode; unchecking matters only when no box is left
		// checked. Example: ticking delayed while conditional is on calls enableDelayedMode, whose
		// setChecked(false) on conditional re-enters here with isChecked false; delayed is already
		// checked, so the reset branch is skipped.
		if (buttonView == memCheckBox && isChecked) {
			enableStoredMode();
		} else if (buttonView == conditionalCheckBox && isChecked) {
			enableConditionalMode();
		} else if (buttonView == delayedCheckBox && isChecked) {
			enableDelayedMode();
		} else if (buttonView == timeLimitedCheckBox && isChecked) {
			enableTimeLimitedMode();
		} else if (!memCheckBox.isChecked() && !conditionalCheckBox.isChecked()
				&& !delayedCheckBox.isChecked() && !timeLimitedCheckBox.isChecked()) {
			// reset only when no option is left checked
			conditionalActionState = false;
			delayedActionState = false;
			storedActionState = false;
			timeLimitedActionState = false;

			storedActionRadio.setEnabled(false);
			storedActionAltRadio.setEnabled(false);

			storeRadio.setEnabled(false);
			restoreRadio.setEnabled(false);

			conditionalEdit.setEnabled(false);
			timeLimitedEdit.setEnabled(false);
			delayedEdit.setEnabled(false);
		}
	}

	/**
	 * Cette méthode est appelée lorsque l'état coché de RadioGroup a été modifié
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids not belonging to the group, such as -1 after a group is cleared, leave the flags
		// unchanged.
		if (group == memGroup) {
			if (storedActionRadio.getId() == checkedId) {
				storedAction = true;
			} else if (storedActionAltRadio.getId() == checkedId) {
				storedAction = false;
			}
		} else if (group == storeRestoreGroup) {

			if (storeRadio.getId() == checkedId) {
				storeRestoreAction = true;
			} else if (restoreRadio.getId() == checkedId) {
				storeRestoreAction = false;
			}
		}
	}

	/**
	 * Called when a view has been clicked.
	 */
	@Override
	public void onClick(View v) {
		// Cancel hides the keyboard and falls through to dismiss without calling the listener.
		if (v == cancelButton) {

			hideKeyboard(timeLimitedEdit);
			hideKeyboard(delayedEdit);

		} else if (v == okButton) {
			// Extras are written with the same keys the constructor reads.
			Intent oout = new Intent();
			oout.putExtra("outIndex", outIndex);
			oout.putExtra("storedAction", storedAction);
			oout.putExtra("store_restoreAction", storeRestoreAction);
			oout.putExtra("storedActionState", storedActionState);

			// The field is read only when the option is on; otherwise conditionalText keeps the
			// incoming value.
			try {
				if (conditionalActionState) {
					conditionalText = conditionalEdit.getText().toString().trim();
				}
			} catch (Exception e) {
				conditionalActionState = false;
				Toast.makeText(context,
						context.getResources().getString(R.string.Fieldempty),
						Toast.LENGTH_SHORT).show();
			}
			oout.putExtra("conditionalAction", conditionalText);

			oout.putExtra("conditionalActionState", conditionalActionState);
			// Integer.valueOf throws NumberFormatException on an empty or non-numeric field; the
			// value then becomes 0 and a toast is shown, while delayedActionState stays true. E.g.
			// " 12 " trims to 12, while "" gives 0.
			try {
				if (delayedActionState) {

					delayedAction = Integer.valueOf(delayedEdit.getText().toString().trim());
				}
			} catch (Exception e) {
				delayedAction = 0;
				Toast.makeText(context,
						context.getResources().getString(R.string.Fieldempty),
						Toast.LENGTH_SHORT).show();
			}
			oout.putExtra("delayedAction", delayedAction);
			oout.putExtra("delayedActionState", delayedActionState);

			// Same parsing and fallback as the delay field.
			try {
				if (timeLimitedActionState) {
					timeLimitedAction = Integer.valueOf(timeLimitedEdit.getText().toString().trim());
				}
			} catch (Exception e) {
				timeLimitedAction = 0;
				Toast.makeText(context,
						context.getResources().getString(R.string.Fieldempty),
						Toast.LENGTH_SHORT).show();
			}
			oout.putExtra("timeLimitedAction", timeLimitedAction);
			oout.putExtra("timeLimitedActionState", timeLimitedActionState);

			// The listener runs before the dismiss below, while the dialog is still showing.
			listener.onIntent(oout);
		} else if (v == memHelpIcon) {
			// Help icons open a help dialog on top and return early, so this dialog stays open.
			new ImageHelpDialog(this.context, "Help", context.getResources().getString(R.string.Storedactions_help),
					R.drawable.mem_action_image);
			return;
		} else if(v == conditionalHelpIcon){
			new ImageHelpDialog(this.context, "Help", context.getResources().getString(R.string.conditional_help),
					R.drawable.conditional_action_image);
			return;
		} else if(v == delayedHelpIcon){
			new ImageHelpDialog(this.context, "Help", context.getResources().getString(R.string.delayed_help),
					R.drawable.delayed_action_image);
			return;
		} else if(v == timeLimitedHelpIcon){
			new ImageHelpDialog(this.context, "Help", context.getResources().getString(R.string.time_limited_help),
					R.drawable.time_limited_action_image);
			return;
		} else {
			// other views (e.g. the conditional field) keep the dialog open
			return;
		}

		// Reached only from Cancel and OK.
		dismiss();
		cancel();
	}
}
