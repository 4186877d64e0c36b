/*
 * Dialog-style editor for one operation string, configured by the title extra as Arithmetic, Logic
 * or Comparator. onCreate sets up a transparent, untitled window and, for Comparator, hides the
 * result-variable field and the equals sign. Ok trims the equation and validates it by type: a
 * comparator must be simple text with at most two operators, while the other types need a valid
 * expression plus a result variable made of words or spaces. A valid entry is returned in the
 * operation extra, with resultVar added for non-comparators; invalid input shows a toast and keeps
 * the dialog open.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.ManagerView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

public class OperationEditActivity extends Activity
{
    private EditText equationEditText;
    private EditText functionEditText;
    private TextView equalsTextView;
    /**
     * Holds the title extra; every equals call on it assumes the caller supplied one.
     */
    private String operationType;
    private String equation;
    private String resultVar;

    private void hideKeyboard( EditText editText )
    {
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
            imm.hideSoftInputFromWindow( editText.getWindowToken(), 0 );
        }
        catch (Exception e) {}
    }

    public void Cancel( View v)
    {
        setResult( RESULT_CANCELED );
        hideKeyboard( equationEditText );
        hideKeyboard( functionEditText );
        finish();
    }

    public void Ok( View v)
    {
        this.equation = this.equationEditText.getText().toString().trim();

        Intent returnIntent;

        // Any title other than Comparator, including an unknown one, takes the expression branch
        // below.
        if( this.operationType.equals("Comparator") )
        {
            int numOperators = new EquationParser().countOperators(this.equation );

            boolean isSimpleText = EquationParser.isSimpleText( this.equation );

            // An entry for which countOperators returns 3 is rejected even when isSimpleText
            // accepts it.
            if( !isSimpleText || numOperators > 2 )
            {

                Toast.makeText( this, getResources().getString(R.string.wrongequation) , Toast.LENGTH_LONG ).show();
                return;
            }

            EquationParser.isSimpleText(this.equation);

            returnIntent = new Intent();
            returnIntent.putExtra( "operation", this.equation );
        }
        else
        {
            // The result variable is read only in this branch, because the comparator layout hides
            // and disables the function field.
            this.resultVar = this.functionEditText.getText().toString().trim();

            if( !EquationParser.isValidExpression(this.equation) || !EquationParser.isWordOrSpaces(this.resultVar) )
            {
                Toast.makeText( this, getResources().getString(R.string.wrongequation) , Toast.LENGTH_LONG ).show();
                return;
            }

            EquationParser.isSimpleText(this.equation);

            returnIntent = new Intent();
            returnIntent.putExtra( "operation", this.equation );
            returnIntent.putExtra( "resultVar", this.resultVar );
        }

        setResult( RESULT_OK, returnIntent );
        hideKeyboard( equationEditText );
        hideKeyboard( functionEditText );
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {

        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        this.operationType = intent.getStringExtra( "title" );

        getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        // The window background, animation and feature request all come before setContentView,
        // because Android requires window features to be requested before any content is added.
        getWindow().getAttributes().windowAnimations = R.style.DialogNormlAnimation;

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        ScreenOrientationHelper.lockOrientation(this );

        setContentView(R.layout.operation_edit_activity);

        this.equationEditText = findViewById(R.id.equation);
        this.equalsTextView = findViewById(R.id.equals);
        this.functionEditText = findViewById(R.id.function);
        TextView titleTextView = findViewById(R.id.title);
        // This local holds the example label, a different view from the equationEditText field, so
        // the setText calls below change only that label's text and not the user's input.
        TextView equationEditText = findViewById(R.id.example);

        titleTextView.setText( this.operationType );

        if( this.operationType.equals("Arithmetic"))
        {
            equationEditText.setText("example: X = ((A + B - C) * D) / E");
        }
        else if( this.operationType.equals("Logic"))
        {
            equationEditText.setText("example: X = A or B");
        }
        else if( this.operationType.equals("Comparator"))
        {
            equationEditText.setText("example: Ok, if A < B");
            this.functionEditText.setEnabled(false);
            this.functionEditText.setVisibility(View.INVISIBLE);
            this.equalsTextView.setVisibility(View.INVISIBLE);
            this.equationEditText.setHint("  A < B");
        }
    }
}
