/*
 * Hosts the simulation screen: it wires the RunSurface toolbar and component drawer, restores or
 * starts a RunPart from temporary snapshots, and runs builds. Play calls startBuild, which asks
 * the IO fragment's surface to generate firmware and, in its callback, may assemble the generated
 * code, then either reports a compile error and calls stopSimulation or starts the refresh loop
 * and sets the static buildSucceeded. RunState.tempIndex and saveCount are shared with
 * RunPartLoader to drive undo, redo and restoration, while the close-state file written on start
 * lets restoreProject detect an abnormal exit. onCompileError and onDismiss set the flags the
 * build code checks.
 */
package com.example.fastindustrialdevelopment.SimulationPart;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.example.fastindustrialdevelopment.ASMPart.AsmFragment;
import com.example.fastindustrialdevelopment.ASMPart.AsmParser;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.ActionCallback;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.SimulationPart.mega.MegaSimulationThread;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.Pic18fChipView;
import com.example.fastindustrialdevelopment.SimulationPart.pinclock.AboutPanel;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunPartLoader;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.BrowserActivity;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.DismissListener;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.ScreenshotSaver;
import com.example.fastindustrialdevelopment.Util.Tag;
import com.example.fastindustrialdevelopment.Util.ToggleListener;
import com.example.fastindustrialdevelopment.Util.feedback.SoundPlayer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import app.callbacks.TextListener;

import java.util.TimerTask;

