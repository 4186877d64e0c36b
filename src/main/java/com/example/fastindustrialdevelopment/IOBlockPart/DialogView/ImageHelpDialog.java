/*
 * Shows a borderless help dialog with a title, a description and one drawable image, all given by
 * the caller. The constructor fills the views and shows the dialog itself, so creating it is
 * enough to display it.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.DialogView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.grafcetstudio.R;

/**
 * Activité de dialogue qui configure l'image et le texte à afficher dans une boîte de dialogue.
 *
 */
public class ImageHelpDialog extends Dialog {

	private final ImageView helpImage;
	private final TextView titleText, descriptionText;

	public ImageHelpDialog(Context context, String title,  String aboutText, int resourceImageId) {
		super(context);

		// Must come before setContentView; the transparent background and scale animation are the
		// same as in ObjectMenuDialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_help_dialog_activity);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;

		titleText= findViewById(R.id.title);
		titleText.setText(title);

		descriptionText = findViewById(R.id.aboutImageHelp);
		descriptionText.setText(aboutText);

		helpImage = findViewById(R.id.imageHelp);
		helpImage.setImageResource(resourceImageId);

		show();

	}
}
