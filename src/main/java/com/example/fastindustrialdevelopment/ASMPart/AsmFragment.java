/*
 * Hosts an assembly editor with live syntax colouring and line numbers, a bottom log sheet and a
 * sliding panel of output tabs. A build runs a BuildTask: the editor text is uppercased, saved to
 * the project's .asm file, read back and passed to AsmParser. The parser's error callback and any
 * exception set buildFailed and errorText, and onPostExecute then shows either that error or the
 * build output with its timing. The tab buttons either run a HexFileTask and show its output in
 * the panel, or colour AsmParser's static variable log. The fragment also stores itself in static
 * fields, so GenerateActivity can push the chosen code into the editor through onValueSelected.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.Util.ChooserCodeDeviceTarget;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.ValueCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.grafcetstudio.R;

import java.io.BufferedReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * this class allwos Me to set instance for teh Asm Prats
 */

public class AsmFragment extends   Fragment implements MessageListener, ValueCallback {

    /**
     * Name of the file that the editor text is saved to and assembled from.
     */
    private static String fileName = MainActivity.currentProjectName+".asm";
    private RelativeLayout fileView,container;
    private SlidingMenuView viewHolder;
    private BottomSheetBehavior logSheet;
    private EditText editor;
    private Button buildButton, toggleButton, refreshButton, openFileButton;
    private TextView messageView,toolbarView,lineNumberView;
    /**
     * errorText holds the failure text that BuildTask shows. It is set only through
     * setBuildBuffer.
     */
    private StringBuffer asmSource, colorizedAsm,hexCode,errorText;
    private ProgressDialog progressDialog;
    private ProgressBar progressBar;
    private BufferedReader sourceReader;
    public static Context appContext;
    private AsmParser compiler;
    /**
     * buildFailed is raised by setBuildBuffer and cleared by BuildTask once it has reported the
     * failure.
     */
    private boolean buildFailed = false,buildRunning;
    private int viewWidth =0,viewHeight=0;
    public static MessageListener instance;
    /**
     * Milliseconds from System.currentTimeMillis at the moment Build is clicked. It is used for
     * the elapsed time shown after a successful build.
     */
    private double buildStartTime=0;
    public static boolean buildOutputReady;
    private String buildOutput;

    /**
     * Runs on the BuildTask background thread. The text is saved first and then re-read from
     * storage, so the assembler works on the saved file rather than on the live editor. Any
     * exception is turned into build error text instead of escaping the task.
     */
    private void compileToFile() {
        String sourceCode = editor.getText().toString().toUpperCase();
        StorageHelper.saveToMySave(getContext(), sourceCode, fileName);
        try {
            sourceReader = StorageHelper.openMySaveReader(getContext(), fileName);

            compiler.assemble(sourceReader, getContext(),  false);
        } catch (Exception e) {
            setBuildBuffer(new StringBuffer(String.valueOf(e)));
        }
    }
    private void setEditorText(String filecontent) {
        // The four extra newlines leave blank lines at the end of the editor. updateLineNumbers
        // adds four numbers to match them.
        editor.setText(filecontent + "\n\n\n\n");
    }
    //------------------------------------------//----------------------------------------------------------//
    // CHOSE BETWEEN ARDUINO AND ASM LANGUAGE
    //------------------------------------------//----------------------------------------------------------//

    private void openTargetChooser() {
        // Request code 9 is the code that GenerateActivity.onActivityResult handles. The cast
        // requires this fragment to be hosted by GenerateActivity, or it throws
        // ClassCastException.
        GenerateActivity activity = (GenerateActivity) getActivity();
        Intent intent = new Intent(activity, ChooserCodeDeviceTarget.class);
        activity.startActivityForResult(intent, 9);
    }
    //------------------------------------------//----------------------------------------------------------//
    // TAB BUTTONS SETTINGS
    //------------------------------------------//----------------------------------------------------------//

