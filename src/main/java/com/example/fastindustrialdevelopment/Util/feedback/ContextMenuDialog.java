/*
 * Shows a small untitled dialog with edit and delete entries, optionally placed at another view's
 * coordinates, and passes a tap on either entry to the caller's listener before closing. The
 * constructor builds the window, wires both entries to the dialog itself and calls show(), so
 * creating an instance is enough to display it.
 */
package com.example.fastindustrialdevelopment.Util.feedback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContextMenuDialog extends Dialog implements View.OnClickListener {

    private final TextView editButton;
    private final TextView deleteButton;
    private final View.OnClickListener listener;

    HashMap<View,Integer> listViewHashMap = new HashMap<>();
    ArrayList<View> viewArrangeableArrayList = new ArrayList<View>();


    public ContextMenuDialog(Context context, View positionView, View.OnClickListener listener) {
        super(context);


        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_context_menu_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;

        // With a view, the window's top-left corner moves to that view's getX()/getY(), truncated
        // to int, e.g. 120.7 becomes 120; with null, gravity and position stay unchanged.
        if (positionView != null) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = (int) positionView.getX();
            params.y = (int) positionView.getY();
        }

        setCancelable(true);

        editButton = findViewById(R.id.Edit);
        editButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.Delete);
        deleteButton.setOnClickListener(this);

        show();
    }
    /**
     * The listener gets the tapped view, so it can tell edit from delete by id, and it runs before
     * the dialog closes.
     */
    @Override
    public void onClick(View view) {
        listener.onClick(view);
        dismiss();
        cancel();
    }
}
