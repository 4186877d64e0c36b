/*
 * Edits a transition's condition: for each of 20 inputs, a checkbox plus a spinner choosing
 * whether that input is complemented, a timing value, a delay with a millis or micros unit, and a
 * list of comparator strings. onCreate reads every setting from the launching intent inside one
 * try, cancels when index is -1, disables inputs whose blockNames entry is NC and restores the
 * rest. Comparators are added through OperationEditActivity and deleted through the context menu,
 * which also removes their names from MacroRegistry. Ok reads all views back and returns them with
 * index and typeName.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.List;

public class TransitionManagerActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener
{
    private int index;
    private String typeName;

    /**
     * Both arrays are indexed by input number i, matching the key in followed by i in blockNames;
     * onCreate replaces them with intent arrays, and Ok refills all 20 entries.
     */
    private boolean[] inputData = new boolean[20] ;
    /**
     * An entry is true when that input's spinner shows anything other than Not complement.
     */
    private boolean[] complementaryStates = new boolean[20] ;
    private CheckBox[] inputCheckBoxes = new CheckBox[20];
    private Spinner[] inputSpinners = new Spinner[20];

    private EditText timingEditText;
    private EditText delayEditText;
    private Spinner delayOptionUnitySpinner;

    private float timing;
    private float delay;
    private String delayOptionUnity;

    private ListView comparatorListView;

    /**
     * Shared by the list view and Ok; onCreate swaps in the intent's ArrayList, and the cast to
     * ArrayList in Ok relies on it staying one.
     */
    List<String> comparatorList = new ArrayList<String>();

    private void updateComparatorList()
    {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.test_list_item, android.R.id.text1, this.comparatorList );
        this.comparatorListView.setAdapter(adapter);
    }

    /**
     * Returns 0 for empty or non-numeric text; for example "abc" gives 0 while " 2.5 " gives 2.5
     * after trimming, so a blank field reads the same as an explicit zero.
     */
    private float readFloat( EditText editText )
    {
        float value = 0;
        try{
            String str = editText.getText().toString().trim();

            value = Float.valueOf(str);
        }
        catch( Exception e){}

        return( value );
    }

    /**
     * Only the exact text Not complement counts as uncomplemented; any other label, including one
     * that differs only in case or spacing, returns true.
     */
    private boolean isNotComplement( String state )
    {
    	return( ! state.equals( "Not complement" ) ) ;
    }
    
    /**
     * Maps a stored complement flag to a spinner position: false selects item 0 and true selects
     * item 1, so for a choice to survive a round trip through Ok, position 0 must be the Not
     * complement entry.
     */
    private int boolToInt( boolean state )
    {
    	if ( state )
    	{
    		return( 1 );
    	} 
    	else 
    	{
    		return( 0 );
    	}
    }
    
    /**
     * Slot i of each array gets the views with ids in followed by i and spinner followed by i,
     * tying array position to input number.
     */
    private void bindViews()
    {
        this.inputCheckBoxes[0] = findViewById(R.id.in0);
        this.inputCheckBoxes[1] = findViewById(R.id.in1);
        this.inputCheckBoxes[2] = findViewById(R.id.in2);
        this.inputCheckBoxes[3] = findViewById(R.id.in3);
        this.inputCheckBoxes[4] = findViewById(R.id.in4);
        this.inputCheckBoxes[5] = findViewById(R.id.in5);
        this.inputCheckBoxes[6] = findViewById(R.id.in6);
        this.inputCheckBoxes[7] = findViewById(R.id.in7);
        this.inputCheckBoxes[8] = findViewById(R.id.in8);
        this.inputCheckBoxes[9] = findViewById(R.id.in9);
        this.inputCheckBoxes[10] = findViewById(R.id.in10);
        this.inputCheckBoxes[11] = findViewById(R.id.in11);
        this.inputCheckBoxes[12] = findViewById(R.id.in12);
        this.inputCheckBoxes[13] = findViewById(R.id.in13);
        this.inputCheckBoxes[14] = findViewById(R.id.in14);
        this.inputCheckBoxes[15] = findViewById(R.id.in15);
        this.inputCheckBoxes[16] = findViewById(R.id.in16);
        this.inputCheckBoxes[17] = findViewById(R.id.in17);
        this.inputCheckBoxes[18] = findViewById(R.id.in18);
        this.inputCheckBoxes[19] = findViewById(R.id.in19);

        this.inputSpinners[0] = findViewById(R.id.spinner0);
        this.inputSpinners[1] = findViewById(R.id.spinner1);
        this.inputSpinners[2] = findViewById(R.id.spinner2);
        this.inputSpinners[3] = findViewById(R.id.spinner3);
        this.inputSpinners[4] = findViewById(R.id.spinner4);
        this.inputSpinners[5] = findViewById(R.id.spinner5);
        this.inputSpinners[6] = findViewById(R.id.spinner6);
        this.inputSpinners[7] = findViewById(R.id.spinner7);
        this.inputSpinners[8] = findViewById(R.id.spinner8);
        this.inputSpinners[9] = findViewById(R.id.spinner9);
        this.inputSpinners[10] = findViewById(R.id.spinner10);
        this.inputSpinners[11] = findViewById(R.id.spinner11);
        this.inputSpinners[12] = findViewById(R.id.spinner12);
        this.inputSpinners[13] = findViewById(R.id.spinner13);
        this.inputSpinners[14] = findViewById(R.id.spinner14);
        this.inputSpinners[15] = findViewById(R.id.spinner15);
        this.inputSpinners[16] = findViewById(R.id.spinner16);
        this.inputSpinners[17] = findViewById(R.id.spinner17);
        this.inputSpinners[18] = findViewById(R.id.spinner18);
        this.inputSpinners[19] = findViewById(R.id.spinner19);

        this.timingEditText = findViewById( R.id.timing );
        this.delayEditText = findViewById( R.id.delay );
        this.delayOptionUnitySpinner = findViewById(R.id.delayOptionUnity);
    }
    
    public void Cancel(View v){
        setResult(RESULT_CANCELED);
        finish();
    }

    public void Ok( View v)
    {
        for(int i = 0; i < 20; i++){
            this.inputData[i] = this.inputCheckBoxes[i].isChecked() ;
            this.complementaryStates[i] = this.isNotComplement( inputSpinners[i].getSelectedItem().toString() )  ;
        }

        this.timing = this.readFloat( this.timingEditText );
        this.delay = this.readFloat( this.delayEditText );

        // The unit is returned as the spinner's label text, which onCreate later matches against
        // millis and micros.
        this.delayOptionUnity = delayOptionUnitySpinner.getSelectedItem().toString();

        Intent returnIntent = new Intent();
        returnIntent.putExtra( "index", this.index );
        returnIntent.putExtra("typeName", this.typeName );
        returnIntent.putExtra("newData", this.inputData );
        returnIntent.putExtra("ComplementaryState", this.complementaryStates )  ;
        returnIntent.putExtra("newTiming", this.timing );
        returnIntent.putExtra("newDelay", this.delay );
        returnIntent.putExtra("newDelayOptionUnity", this.delayOptionUnity);

        returnIntent.putStringArrayListExtra("comparatorListContain", (ArrayList<String>) this.comparatorList);

        setResult( RESULT_OK, returnIntent);
        finish();
    }

    public void newComparator( View v )
    {
        Intent comparatorIntent = new Intent(this, OperationEditActivity.class);
        comparatorIntent.putExtra("title", "Comparator");
        // Request code 0 is the only one onActivityResult handles in this activity.
        startActivityForResult(comparatorIntent, 0);
    }

    // Surcharger la méthode pour qu'elle récupère les données retournées
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {

        super.onActivityResult( requestCode, resultCode, data);

        if( resultCode == RESULT_OK ) {
            // Only the operation extra is kept, since a comparator result carries nothing else.
            if (requestCode == 0) {
                String newOperation = data.getStringExtra("operation");
                this.comparatorList.add(newOperation);
                this.updateComparatorList();
            }
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Id 200 removes one comparator and 300 removes all of them, each first dropping the name
        // from MacroRegistry; id 100, Edit, matches no case and only refreshes the list.
        switch (item.getItemId()) {
            case 200:
                // The registry entry is removed before the list entry so that info.position still
                // points at the same string.
                MacroRegistry.removeName( this.comparatorList.get( info.position) ) ;
                this.comparatorList.remove(info.position);
                break;
            case 300:
                for( String name : this.comparatorList )
                {
                   MacroRegistry.removeName( name );
                }
                // A new list replaces the old one rather than clearing it, which is why
                // updateComparatorList rebuilds the adapter next.
                this.comparatorList = new ArrayList<String>();
                break;
        }
        this.updateComparatorList();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ScreenOrientationHelper.lockOrientation(this);

        setContentView(R.layout.transition_manger_activity);


        // A failure partway through leaves the fields assigned so far, and the field initializers
        // stand for the rest.
        try{
            Intent intent = getIntent();
            this.index = intent.getIntExtra("index", -1);
            this.typeName = intent.getStringExtra("typeName");

            this.inputData = intent.getBooleanArrayExtra("lastData");
            this.complementaryStates = intent.getBooleanArrayExtra("ComplementaryState") ;

            // Timing is read from the lastTimingState key as a float, and below, 0 is treated as
            // no value, which leaves the field empty.
            this.timing = intent.getFloatExtra("lastTimingState", 0);

            this.delayOptionUnity = intent.getStringExtra("lastDelayOptionUnity");
            this.delay = intent.getFloatExtra("lastDelay", 0);

            this.comparatorList = (List<String>) intent.getStringArrayListExtra("comparatorListContain");
        }
        catch( Exception e ) {}

        if( this.index == -1 )
        {
            setResult( RESULT_CANCELED );
            finish();
        }

        (this.comparatorListView = (ListView)findViewById(R.id.comparator_list)).setOnItemClickListener(this);
        (this.comparatorListView).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(0, 100, 0, getResources().getString(R.string.Edit));
                menu.add(0, 200, 1, getResources().getString(R.string.delete));
                menu.add( 0, 300, 2, getResources().getString(R.string.AllDelete) );
            }
        });

        // bindViews must run after setContentView and before the loop and field restoration below,
        // which use the bound views.
        bindViews();

        for( int i = 0; i < 20; i++ )
        {
            // For example, if blockNames maps in5 to NC, checkbox 5 and spinner 5 are disabled and
            // keep their layout defaults; otherwise the checkbox is labeled with the mapped name.
            if( IoBlockProgrammingFragment.blockNames.get( "in" + i ).equals("NC") )
            {
            	inputCheckBoxes[i].setEnabled( false );
            	inputSpinners[i].setEnabled( false );
            }
            else
            {
            	// A null or short lastData or ComplementaryState array throws here and is ignored,
            	// leaving that input's views only partly restored.
            	try {
                    inputCheckBoxes[i].setChecked( inputData[i] );
                    inputCheckBoxes[i].setText(IoBlockProgrammingFragment.blockNames.get("in" + i));
                    inputSpinners[i].setSelection( this.boolToInt( complementaryStates[i] ) );
            	}catch( Exception e ){}
            }
        }

        // A zero value leaves the field empty; a timing of 1.5, for example, is written as "1.5".
        if( this.timing != 0 )
            this.timingEditText.setText( "" + this.timing );

        if( this.delay != 0 )
            this.delayEditText.setText( "" + this.delay );

        // Any other unit leaves the spinner at its default position; the unit extra must be
        // non-null for these equals calls.
        if( this.delayOptionUnity.equals("millis")  )
            this.delayOptionUnitySpinner.setSelection(0);
        else if( this.delayOptionUnity.equals("micros")  )
            this.delayOptionUnitySpinner.setSelection(1);


        this.updateComparatorList();
    }

    @Override
    public void onItemClick(AdapterView<?> aV, View v, int index, long l)
    {
        aV.getAdapter();
        this.comparatorListView.getAdapter();
    }
}
