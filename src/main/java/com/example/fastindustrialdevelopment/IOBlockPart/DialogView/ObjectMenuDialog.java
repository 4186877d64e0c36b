/*
 * Shows a small floating menu with four icons (settings, info, rotate and delete) at a given
 * screen position. The chosen icon is reported to a StateRestorer as an "action" string in a
 * Bundle: "manage", "viewCode", "rotate" or "delete". Cancelling the dialog reports "Cancel"
 * through onCancel. After any click the parent view is invalidated so it redraws.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.DialogView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.grafcetstudio.R;

import app.callbacks.StateRestorer;

/**
 * Activité de dialogue qui gère le menu d'objet (paramètre, info, rotation et suppression)
 *
 */
public class ObjectMenuDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnCancelListener {
	/**
	 * Receives every action bundle, including the cancel one.
	 */
	private StateRestorer listener;
	private final View parentView;
	private ImageView infoButton, deleteButton, settingButton;
	private final ImageView rotateButton;

	public ObjectMenuDialog(Context context, View parentView, float posX, float posY, StateRestorer listener) {
		super(context);

		this.listener = listener;
		this.parentView = parentView;

		// requestWindowFeature a besoin d'être appelé avant d'ajouter du contenu
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.grafcet_dialog_objet);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;

		//get the attribute of the dialog
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		// With top-left gravity, x and y are offsets from the top-left corner, so posX and posY
		// place the menu's corner; the int cast drops fractions.
		wmlp.gravity = Gravity.TOP | Gravity.LEFT;
		wmlp.x = (int) posX;
		wmlp.y = (int) posY;

		settingButton = findViewById(R.id.setting);
		settingButton.setOnClickListener(this);

		infoButton = findViewById(R.id.info);
		infoButton.setOnClickListener(this);

		deleteButton = findViewById(R.id.delete);
		deleteButton.setOnClickListener(this);

		rotateButton = findViewById(R.id.rotate);
		rotateButton.setOnClickListener(this);

		// Registers onCancel, which also runs from the cancel() calls in onClick.
		super.setOnCancelListener(this);

		show();

	}

	/**
	 * Called when the dialog is cancelled; reports a "Cancel" action.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Exceptions from the listener are swallowed so cancelling still completes.
		try {
			Bundle results = new Bundle();
			results.putString("action", "Cancel");
			this.listener.onRestore(results);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Called when a view has been clicked.
	 */
	@Override
	public void onClick(View v) {
		// Each button reports its action first and then closes; if the listener throws, the dialog
		// is still closed. Because cancel() fires onCancel, the listener also gets a "Cancel"
		// bundle after the chosen action.
		if (v == settingButton) {
			try {
				Bundle results = new Bundle();
				results.putString("action", "manage");
				this.listener.onRestore(results);
				dismiss();
				cancel();
			} catch (Exception e) {
				dismiss();
				cancel();
			}

		} else if(v ==  infoButton) {
			try {
				Bundle results = new Bundle();
				results.putString("action", "viewCode");
				this.listener.onRestore(results);
				dismiss();
				cancel();
			} catch (Exception e) {
				dismiss();
				cancel();
			}

		} else if (v == rotateButton) {
			try {
				Bundle results = new Bundle();
				results.putString("action", "rotate");
				this.listener.onRestore(results);
				dismiss();
				cancel();
			} catch (Exception e) {
				dismiss();
				cancel();
			}

		} else if (v == deleteButton) {
			try {
				Bundle results = new Bundle();
				results.putString("action", "delete");
				this.listener.onRestore(results);
				dismiss();
				cancel();
			} catch (Exception e) {
				dismiss();
				cancel();
			}
		}

		// Runs for every click, including views other than the four buttons.
		parentView.invalidate();
	}

}
