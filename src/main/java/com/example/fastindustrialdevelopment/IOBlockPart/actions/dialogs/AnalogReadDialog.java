/*
 * Edits a map from analog pin numbers to variable names and hands it back through an
 * IntentCallback. The constructor builds the view and loads the map from the
 * "ANALOG_READ_LIST_MAP" extra of the given intent. It then fills the list and shows the dialog.
 * Each change to the map, whether from a spinner pick, a row tap or a context-menu item, also adds
 * or removes that name with "1" appended in MacroRegistry. It then calls refreshList, which
 * rebuilds the row texts from the map. OK sends the whole map back under the same extra key.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.actions.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public
class                         AnalogReadDialog    extends Dialog implements
        View.OnClickListener,AdapterView.OnItemClickListener {

    private final TextView okButton;
    private final TextView cancelButton;
    private final Context context;
    private final IntentCallback listener;
    /**
     * Keyed by the numbers pinToInt returns. The constructor replaces this map with the one read
     * from the intent, so the empty map created here only lasts until that assignment.
     */
    public HashMap<Integer, String> ANALOG_READ_MAP = new HashMap<>();
    /**
     * Row texts in the map's iteration order, which for a HashMap is not the order of entry.
     * onItemClick finds a row by its index here, so this list must be the one the adapter shows.
     */
    List<String> ANALOG_READ= new ArrayList<>();
    private Spinner pinSpinner;

    private ListView analogReadList;


    public AnalogReadDialog(Context context, final Intent intent, IntentCallback listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.use_anolog_read_action_activity);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;
        setCancelable(false);

        okButton = findViewById(R.id.button4);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.button5);
        cancelButton.setOnClickListener(this);

        // initViews must run before the list is filled, because refreshList sets the adapter on
        // the ListView that initViews looks up.
        initViews();

        // The caller's map is read as a HashMap of pin number to name, and this dialog edits that
        // map until OK sends it back.
        ANALOG_READ_MAP =(HashMap<Integer, String>) intent.getSerializableExtra("ANALOG_READ_LIST_MAP");

        refreshList();

        // Shown from the constructor, so creating the dialog is enough to display it.
        show();
    }


    /**
     * Builds a new adapter each time instead of notifying the old one, because fillList replaces
     * the ANALOG_READ list object.
     */
    private void refreshList() {
        fillList();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(context, R.layout.custom_simple_list_item, android.R.id.text1, ANALOG_READ);
        analogReadList.setAdapter(arrayAdapter);
    }


    /**
     * Maps a spinner pin label to the key stored in the map, and any label not listed, PIN_A0
     * included, gives 0. pinToIndexToString is its inverse: "PIN_F7" gives 5, and 5 gives back
     * "PIN_F7".
     */
    private int pinToInt(String pin) {
            switch (pin) {
                case "PIN_A1":   return 1;
                case "PIN_A2":   return 2;
                case "PIN_A3":   return 3;
                case "PIN_F7":   return 5;
                case "PIN_A5":   return 4;
                case "PIN_F1":   return 6;
                case "PIN_F2":   return 7;
                case "PIN_F3":   return 8;
                case "PIN_F4":   return 9;
                case "PIN_F5":   return 10;
                case "PIN_F6":   return 11;
                case "PIN_G1":   return 19;
                case "PIN_G2":   return 18;
                case "PIN_G3":   return 17;
                case "PIN_G4":   return 16;
                default: return 0;
            }
    }

    /**
     * Turns a stored key back into a pin label for the row text. 0 gives "PIN_A0", so a label that
     * pinToInt did not know shows as PIN_A0, and any other unlisted number gives an empty string.
     */
    public static String pinToIndexToString(int INT){
        switch (INT) {
            case   1:   return "PIN_A1";
            case   2:   return "PIN_A2";
            case   3:   return "PIN_A3";
            case   5:   return "PIN_F7";
            case   4:   return "PIN_A5";
            case   6:   return "PIN_F1";
            case   7:   return "PIN_F2";
            case   8:   return "PIN_F3";
            case   9:   return "PIN_F4";
            case   10:  return "PIN_F5";
            case   11:  return "PIN_F6";
            case   19:  return "PIN_G1";
            case   18:  return "PIN_G2";
            case   17:  return "PIN_G3";
            case   16:  return "PIN_G4";
            case   0:   return "PIN_A0";
        }
        return "";
    }

    private void initViews() {
        pinSpinner = findViewById(R.id.spinner);
        analogReadList = findViewById(R.id.analogReadList);
        analogReadList.setOnItemClickListener(this);
        analogReadList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The list position is captured when the menu opens, so each menu item acts on the
                // row that was long-pressed.
                final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                menu.add(0, 700, 0,context.getResources().getString(R.string.Delete))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Delete reuses the tap handler, which reads only the position, so
                                // passing a null view is enough.
                                onItemClick(analogReadList, null, position, 0);
                                return true;
                            }
                        });
                menu.add(0, 800, 1,context.getResources().getString(R.string.AllDelete))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Every name is unregistered with the same "1" suffix it was
                                // registered with, and only then is the map emptied.
                                for (String name : ANALOG_READ_MAP.values()) {
                                    MacroRegistry.removeName(name + "1");
                                }
                                ANALOG_READ_MAP.clear();
                                refreshList();
                                return true;
                            }
                        });
            }

        });

        // Choosing a pin asks for the variable name that receives its analog value
        pinSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt, which the spinner also reports when it is laid out.
                if (i == 0) return;
                final String pin=pinSpinner.getSelectedItem().toString();
                // Back to the prompt, so the same pin can be picked again.
                pinSpinner.setSelection(0);
                Intent intent=new Intent();
                new EditNameDialog(context, intent, new IntentCallback() {
                    @Override
                    public void onIntent(Intent intent) {
                        String name=intent.getStringExtra("name");
                        // Putting a name under an existing pin replaces the old name, and the old
                        // name's registry entry is removed so it does not stay used. For example,
                        // PIN_A2 holding TEMP and renamed to LEVEL removes TEMP1 and adds LEVEL1.
                        String oldName = ANALOG_READ_MAP.put(
                                pinToInt( pin ), name);
                        if (oldName != null) MacroRegistry.removeName(oldName+"1");
                        MacroRegistry.addUsed(name+"1");
                        refreshList();
                    }
                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void fillList(){
        ANALOG_READ= new ArrayList<>();
        for(Map.Entry<Integer,String> entry:ANALOG_READ_MAP.entrySet()) {
            String value = entry.getValue().toString();
            int key = entry.getKey();
            ANALOG_READ.add(value +" = AnalogRead("+ pinToIndexToString(key)+")") ;
        }
    }


    @Override
    public void onClick(View v) {
        // OK has no break, so after sending the map it falls into the cancel branch and both
        // buttons close the dialog. Cancel sends nothing to the listener.
        switch (v.getId()) {
            case R.id.button4:
                Intent intent= new Intent();
                intent.putExtra("ANALOG_READ_LIST_MAP",ANALOG_READ_MAP);
                listener.onIntent(intent);

            case R.id.button5:
                dismiss();
                cancel();
                break;
        }
    }

    // Tapping an entry deletes it
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Toast.makeText(context,"Deleted",Toast.LENGTH_SHORT).show();
        String txt=ANALOG_READ.get(i);
        // Parses the row built by fillList. Text before the last " = AnalogRead(" is the name and
        // text after it up to the last ")" is the pin, so "TEMP = AnalogRead(PIN_A2)" removes
        // TEMP1 and key 2.
        int sep = txt.lastIndexOf(" = AnalogRead(");
        MacroRegistry.removeName(txt.substring(0,sep).trim()+"1");
        ANALOG_READ_MAP.remove(Integer.valueOf(pinToInt(txt.substring(sep+" = AnalogRead(".length(),txt.lastIndexOf(")")))));
        // The row is dropped here as well as the map entry, but refreshList then rebuilds all rows
        // from the map anyway.
        ANALOG_READ.remove(i);
        refreshList();
    }
}
