/*
 * Edits a reset step's settings: which of 20 outputs are reset, a timing flag, and two lists of
 * logic and arithmetic operation strings. onCreate loads all of these from the launching intent,
 * finishes with RESULT_CANCELED when index is -1, disables each output checkbox whose blockValues
 * entry is NC and labels the others. New operations come from OperationEditActivity through
 * request codes 0 for logic and 1 for arithmetic, and context-menu items delete one entry or all
 * of them. Ok copies the checkbox states into the result along with both lists, index and
 * typeName.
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
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.util.ArrayList;
import java.util.List;

public class ResetStepManagerActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener
{
	private int index;
	private String typeName;

	/**
	 * Indexed like outputCheckBoxes, so entry i belongs to output out followed by i; onCreate
	 * replaces this array with the lastData extra, and Ok overwrites all 20 entries from the
	 * checkboxes.
	 */
	private boolean[] lastData = new boolean[20] ;
	private CheckBox[] outputCheckBoxes = new CheckBox[20];

	private CheckBox timingCheckBox ;
	private boolean timingState ;

	private ListView logicListView;
	private ListView arithmListView;

	List<String> arithmList = new ArrayList<String>();
	List<String> logicList =new ArrayList<String>();

	/**
	 * Builds a new adapter over the current arithmList each time, so even a reassigned field, as
	 * after All delete, shows up in the list view.
	 */
	private void updateArithmList()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.test_list_item, android.R.id.text1, this.arithmList );
		this.arithmListView.setAdapter(adapter);
	}

	private void updateLogicList()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.test_list_item, android.R.id.text1, this.logicList );
		this.logicListView.setAdapter(adapter);
	}

	/**
	 * Slot i receives the view whose id is out followed by i, so the array position matches the
	 * same key used in blockValues.
	 */
	private void bindOutputCheckBoxes()
	{
		this.outputCheckBoxes[0] = findViewById(R.id.out0);
		this.outputCheckBoxes[1] = findViewById(R.id.out1);
		this.outputCheckBoxes[2] = findViewById(R.id.out2);
		this.outputCheckBoxes[3] = findViewById(R.id.out3);
		this.outputCheckBoxes[4] = findViewById(R.id.out4);
		this.outputCheckBoxes[5] = findViewById(R.id.out5);
		this.outputCheckBoxes[6] = findViewById(R.id.out6);
		this.outputCheckBoxes[7] = findViewById(R.id.out7);
		this.outputCheckBoxes[8] = findViewById(R.id.out8);
		this.outputCheckBoxes[9] = findViewById(R.id.out9);
		this.outputCheckBoxes[10] = findViewById(R.id.out10);
		this.outputCheckBoxes[11] = findViewById(R.id.out11);
		this.outputCheckBoxes[12] = findViewById(R.id.out12);
		this.outputCheckBoxes[13] = findViewById(R.id.out13);
		this.outputCheckBoxes[14] = findViewById(R.id.out14);
		this.outputCheckBoxes[15] = findViewById(R.id.out15);
		this.outputCheckBoxes[16] = findViewById(R.id.out16);
		this.outputCheckBoxes[17] = findViewById(R.id.out17);
		this.outputCheckBoxes[18] = findViewById(R.id.out18);
		this.outputCheckBoxes[19] = findViewById(R.id.out19);

		this.timingCheckBox = findViewById(R.id.timing);
	}

	public void Cancel( View v )
	{
		setResult( RESULT_CANCELED );
		finish();
	}

	/**
	 * All 20 checkboxes are read, including the disabled ones for NC outputs, whose checked state
	 * onCreate never sets.
	 */
	public void Ok( View v )
	{
		for(int i = 0; i< 20; i++){
			this.lastData[i] = this.outputCheckBoxes[i].isChecked();
		}

		this.timingState = this.timingCheckBox.isChecked();

		Intent returnIntent = new Intent();
		returnIntent.putExtra( "index", this.index );
		returnIntent.putExtra( "typeName", this.typeName );
		returnIntent.putExtra( "newData", this.lastData );
		returnIntent.putExtra( "newTimingState", this.timingState );
		// The casts hold because the lists are only ever ArrayList instances, either from the
		// intent or from the new ArrayList assignments in the context menu.
		returnIntent.putStringArrayListExtra("logicListContain", (ArrayList<String>) this.logicList);
		returnIntent.putStringArrayListExtra("arithmListContain", (ArrayList<String>) this.arithmList);

		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void newArithm( View v )
	{
		Intent arithm = new Intent(this, OperationEditActivity.class);
		arithm.putExtra("title", "Arithmetic");
		// Request code 1 marks an arithmetic result in onActivityResult; the logic editor uses 0.
		startActivityForResult(arithm, 1);
	}

	public void newLogic( View v )
	{
		Intent logic = new Intent(this, OperationEditActivity.class);
		logic.putExtra("title", "Logic");
		startActivityForResult(logic, 0);
	}

	// Surcharger la méthode pour qu'elle récupère les données retournées
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{

		super.onActivityResult( requestCode, resultCode, data);

		if( resultCode == RESULT_OK )
		{
			// Only the operation extra is stored; the resultVar that OperationEditActivity also
			// returns for these types is not kept.
			if ( requestCode == 1) {
				String newOperation = data.getStringExtra( "operation" );
				this.arithmList.add( newOperation );
				updateArithmList();
			}
			else if( requestCode == 0 )
			{
				String newOperation = data.getStringExtra( "operation" );
				this.logicList.add( newOperation );
				updateLogicList();
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Ids 200 and 300 come from the logic list's menu and 500 and 600 from the arithmetic one;
		// the Edit ids 100 and 400 match no case, so they only refresh the lists.
		switch (item.getItemId()) {
			// info.position is the row pressed in whichever list opened the menu, so it indexes
			// the list that the id belongs to.
			case 200:
				this.logicList.remove(info.position);
				break;
			case 300:
				this.logicList = new ArrayList<String>();
				break;
			case 500:
				this.arithmList.remove(info.position);
				break;
			case 600:
				this.arithmList = new ArrayList<String>();
		}
		// Both adapters are rebuilt because a case may have replaced a list object, and the old
		// adapter would still point at the former list.
		updateLogicList();
		updateArithmList();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ScreenOrientationHelper.lockOrientation(this);

		setContentView(R.layout.step_block_manger_activity);

		(this.logicListView = (ListView)findViewById(R.id.logic_list)).setOnItemClickListener(this);
		(this.logicListView).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu,
											View v,
											ContextMenu.ContextMenuInfo menuInfo) {
				menu.add( 0, 100, 0, "Edit" );
				menu.add( 0, 200, 1, "Delete" );
				menu.add( 0, 300, 2, "All delete" );
			}
		});

		(this.arithmListView = (ListView)findViewById(R.id.arithm_list)).setOnItemClickListener(this);
		(this.arithmListView).setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu,
											View v,
											ContextMenu.ContextMenuInfo menuInfo) {
				menu.add( 0, 400, 0, "Edit" );
				menu.add( 0, 500, 1, "Delete" );
				menu.add( 0, 600, 2, "All delete" );
			}
		});

		Intent intent = getIntent();
		this.index = intent.getIntExtra( "index",-1 );
		this.typeName = intent.getStringExtra("typeName");

		// For outputs that are not NC, lastData must hold at least 20 entries; a short or missing
		// array throws inside the try below and leaves that checkbox unchecked and unlabeled.
		this.lastData = intent.getBooleanArrayExtra( "lastData" );

		this.timingState = intent.getBooleanExtra( "lastTimingState", false );

		this.logicList = (List<String>)intent.getStringArrayListExtra("logicListContain");
		this.arithmList = (List<String>)intent.getStringArrayListExtra("arithmListContain");

		if( this.index== -1 )
		{
			setResult( RESULT_CANCELED );
			finish();
		}

		this.bindOutputCheckBoxes();

		for( int i = 0; i < 20; i++ )
		{
			// For example, if blockValues maps out3 to NC, checkbox 3 is disabled; otherwise its
			// text becomes RESET followed by the mapped name.
			if( IoBlockProgrammingFragment.blockValues.get( "out" + i ).equals("NC") )
				this.outputCheckBoxes[i].setEnabled( false );
			else
			{
				try {
					this.outputCheckBoxes[i].setChecked( this.lastData[i] );
					this.outputCheckBoxes[i].setText( "RESET " + IoBlockProgrammingFragment.blockValues.get("out" + i) );
				}
				catch( Exception e )
				{
				}
			}
		}

		this.timingCheckBox.setChecked( this.timingState );

		this.updateArithmList();
		this.updateLogicList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if( parent.getAdapter() != this.logicListView.getAdapter() )
		{
			parent.getAdapter();
			this.arithmListView.getAdapter();
		}
	}
}