    private void selectTabOne() {
        // Marks the hex tab as active and disables it, so it can't be clicked again while it is
        // shown. The other two tabs stay clickable. The next two methods do the same for the other
        // tabs.
        viewHolder.hexFileButton.setBackgroundResource(R.drawable.buttonactived);
        viewHolder.laoiFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.vcFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.hexFileButton.setEnabled(false);
        viewHolder.laoiFileButton.setEnabled(true);
        viewHolder.vcFileButton.setEnabled(true);
    }
    private void selectTabTwo() {
        viewHolder.hexFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.laoiFileButton.setBackgroundResource(R.drawable.buttonactived);
        viewHolder.vcFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.hexFileButton.setEnabled(true);
        viewHolder.laoiFileButton.setEnabled(false);
        viewHolder.vcFileButton.setEnabled(true);
    }
    private void selectTabThree() {
        viewHolder.laoiFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.hexFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.vcFileButton.setBackgroundResource(R.drawable.buttonactived);
        viewHolder.laoiFileButton.setEnabled(true);
        viewHolder.hexFileButton.setEnabled(true);
        viewHolder.vcFileButton.setEnabled(false);
    }
    private void resetTabs(){
        // Enables every tab with the inactive background. BuildTask calls this after a successful
        // build, so any output view can be requested again.
        viewHolder.laoiFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.hexFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.vcFileButton.setBackgroundResource(R.drawable.custombutton);
        viewHolder.laoiFileButton.setEnabled(true);
        viewHolder.hexFileButton.setEnabled(true);
        viewHolder.vcFileButton.setEnabled(true);
    }
    //------------------------------------------//----------------------------------------------------------//
    // SETTINGS FOR PROCESS AND REFRESHES
    //------------------------------------------//----------------------------------------------------------//

    private void setBuildBuffer(StringBuffer buildBuffer) {
        // Used both as the AsmParser error callback and for exceptions in compileToFile. In either
        // case the next onPostExecute reports a failure.
        buildFailed = true;
        errorText = buildBuffer;
    }

