/*
 * Lists named string objects and lets the user add, edit and delete them before returning the
 * whole set. The constructor reads a map from each object name to its value map out of the
 * "stringObjectList" extra. The ListView shows that map's keys, which refreshList rebuilds after
 * each change. Add and Edit open a StringActionDialog, whose callback stores the result under the
 * entered name, and OK sends the map back through the IntentCallback.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.stringdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.feedback.ContextMenuDialog;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringListDialog extends Dialog implements View.OnClickListener {

    private final TextView okButton;
    private final TextView cancelButton;
    private final Context context;
    private final IntentCallback callback;
    private Button addButton;
    /**
     * Keyed by each object's NAME, so storing a second object with an existing name replaces the
     * first.
     */
    public HashMap<String, HashMap<String,String>> stringObjects = new HashMap<>();
    private ListView objectList;
    /**
     * loadNames rebuilds this from the map keys, so its positions match the rows of the current
     * adapter; a clicked row index finds its object by that position.
     */
    private List<String> objectNames = new ArrayList<>();

    public StringListDialog(Context context, Intent intent, IntentCallback callback) {
        super(context);
        this.context = context;
        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.string_list_activity);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        this.setCancelable(false);
        okButton = this.findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = this.findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);
        this.initViews();
        // The cast is unchecked, and the field is null when the extra is absent.
        this.stringObjects = (HashMap<String, HashMap<String, String>>)
                intent.getSerializableExtra("stringObjectList");

        // With a null map, loadNames throws NullPointerException. The catch swaps in an empty map
        // so later adds and OK still work, and the list has no adapter until the next refresh.
        try {
            refreshList();
        } catch (NullPointerException exc){
            stringObjects = new HashMap<>();
        }
        this.show();
    }

    private void refreshList() {
        loadNames();
        // A new adapter is built over the new name list each time, and rows follow HashMap
        // iteration order, not the order objects were added.
        ArrayAdapter arrayAdapter = new ArrayAdapter(context, R.layout.custom_simple_list_item,
                android.R.id.text1, objectNames);
        objectList.setAdapter(arrayAdapter);
    }

    private void openActionDialog(Intent intent){
        // oldName is null when adding; when editing, it is the name the object had before the
        // edit.
        final String oldName = intent == null ? null : ((HashMap<String, String>)
                intent.getSerializableExtra("stringObjectValue")).get("NAME");
        new StringActionDialog(context, intent, new IntentCallback() {
            @Override
            public void onIntent(Intent intent) {
                HashMap<String, String> value = (HashMap<String, String>)
                        intent.getSerializableExtra("stringObjectValue");
                // A rename needs the old key removed: editing "A" into "B" removes "A" and then
                // stores the map under "B", so no stale entry is left.
                if (oldName != null) {
                    stringObjects.remove(oldName);
                }
                stringObjects.put(value.get("NAME"), value);
                // refreshList right after rebuilds objectNames from the map keys, so the shown
                // rows always match the map.
                objectNames.add(value.get("NAME"));
                refreshList();
            }
        });
    }

    private void initViews() {
        addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActionDialog(null);
            }
        });
        objectList = findViewById(R.id.objectList);
        objectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The menu gets the clicked row view, and its listener handles the Edit and Delete
                // items for row i.
                new ContextMenuDialog(context, view,
                        new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        switch (view.getId()) {
                            case R.id.Edit:
                                Intent intent = new Intent();
                                // Passes the stored value map for row i to the action dialog,
                                // which fills its fields from it.
                                intent.putExtra("stringObjectValue", stringObjects.get(objectNames.get(i)));
                                openActionDialog(intent);
                                break;
                            case R.id.Delete:
                                // The name is read before removing index i, and both the map and
                                // the list are updated before the rows are rebuilt.
                                String name = objectNames.get(i);
                                stringObjects.remove(name);
                                objectNames.remove(i);
                                refreshList();
                                break;
                        }

                    }
                });
            }
        });
    }


    private void loadNames() {
        // A fresh list is assigned instead of clearing the old one, so the adapter that is already
        // set keeps the list it was built with until refreshList sets a new adapter.
        objectNames = new ArrayList<>();
        for (Map.Entry<String, HashMap<String,String>> stringObject : stringObjects.entrySet()) {
            String key = stringObject.getKey().toString();
            objectNames.add(key);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // OK returns the whole map under "stringObjectList" and then falls through to the
            // Cancel case, which closes the dialog.
            case R.id.button4:
                Intent returnIntent = new Intent();
                returnIntent.putExtra("stringObjectList", stringObjects);
                callback.onIntent(returnIntent);
            case R.id.button5:
                dismiss();
                cancel();
                break;
        }
    }

}