public class RunFragment extends Fragment implements View.OnClickListener,
 NavigationView.OnNavigationItemSelectedListener, TextListener, DismissListener, Tag {
    public static FloatingActionButton drawerFab;
    public static float zoomLimit = 1.6777215E07F;
    /**
     * Cleared by onDismiss; while false, startBuild skips assembly.
     */
    public static boolean asmEnabled = true;
    private AsmParser asmLoader;
    /**
     * Close-state text read from and written to MainActivity.runCloseStateFile; "false" makes
     * restoreProject offer restoration.
     */
    private String closedNormally = "true";
    /**
     * Static handle to the most recently created fragment, assigned in onCreateView.
     */
    public static DismissListener instance;
    private View rootView;
    public RunSurface runSurface;
    private MainActivity mainActivity;
    private ImageView zoomInButton;
    private ImageView zoomOutButton;
    private ImageView screenshotButton;
    private NavigationView navView;
    private DrawerLayout drawerLayout;
    private ImageButton lockButton;
    public static ImageButton undoButton;
    public  static ImageButton redoButton;
    private ImageView playButton;
    private ImageView pauseButton;
    /**
     * Static. True while a successful build is running. It blocks adding components and stops play
     * from rebuilding. Volatile, since the parts' threads spin on it.
     */
    public static volatile boolean buildSucceeded;
    /**
     * Snapshot index recovered by restoreProject, updated only when the cache-count file parses.
     */
    public static int savedStep;
    private ProgressDialog progressDialog;
    /**
     * Set by onCompileError or onDismiss to end BuildTask's wait, and cleared again after each
     * build result is handled.
     */
    private boolean buildFinished = false;
    /**
     * Set only by onCompileError; startBuild and BuildTask read it to choose between the error
     * report and the success toast, then clear it.
     */
    private boolean buildFailed = false;
    /**
     * Message from the last onCompileError, shown when buildFailed is true.
     */
    private StringBuffer errorMessage;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; refreshTask reposts itself through it.
     */
    private Handler uiHandler = new Handler();
    private Thread simulationThread;

    /**
     * The first pass runs on simulationThread, then each pass reposts itself on uiHandler with a 1
     * ms delay until stopRefreshLoop removes it.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
           
                // update Digital input/Output data
                if(mainActivity.viewPager.getCurrentItem() == 0) {
                    try {
                        mainActivity.ioFragment.updatePinBits();
                    }catch (Exception e){}
                }

                // redraw
                if (!runSurface.drawing) {
                    runSurface.postInvalidate();
                    try {
                        mainActivity.ioFragment.surface.postInvalidate();
                    }catch (Exception e){}
                }

            uiHandler.postDelayed(this, 1);
        }
    };
    /**
     * Inflates the layout, registers this fragment with MainActivity, routes the toolbar buttons
     * to onClick and the drawer to onNavigationItemSelected, then loads the RunPart and creates
     * the assembler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_run, container, false);
        instance = this;
        new BuildTask();
        mainActivity = (MainActivity) getActivity();
        // add this Fragment as MainActivity listener
        mainActivity.listeners.add(this);

        runSurface = rootView.findViewById(R.id.runSurface);
        runSurface.projectManager = this;
        runSurface.activity = (MainActivity) getActivity();
        EditText hiddenKeyboardCapture = rootView.findViewById(R.id.editText2);
        // The handler is not kept in a field here; its constructor stores itself in the static
        // ConnectionHandler.connectionListener, which keeps it reachable.
        ConnectionHandler connectionHandler = new ConnectionHandler(requireContext(), runSurface);

        // init NavView's and DrawerLayout
        drawerLayout = rootView.findViewById(R.id.drawer_layout);
        navView = rootView.findViewById(R.id.io_nav_view);
        navView.setNavigationItemSelectedListener(this);
        // init Button's
        drawerFab = rootView.findViewById(R.id.fab);
        drawerFab.setOnClickListener(this);
        screenshotButton = rootView.findViewById(R.id.screenshotButton);
        screenshotButton.setOnClickListener(this);
        zoomOutButton = rootView.findViewById(R.id.mzoomButton);
        zoomOutButton.setOnClickListener(this);
        zoomInButton = rootView.findViewById(R.id.pzoomButton);
        zoomInButton.setOnClickListener(this);
        lockButton = rootView.findViewById(R.id.lockButton);
        lockButton.setOnClickListener(this);
        undoButton = rootView.findViewById(R.id.undo);
        undoButton.setOnClickListener(this);
        redoButton = rootView.findViewById(R.id.redo);
        redoButton.setOnClickListener(this);
        playButton = rootView.findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = rootView.findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        // Nothing is loaded for "emptyProjet"; otherwise one of three starts runs: a pending
        // restoration when RunSurface.globalFlag is set, a reload of the snapshot at tempIndex
        // when earlier snapshots exist, or a fresh RunPart with the undo history reset.
        if (!MainActivity.currentProjectName.equals("emptyProjet")) {
            // Any failure while loading is swallowed and the surface stays as it is.
            try {
                if (RunSurface.globalFlag) {
                    // restoring
                    resumeOrRestore();
                }else if (RunState.tempIndex > 0) {
                    // load from Temporary save
                    redoButton.setImageResource(R.drawable.redo);
                    // create new RunPart
                    RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
                    rpl.restoreFromTemp();
                } else {
                    // brand new RunPart
                    RunState.tempIndex = 0;
                    RunState.saveCount = 0;
                    RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
                    rpl.start();
                    // Undo starts greyed because the history counters were just reset to zero.
                    undoButton.setImageResource(R.drawable.undo_dis);
                }
            } catch (Exception e) {
            }
        }
        // init ASM parser
        asmLoader = new AsmParser(this::onCompileError);
        // loop
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // surface
                RunSurface ioSurface = runSurface;
                // Same drawing guard as refreshTask.
                if (!ioSurface.drawing) {
                    ioSurface.postInvalidate();
                }
            }
        };
        return rootView;
    }

    /**
     * Writes BaseSurface.mainCode to "<project>.asm", then reads it back and assembles it. I/O
     * and assembly errors are both reported through onCompileError.
     */
    private void generateAsm(){
        String name = MainActivity.currentProjectName + ".asm";
        // save Output asm
        StorageHelper.saveToMySave(requireContext(), BaseSurface.mainCode, name);
        try {
            java.io.BufferedReader input = StorageHelper.openMySaveReader(requireContext(), name);
            asmLoader.assemble(input, requireContext(), true);
        } catch (Exception e) {
            // Routing through onCompileError also sets buildFinished, which ends BuildTask's wait
            // loop.
            onCompileError(new StringBuffer(String.valueOf(e)));
        }
    }

    /**
     * Reports its decision through listener: onToggled(true) means start fresh and
     * onToggled(false) means reload the cached snapshot, as resumeOrRestore interprets it.
     */
    private void restoreProject(ToggleListener listener){
        // get last Closed state
        try {
            // A missing or unreadable close-state file counts as a normal close.
            closedNormally = StorageHelper.readInternalFile(mainActivity, MainActivity.runCloseStateFile).trim();
        } catch (Exception e) {
            closedNormally = "true";
        }
        // restore cacheIndex
        try {
            String percent = StorageHelper.readInternalFile(mainActivity, MainActivity.runCacheCountFile).trim();
            // The count is parsed as a float, truncated and stepped back two snapshots, then
            // clamped at 0: "5" gives tempIndex 3, "1" gives -1 and so 0. On a read or parse
            // failure tempIndex is 0 and savedStep keeps its old value.
            RunState.tempIndex =  (int) Float.valueOf(percent).floatValue() - 2;
            if(RunState.tempIndex < 0) RunState.tempIndex = 0;
            savedStep = RunState.tempIndex;
        } catch (Exception e) {
            RunState.tempIndex = 0;
        }
        // last close state == false
        if(closedNormally.equals("false") && !BrowserActivity.origin.equals("From group") && !BrowserActivity.origin.equals("From whatsapp")){
            new DialogHelper(requireContext()).showConfirmDialog(requireContext(), "Restoration",
             getResources().getString(R.string.Yourprojethasbeennotclosenormally), confirmed -> {
                listener.onToggled(!confirmed);
            });
        }else{
            listener.onToggled(true);
        }
    }

    /**
     * Hides undo, redo, drawer button and lock while a build runs; showControls restores the same
     * four.
     */
    private void hideControls(){
        undoButton.setVisibility(View.INVISIBLE);
        redoButton.setVisibility(View.INVISIBLE);
        drawerFab.setVisibility(View.INVISIBLE);
        lockButton.setVisibility(View.INVISIBLE);
    }
    private void showControls(){
        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        drawerFab.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reached from generateAsm and through AsmParser; it sets the flags that startBuild and
     * BuildTask check and clears buildSucceeded so play can rebuild.
     */
    private void onCompileError(StringBuffer BuilIOErrorMessage) {
        buildFailed = true;
        buildFinished = true;
        errorMessage = BuilIOErrorMessage;
        buildSucceeded = false;
    }

    /**
     * Fresh start: writes "false" to the close-state file, so a later restoreProject that reads it
     * offers restoration, resets the undo history counters and lets RunPartLoader.start build a
     * new RunPart.
     */
    private void startSimulation(){
        // start simulation mode
        runSurface.globalFlag = false;
        closedNormally = "false";
        StorageHelper.writeInternalFile(requireContext(), closedNormally, MainActivity.runCloseStateFile);
        RunState.tempIndex = 0;
        RunState.saveCount = 0;
        RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
        rpl.start();
    }

    /**
     * Runs restoreProject and maps its answer: true starts fresh, false marks the run open in the
     * close-state file and reloads the snapshot at the restored tempIndex.
     */
    private void resumeOrRestore(){
        restoreProject(new ToggleListener() {
            @Override
            public void onToggled(boolean state) {
                if(state){
                    startSimulation();
                }else{
                    try {
                        // resume simulation
                        runSurface.globalFlag = false;
                        closedNormally = "false";
                        StorageHelper.writeInternalFile(requireContext(), closedNormally, MainActivity.runCloseStateFile);
                        RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
                        rpl.restoreFromTemp();
                    } catch (Exception e) {}
                }
            }
        });
    }
    
    /**
     * Returns to edit mode: re-enables play, shows the IO fragment's floating button, collapses
     * its bottom sheet, ends the refresh loop and clears buildSucceeded, which also unblocks
     * adding components from the drawer.
     */
    private void stopSimulation(){
        playButton.setEnabled(true);
        IoBlockProgrammingFragment.fabBottomSheet.setVisibility(View.VISIBLE);
        mainActivity.ioFragment.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        stopRefreshLoop();
        buildSucceeded = false;
        // show build Widget
        showControls();
    }

    /**
     * Cancelable alert with a help icon, used by the drawer for its guard messages.
     */
    private void showWarning(String title, String message){
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        alert.setTitle(title);
        alert.setIcon(android.R.drawable.ic_menu_help);
        alert.setMessage(message);
        alert.setCancelable(true);
        alert.create().show();
    }

    @Override
    public void onPause() {
        // Sensors pause before the superclass call here, and onResume restarts them the same way.
        runSurface.pauseSensors();
        super.onPause();
    }

    @Override
    public void onResume() {
        runSurface.resumeSensors();
        super.onResume();
    }

    /**
     * Play calls this only while buildSucceeded is false. The result arrives in the ActionCallback
     * passed to generateFirmware, and everything after that, assembly included, runs inside that
     * callback.
     */
    public void startBuild() {
        playButton.setEnabled(false);
        mainActivity.ioFragment.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        IoBlockProgrammingFragment.fabBottomSheet.setVisibility(View.INVISIBLE);
        mainActivity.ioFragment.surface.generateFirmware(new ActionCallback() {
            @Override
            public void onAction() {
                // build Output timings
                hideControls();
                runSurface.startTime = System.currentTimeMillis();
                if (!RunFragment.buildSucceeded) {
                    // Assembly runs only while asmEnabled is set and at least one of the three
                    // chip simulations is active; the single | evaluates all three flags.
                    if(asmEnabled && (Pic18fChipView.running | MegaSimulationThread.isRunning | AboutPanel.active)){
                        // save Output asm
                        generateAsm();
                    }
                    // failure
                    if (buildFailed) {
                        // Failure path: the dialog shows errorMessage, then stopSimulation returns
                        // the screen to edit mode and keeps buildSucceeded false.
                        new DialogHelper(requireContext()).showHelpDialog(getResources().getString(R.string.Compilationfailure), errorMessage.toString());
                        // show build Widget
                        showControls();
                        // reset flag
                        buildFailed = false;
                        // reload state
                        stopSimulation();
                    } else {
                        // Success path: the refresh loop starts and buildSucceeded is set last,
                        // which blocks the drawer and stops play from rebuilding until pause.
                        playButton.setEnabled(false);
                        startRefreshLoop();
                        hideControls();
                        Toast.makeText(requireContext(), getResources().getString(R.string.BuildSuccefull), Toast.LENGTH_LONG).show();
                        buildSucceeded = true;
                    }
                    // reset flag
                    buildFinished = false;
                }
            }
        });
    }

    /**
     * Saves a screenshot of the run surface under the project name; failures are ignored, so
     * onDestroy continues.
     */
    public void exportProject() {
        try {
            ScreenshotSaver ss = new ScreenshotSaver(requireContext());
            ss.saveRunPartScreenshot(runSurface, MainActivity.currentProjectName);
        } catch (Exception e) {
        }
    }

    /**
     * Each call replaces simulationThread with a new thread running refreshTask.
     */
    public void startRefreshLoop() {
        // instanciate Thread
        simulationThread = new Thread(refreshTask);
        // start
        simulationThread.start();
        runSurface.drawing = false;
    }



    /**
     * Turns asm generation off for later builds, sets buildFinished, which ends BuildTask's wait
     * as if a build had completed, and marks AsmFragment's output ready.
     */
    @Override
    public void onDismiss() {
        asmEnabled = false;
        buildFinished = true;
        AsmFragment.buildOutputReady = true;
        // hide Buttons
        hideControls();
    }

    /**
     * If startRefreshLoop never ran, simulationThread is null and the exception from join is
     * swallowed; the final invalidate redraws the surface once the loop is gone.
     */
    public void stopRefreshLoop() {
        // end the refresh chain reposted through the handler
        uiHandler.removeCallbacks(refreshTask);
        try {
            // join waits at most 1 ms before the thread is stopped outright.
            simulationThread.join(1);
            simulationThread.stop();
            simulationThread = null;
        } catch (Exception e) {}
        try {
            runSurface.postInvalidate();
        } catch (Exception e) {}
        runSurface.drawing = false;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Components are added only for a real project and only while no build is running; each
        // failed guard shows its own warning.
        if(!MainActivity.currentProjectName.equals("emptyProjet")){
            if(!buildSucceeded){
                if (itemId == R.id.fid_device) {
                    runSurface.addFIDBody();
                } else if (itemId == R.id.synoptic_led) {
                    runSurface.addSynopticLED();
                } else if (itemId == R.id.phone_speaker) {
                    runSurface.addPhoneSpeaker();
                } else if (itemId == R.id.button) {
                    runSurface.addButton();
                } else if (itemId == R.id.synoptic_button) {
                    runSurface.addSynopticButton();
                } else if (itemId == R.id.synoptic_temperature) {
                    runSurface.addSynopticTemperature();
                }else if (itemId == R.id.synoptic_potentiometer) {
                    runSurface.addSynopticPotentiometer();
                }else if (itemId == R.id.phone_light) {
                    runSurface.addPhoneLightSensor();
                }else if (itemId == R.id.phone_mic) {
                    runSurface.addPhoneMicSensor();
                }else if (itemId == R.id.synoptic_ventilator) {
                    runSurface.addSynopticMotor();
                }else if (itemId == R.id.synoptic_motor) {
                    runSurface.addSynopticMotorDC();
                }else if (itemId == R.id.gnd) {
                    runSurface.addGND();
                }else if (itemId == R.id.vcc) {
                    runSurface.addVCC();
                }else if (itemId == R.id.voltmeter) {
                    runSurface.addVoltMeter();
                }else if (itemId == R.id.synoptic_gain) {
                    runSurface.addAmplifier();
                } else if (itemId == R.id.clock) {
                    runSurface.addClock();
                }else if (itemId == R.id.piç18) {
                    runSurface.addPIC18F();
                }else if (itemId == R.id.arduino_mega) {
                    runSurface.addArduinoMega();
                }else if (itemId == R.id.tft_2_4inch) {
                    runSurface.addTFT2_4();
                }else if (itemId == R.id.scope) {
                    runSurface.addScope();
                }else if (itemId == R.id.function) {
                    runSurface.addFunctionGenerator();
                }
                // play click effect
                new SoundPlayer(requireContext()).playClick();
                runSurface.postInvalidate();
            } else{
                showWarning(requireContext().getResources().getString(R.string.Warning), requireContext().getResources().getString(R.string.Stoprunningbefore));
            }
        } else{
            showWarning(requireContext().getResources().getString(R.string.Warning), requireContext().getResources().getString(R.string.CreateOpenaprojetbefore));
        }
        // Always returns true, so the item counts as handled in both the allowed and refused
        // cases.
        return true;
    }

    @Override
    public void onText(String name) {
        // Project commands: a new project resets the undo counters, clears the surface, opens the
        // component drawer and places the FID body; open goes through resumeOrRestore; close only
        // clears the surface.
        if (name.equals("new projet")) {
            RunState.tempIndex = 0;
            RunState.saveCount = 0;
            runSurface.clearAll();
            if (!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.openDrawer(GravityCompat.END);
            }
            runSurface.addFIDBody();
        } else if (name.equals("open projet")) {
            resumeOrRestore();
        } else if (name.equals("close projet")) {
            runSurface.clearAll();
        }
    }

    /**
     * Shows a blocking progress dialog, calls generateAsm on the background thread and spins until
     * buildFinished, which only onCompileError and onDismiss set, then reports the result on the
     * UI thread.
     */
    public class BuildTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // build asm
            generateAsm();
            // wait the build
            while (!buildFinished) {
            }
            return "Finish.";
        }

        @Override
        protected void onPostExecute(String result) {
            // stop circle Dialog
            progressDialog.dismiss();
            progressDialog.cancel();
            // Both flags are cleared after reporting so the next build does not see this result.
            if (buildFailed){
                Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG).show();
                // reset flag
                buildFailed = false;
            } else {
                Toast.makeText(requireContext(), requireContext().getResources().getString(R.string.BuildSuccefull), Toast.LENGTH_LONG).show();
            }
            // reset flag
            buildFinished = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so it stays until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(requireContext());
            progressDialog.setMessage("Building...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == drawerFab) {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        } else if (v == lockButton) {
            // Locking also shows a dialog; unlocking only swaps the icon back.
            if (runSurface.locked) {
                lockButton.setImageResource(android.R.drawable.ic_lock_idle_lock);
                runSurface.locked = false;
            } else {
                lockButton.setImageResource(android.R.drawable.ic_lock_lock);
                runSurface.locked = true;
                new DialogHelper(runSurface).showUnlockDialog(getResources().getString(R.string.Islocking),
                getResources().getString(R.string.OnlymovingandZoompincharepossible));
            }
        } else if (v == screenshotButton) {
            // Screenshots are skipped for "emptyProjet".
            if (!MainActivity.currentProjectName.equals("emptyProjet")) {
                ScreenshotSaver screenSaver = new ScreenshotSaver(requireContext());
                screenSaver.saveScreenshot(runSurface, "RunPart");
                Toast.makeText(requireContext(), requireContext().getResources().getString(R.string.Screenshotsuccessful), Toast.LENGTH_LONG).show();
            }
        } else if (v == zoomInButton || v == zoomOutButton) {
            if (v == zoomInButton) {
                runSurface.zoom *= 1.3;
            } else {
                runSurface.zoom *= 0.7;
            }
            // Zoom steps by 1.3 or 0.7 and is clamped to 0.1 to 2.5: 2.0 zoomed in gives 2.6,
            // stored as 2.5; 0.12 zoomed out gives 0.084, stored as 0.1.
            runSurface.zoom = Math.max(0.1f, Math.min(runSurface.zoom, 2.5f));
            runSurface.postInvalidate();
        } else if (v == undoButton) {
            try {
                // The current state is snapshot tempIndex - 1, and the loader advances tempIndex
                // past the snapshot it loads, so undo loads tempIndex - 2. At the first snapshot
                // it reloads index 0 and greys the undo icon.
                if(RunState.tempIndex > 1) {
                    int index = RunState.tempIndex - 2;
                    RunState.tempIndex = index;
                    // Stepping back makes a redo possible, so the redo icon is re-enabled.
                    redoButton.setImageResource(R.drawable.redo);
                    // undo
                    RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
                    rpl.restoreFromTemp();
                }else{
                    // undo
                    RunState.tempIndex = 0;
                    RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
                    rpl.restoreFromTemp();
                    undoButton.setImageResource(R.drawable.undo_dis);
                }
            } catch (Exception e) {
            }
        } else if (v == redoButton) {
            try {
                // Reloads the snapshot at the current index, and the loader advances it. tempIndex
                // 2 with saveCount 4 loads 2 and leaves 3.
                if(RunState.tempIndex < RunState.saveCount) {
                    undoButton.setImageResource(R.drawable.undo);
                    // redo
                    RunPartLoader rpl = new RunPartLoader(requireContext(), runSurface);
                    rpl.restoreFromTemp();
                }else{
                    // At the newest snapshot nothing is loaded and the redo icon is greyed.
                    redoButton.setImageResource(R.drawable.redo_dis);
                }
            } catch (Exception e) {
            }
        } else if(v == playButton){
            // Play is ignored while a build is running; pause ends it through stopSimulation.
            if(!buildSucceeded) startBuild();
        }else if(v == pauseButton){
            stopSimulation();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters from MainActivity's listeners, matching the add in onCreateView.
        mainActivity.listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The refresh loop is stopped before saving so it no longer invalidates the surface while
        // it is saved and released; for "emptyProjet" only the surface teardown runs.
        stopRefreshLoop();
        if (!MainActivity.currentProjectName.equals("emptyProjet")) {
            // save run part Project
            runSurface.saveProject();
            // save Screenshot
            exportProject();
            // flush data
            runSurface.release();
        }
        // destroy Surface
        runSurface.onDestroyed();
        super.onDestroy();
    }
}