    private void onOpenFileClicked(View view){
        // Slides the output panel out. The panel's rightButton slides it back in.
        viewHolder.slideOut();
    }
    private void onBuildClicked(View view){
        // The start time is taken on the UI thread before the task starts, so the reported time
        // also covers the progress dialog set up in onPreExecute.
        buildStartTime = System.currentTimeMillis();
        new BuildTask().execute();
    }
    private void onTargetClicked(View view){
        openTargetChooser();
    }
    private void onToggleLogClicked(View view){
        // Same pairs as collapseLog and expandLog: when collapsed this acts like collapseLog,
        // otherwise like expandLog.
        if (logSheet.getState()==BottomSheetBehavior.STATE_COLLAPSED){
           toggleButton.setBackgroundResource(R.drawable.drodown);
            logSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }else {
            toggleButton.setBackgroundResource(R.drawable.dropup);
        logSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

    }

    //------------------------------------------//----------------------------------------------------------//
    //  DISPLAY COMPILE CODE  INSIDE EMULATOR
    //------------------------------------------//----------------------------------------------------------//

    private void showHexOutput(StringBuffer hexCode) {
        // Trimming makes output that is only the newline padding added by runCompile count as
        // empty. Hex output that is not empty is shown under a header and also exported to a file.
        if (!(String.valueOf(hexCode).trim().isEmpty())){
            viewHolder.logText.setText("File.HEX"+"\n\n"+hexCode);
            StorageHelper hexHelper = new StorageHelper();
            hexHelper.exportHexFile(getContext(),hexCode.toString());
        }else {
            messageView.setText(getResources().getString(R.string.CompilerBuildCode));
        }

    }
    private void showColoredSource(StringBuffer colorCode) {
        // Keeps the result in colorizedAsm. When the result is not blank, each match of the first
        // SyntaxHighlighter pattern is coloured cyan. A throwaway EditText is used only to build
        // the spanned text for logText.
        colorizedAsm = colorCode;
        if (!(String.valueOf(colorizedAsm).trim().isEmpty())){
            EditText hiEdit = new EditText(getContext());
            hiEdit.setText(colorizedAsm);
            Matcher asmHighlighter = SyntaxHighlighter.highlightPatterns[0].matcher(colorizedAsm) ;
            while (asmHighlighter.find()){
                hiEdit.getEditableText().setSpan(
                        new ForegroundColorSpan(Color.CYAN), asmHighlighter.start(), asmHighlighter.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            viewHolder.logText.setText(hiEdit.getText());
        }else {
            messageView.setText(getResources().getString(R.string.CompilerBuildCode));
        }

    }
    /**
     * Numbers the lines of the given text, plus four more for the padding that setEditorText adds.
     * For example, "A\nB" splits into 2 pieces and gives the numbers 1 to 6. Because split drops
     * trailing empty pieces, trailing newlines in the text are not counted.
     */
    private void updateLineNumbers (String numline){
        String numberLine = "";
        String linSaparate[] = numline.split("\n");
      for (int i=0; i<linSaparate.length+4;i++)
        numberLine+=(i+1)+"\n";
            lineNumberView.setText(numberLine);

    }
    /**
     * Colours AsmParser's static globalVarLog: names from globalVarNames in blue, and hex literals
     * such as 0x1F or -0X0A in magenta. The result is shown with the success title and the log
     * state change. A blank log shows the build prompt and the error title instead.
     */
    private void highlightSource() {
        selectTabThree();
        asmSource = AsmParser.globalVarLog;
        StringBuffer alternativeAlt = new StringBuffer();
        if (!(String.valueOf(asmSource).trim().isEmpty())){
            // The alternation always ends with "|", so the names A and B give \b(A|B|)\b. That
            // empty branch can match zero characters, and the end > start check below skips those
            // empty matches.
            for (int i=0;i<AsmParser.globalVarNames.size();i++){
                alternativeAlt.append(AsmParser.globalVarNames.get(i)+"|");
            }
//            Sucht nach externen Variablen im Sourcecode und einfärbt sie.
            EditText hiEdit = new EditText(getContext());
            hiEdit.setText(asmSource);
            Matcher labelHighlighter = Pattern.compile("\\b("
                    +alternativeAlt+")\\b").matcher(asmSource);

            while (labelHighlighter.find()){
                if (labelHighlighter.end() > labelHighlighter.start())
                hiEdit.getEditableText().setSpan(
                        new ForegroundColorSpan(Color.rgb(79,167,255)), labelHighlighter.start(), labelHighlighter.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
//            Sucht nach allen Zahlen im Sourcecode und einfärbt sie.
            Matcher zahlHighlighter = Pattern.compile("(\\b("
                    +"\\+|-)?0(x|X)[0-9a-fA-F]+\\b)\\b").matcher(asmSource);

            while (zahlHighlighter.find()){
                hiEdit.getEditableText().setSpan(
                        new ForegroundColorSpan(Color.rgb(255,55,255)), zahlHighlighter.start(), zahlHighlighter.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            viewHolder.logText.setText(hiEdit.getText());
            toolbarView.setText(getResources().getString(R.string.Compiler_GenerateSuccess));
           expandLog();
        }else {
            messageView.setText(getResources().getString(R.string.CompilerBuildCode));
            toolbarView.setText(getResources().getString(R.string.Compiler_GenerateError));

        }
    }
    //------------------------------------------//----------------------------------------------------------//
    // CALL  ASYNC HEX FILES
    //------------------------------------------//----------------------------------------------------------//
    void runCompile(final int whichFile){
        // Starts a HexFileTask with whichFile as its parameter, and the listener callbacks update
        // the message, the progress bar and the log. A whichFile of 1 shows hex output, and any
        // other value shows the coloured listing.
        messageView.setGravity(Gravity.CENTER);
        new HexFileTask (new HexFileTask.HexTaskListener() {
          @Override
            public void onStart() {
                collapseLog();
                messageView.setText(getResources().getString(R.string.Compiler_Init));

            }

            @Override
            public void onFinished(StringBuffer result) {
                if (whichFile==1){
                    result.append("\n\n\n\n\n\n\n\n\n");
                    showHexOutput(result);
                }else {
                    result.append("\n\n\n\n\n\n\n\n\n");
                    showColoredSource(result);
                }
                toolbarView.setText(getResources().getString(R.string.Compiler_GenerateSuccess));
                expandLog();
            }
            @Override
            public void onAborted() {
                // Restores the left alignment, since runCompile switched the message to centred at
                // the start.
                messageView.setGravity(Gravity.LEFT);
                messageView.setText(getContext().getResources().getString(R.string.CompilerBuildCode));
                toolbarView.setText(getResources().getString(R.string.Compiler_GenerateError));

            }
            @Override
            public void onProgress(String result) {

                messageView.setText(result+"%");
                // The progress text must be a decimal integer because it is parsed for the bar.
                // Any other text makes parseInt throw NumberFormatException.
                progressBar.setProgress(Integer.parseInt(result));
            }
        }).execute(whichFile);
    }
    /**
     * Stores the latest message as the text BuildTask shows after a successful build, and raises
     * the static ready flag.
     */
    @Override
    public void onMessage(String message) {
        buildOutput = message;
        buildOutputReady = true;
    }

    public void expandLog() {
        // Called after output or a build result is shown. The sheet state and the toggle icon are
        // set together, so the icon stays in step with the next toggle click.
        logSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
       toggleButton.setBackgroundResource(R.drawable.dropup);
    }
    public void collapseLog() {
        logSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        toggleButton.setBackgroundResource(R.drawable.drodown);
    }

    /**
     * Called by GenerateActivity with the chosen code. setEditorText fires the TextWatcher, which
     * numbers lines from the laid-out line count. updateLineNumbers then overwrites those numbers
     * with a count taken from the text itself.
     */
    @Override
    public void onValueSelected(String value) {
        setEditorText(value);
        updateLineNumbers(value);


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Intent intent = getActivity().getIntent();

        View  view = inflater.inflate(R.layout.asmcode_fragment, container, false);
        // Publishes this fragment through instance, appContext and MainActivity.asmFragment, so
        // each new view creation replaces the previous reference.
        AsmFragment.instance = this;
        AsmFragment.appContext = getContext();
        viewWidth = MainActivity.screenWidth;
        viewHeight = MainActivity.screenHeight;
        MainActivity.asmFragment = this;

        progressBar = view.findViewById(R.id.simpleProgressBar);
        buildButton = view.findViewById(R.id.btn_bluid);
        refreshButton = view.findViewById(R.id.btn_refresh);
        openFileButton = view.findViewById(R.id.btn_openF);

        toggleButton = view.findViewById(R.id.btn_updown);
        messageView = view.findViewById(R.id.message);
        toolbarView = view.findViewById(R.id.toolbarr);
        lineNumberView = view.findViewById(R.id.numLineEditor);
        editor = view.findViewById(R.id.editT);
        fileView = view.findViewById(R.id.mviewfilecompiled);
        this.container = new RelativeLayout(getContext());
        viewHolder = new SlidingMenuView(getContext(),fileView,viewWidth,viewHeight);
        this.container.addView(viewHolder);
        logSheet = BottomSheetBehavior.from(view.findViewById(R.id.Rlog));
        logSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onSlide(View arg0, float arg1) {

            }

            @Override
            public void onStateChanged(View arg0, int newState) {
                // Any drag at once forces the sheet to the expanded state, so the user can't drag
                // it into another position.
                if(newState == BottomSheetBehavior.STATE_DRAGGING) {
                    logSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                    toggleButton.setBackgroundResource(R.drawable.drodown);

                }

            }

        });

        // Assembler errors arrive through this callback and go to setBuildBuffer, the same path
        // that exceptions in compileToFile take.
        compiler = new AsmParser(buffer -> setBuildBuffer(buffer));

        // Refreshed here because the static initializer ran only once, with the project name that
        // was current when the class loaded.
        fileName = MainActivity.currentProjectName+".asm";
        openFileButton.setOnClickListener(view1 -> onOpenFileClicked(view1));
        viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHolder.slideIn();
            }

        });
        // set on  Click Actionn for Hex file
        viewHolder.hexFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabOne();
                runCompile(1);
            }
        });
        // set on  Click Actionn for  La OI file
        viewHolder.laoiFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectTabTwo();

               runCompile(2);
            }
        });
        // set on  Click Actionn for  VC file
        viewHolder.vcFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                collapseLog();
                highlightSource();

            }
        });

        buildButton.setOnClickListener(view1 -> onBuildClicked(view1));
        refreshButton.setOnClickListener(view1 -> onTargetClicked(view1));
        toggleButton.setOnClickListener(view1 -> onToggleLogClicked(view1));
        editor.setHorizontallyScrolling(true);

// set the line number with dynamic spannable uodate
        editor.addTextChangedListener(new TextWatcher() {
            String lines;


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Numbers are rebuilt from editor.getLineCount() on every change, so a text of
                // three lines gives 1 to 3.
                lines = "";
                for(int i = 0; i < editor.getLineCount(); i++) {
                    lines += (i + 1) + "\n";
                }

                lineNumberView.setText(lines);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // All colour spans are removed first, so stale colours from edited text don't stay
                // before every pattern is applied again.
                for(CharacterStyle span : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
                    s.removeSpan(span);
                }
                for (Map.Entry<Pattern, Integer> entry : SyntaxHighlighter.patternColors.entrySet()) {
                    // Matching runs on an uppercased copy, so the patterns need only uppercase
                    // keywords. The spans use the match offsets on the original text.
                    Matcher matcher = entry.getKey().matcher(s.subSequence(0, s.length()).toString().toUpperCase());
                    while(matcher.find()) {
                        // Matches that start with ";" or "//" are shown grey as comments, whatever
                        // colour their pattern has.
                        s.setSpan(matcher.group().trim().startsWith(";") || matcher.group().trim().startsWith("//") ? new ForegroundColorSpan(Color.rgb(115,115,115)) : new ForegroundColorSpan(entry.getValue()), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

        });

// Choose between ais and Ardui

        if (intent.hasExtra("openClose")) {
            // When the host intent carries "openClose", the activity is finished instead of asking
            // for a target. Otherwise the target chooser opens straight away on every view
            // creation.
            onDestroy();
            getActivity().finish();
        } else {
            openTargetChooser();
        }
        return  view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the build off the UI thread. onPreExecute shows a progress dialog, doInBackground saves
     * and assembles the source, and onPostExecute dismisses the dialog and reports the result.
     */
    public class BuildTask extends AsyncTask<String, String, String> {

        public BuildTask() {
        }


        protected String doInBackground(String...params) {
            RunFragment.buildSucceeded = false;
            compileToFile();
            return "Finish.";

        }

        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            messageView.setGravity(Gravity.LEFT);
            // buildFailed is reset after the failure is reported, so the next build starts from a
            // clean state.
            if (buildFailed) {
                messageView.setText(errorText);
                collapseLog();
                toolbarView.setText("LPASM ->"+getResources().getString(R.string.BuildFailled));
                buildFailed = false;
            } else {
                double buildEndTime = System.currentTimeMillis();
                // Elapsed milliseconds as a double. For example, a start of 1000 and an end of
                // 1250 gives "250.0 ms".
                double totalBuildTime = (buildEndTime - buildStartTime);


                messageView.setText(buildOutput);
                toolbarView.setText("LPASM ->"+getResources().getString(R.string.BuildSuccefull)+ getResources().getString(R.string.TimeCompilation) + totalBuildTime + " ms");
               collapseLog();
               resetTabs();

            }
            buildRunning = false;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created here on the UI thread, because onPostExecute dismisses this same dialog.
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.Building));
            progressDialog.show();

        }


    }

}
