/*
 * Builds the I/O block programming screen and drives the BaseSurface it hosts: it inflates the
 * layout, binds the buttons, seek bars and bottom sheets to itself, and turns taps into block
 * creation, zoom, pan, lock and undo/redo calls on the surface. Undo and redo use the static
 * BlockStore.tempIndex as a cursor into saved snapshots and BlockStore.saveCount as the redo
 * limit. Each path moves that cursor before or after WorkspaceRestorer reads the snapshot it
 * points at. Project commands arrive as text through onText, because the fragment sits in
 * mainActivity.listeners while its view exists. On destroy an open project is saved and
 * screenshotted before the surface is reset.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.callbacks.TextListener;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.ActionCallback;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.block.WorkspaceRestorer;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PinDescriptor;
import com.example.fastindustrialdevelopment.Util.BrowserActivity;
import com.example.fastindustrialdevelopment.Util.CustomView.ButtonInterfaceView;
import com.example.fastindustrialdevelopment.Util.CustomView.ButtonListener;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.ScreenshotSaver;
import com.example.fastindustrialdevelopment.Util.ToggleListener;
import com.example.fastindustrialdevelopment.Util.ConfirmListener;
import com.example.fastindustrialdevelopment.Util.Tag;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.feedback.SoundPlayer;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.grafcetstudio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fragment hosting the I/O block programming surface. It manages block creation,
 * undo/redo, zoom, pin state handling and the related UI interactions.
 */
public class IoBlockProgrammingFragment extends Fragment implements View.OnClickListener, TextListener, Tag, SeekBar.OnSeekBarChangeListener {

    public static LinkedHashMap<String, String> blockNames = new LinkedHashMap<>();
    public static LinkedHashMap<String, String> blockValues = new LinkedHashMap<>();
    public static boolean[] enabledFlags = new boolean[10];
    public static String[] pinNameArray = new String[20];
    public static String[] pinNatureArray = new String[20];
    public static List<String> outputNames = new ArrayList<>();
    public static List<String> interruptNames = new ArrayList<>();
    public static String targetPlatform = "ARDUINO_IDE";
    public static List<ActionCallback> blockList = new ArrayList();
    /**
     * Set by checkRestoreSession to the cursor value recovered from the cache-count file.
     */
    public static int savedStepCount = 0;
    public BaseSurface surface;
    public MainActivity mainActivity;
    public ImageView screenshotButton;
    public ImageView zoomOutButton;
    public ImageView zoomInButton;
    public ImageButton lockButton;
    public SeekBar moveYBar;
    public SeekBar moveXBar;
    public List<PinDescriptor> pinItemsCache;
    /**
     * One flag per pin, 20 entries. The ButtonInterfaceView replaces the whole array, and
     * updatePinBits pairs index i with pinItems.get(i).
     */
    public boolean[] pinStates = new boolean[20];
    /**
     * Indexed by a pin's address. Each entry holds a byte in its low 8 bits, and those bits mirror
     * pin states.
     */
    public int[] pinBits = new int[4096];
    public List<PinDescriptor> pinItems = new ArrayList();
    /**
     * Static, so each onCreateView overwrites it with the newest view's button, and the edit-mode
     * methods reach it through the class.
     */
    public static FloatingActionButton fabBottomSheet;
    public BottomSheetBehavior bottomSheet;
    private View rootView;
    private EditText nameEditText;
    /**
     * Holds the text of the close-state file. checkRestoreSession prompts only when it reads
     * "false", and each project load writes "false" to that file.
     */
    private String restoreFlag = "true";
    private int scrollStep = 0;
    /**
     * Progress from the previous onProgressChanged call. It is used only to tell which way the
     * thumb moved.
     */
    private int lastProgress = 0;
    private BottomSheetBehavior<View> toolbarSheet;
    private Button stepButton;
    private Button transitionButton;
    private Button initStepButton;
    private Button macroOpenButton;
    private Button macrosButton;
    private Button macroCloseButton;
    private ButtonInterfaceView interfaceView;
    private ImageView deleteButton;
    private View copySelectionButton;
    public static ImageButton undoButton;
    public static ImageButton redoButton;

    /**
     * Runs on every onCreateView. The early return on the first name keeps the static list from
     * taking a second set.
     */
    private void addInterruptNames() {
        // Inserted at fixed indexes, so these six names take positions 0 to 5 whatever the list
        // already held. The list is static: a re-created view finds them there already.
        if (interruptNames.contains("TIMER1_INTERRUPT")) {
            return;
        }
        interruptNames.add(0, "TIMER1_INTERRUPT");
        interruptNames.add(1, "ANALOG_READ_INTERRUPT");
        interruptNames.add(2, "UART_RECEIVE_INTERRUPT");
        interruptNames.add(3, "UART_TRANSMIT_INTERRUPT");
        interruptNames.add(4, "UART2_RECEIVE_INTERRUPT");
        interruptNames.add(5, "UART2_TRANSMIT_INTERRUPT");
    }

    /**
     * Reports through toggleListener how to load: true means reload the saved project from
     * scratch, false means rebuild from the temporary snapshot at the cursor. With no prompt it
     * reports true at once; otherwise the answer comes from the dialog's ConfirmListener.
     */
    private void checkRestoreSession(ToggleListener toggleListener) {
        try {
            // A missing or unreadable file counts as "true", so no prompt is shown.
            this.restoreFlag = StorageHelper.readInternalFile(this.mainActivity, MainActivity.ioCloseStateFile).trim();
        } catch (Exception ignored) {
            this.restoreFlag = "true";
        }
        try {
            // The count is stored as text that may carry a decimal part, so it is parsed as a
            // float and truncated; e.g. "7.0" gives 7.
            int floatValue = (int) Float.valueOf(StorageHelper.readInternalFile(this.mainActivity, MainActivity.ioCacheCountFile).trim()).floatValue();
            BlockStore.tempIndex = floatValue;
            // The cursor ends two below the stored count, floored at 0: a count of 7 leaves
            // tempIndex at 5, and a count of 1 gives -1, which becomes 0.
            BlockStore.tempIndex = floatValue - 2;
            if (BlockStore.tempIndex < 0) {
                BlockStore.tempIndex = 0;
            }
            savedStepCount = BlockStore.tempIndex;
        } catch (Exception ignored) {
            // Any read or parse failure puts the cursor at 0 and leaves savedStepCount unchanged.
            BlockStore.tempIndex = 0;
        }
        // The prompt is skipped for the two share origins reported by BrowserActivity, and then
        // the full reload path is taken.
        if ((this.restoreFlag.equals("false") && !BrowserActivity.origin.equals("From group")) && !BrowserActivity.origin.equals("From whatsapp")) {
            new DialogHelper(getContext()).showConfirmDialog(getContext(), "Restoration", getResources().getString(R.string.Yourprojethasbeennotclosenormally),
                    new ConfirmListener() {
                        @Override
                        public void onConfirmed(boolean confirmed) {
                            // Confirming the restoration passes false, which loadProjectWithPrompt
                            // routes to the snapshot restore. Declining passes true, which reloads
                            // the project.
                            toggleListener.onToggled(confirmed ? false : true);
                        }
                    });
        } else {
            toggleListener.onToggled(true);
        }
    }

    /**
     * Each of the six buttons shares onClick, which tells them apart by view id.
     */
    private void bindStepButtons() {
        this.stepButton = this.rootView.findViewById(R.id.step);
        this.stepButton.setOnClickListener(this);
        this.initStepButton = this.rootView.findViewById(R.id.init_step);
        this.initStepButton.setOnClickListener(this);
        this.transitionButton = this.rootView.findViewById(R.id.transition);
        this.transitionButton.setOnClickListener(this);
        this.macrosButton = this.rootView.findViewById(R.id.macros);
        this.macrosButton.setOnClickListener(this);
        this.macroOpenButton = this.rootView.findViewById(R.id.macro_open);
        this.macroOpenButton.setOnClickListener(this);
        this.macroCloseButton = this.rootView.findViewById(R.id.macro_close);
        this.macroCloseButton.setOnClickListener(this);
    }

    /**
     * Any exception is ignored, e.g. when getContext() returns null, so view creation goes on
     * without hiding the keyboard.
     */
    private void hideKeyboard(EditText editText) {
        try {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears codeReady, writes "false" to the close-state file and zeroes both the cursor and the
     * snapshot count. WorkspaceRestorer.start then loads the project, so undo/redo starts with an
     * empty history.
     */
    private void resetAndLoadProject() {
        BaseSurface.codeReady = false;
        this.restoreFlag = "false";
        StorageHelper.writeInternalFile(getContext(), this.restoreFlag, MainActivity.ioCloseStateFile);
        BlockStore.tempIndex = 0;
        BlockStore.saveCount = 0;
        new WorkspaceRestorer(getContext(), this.surface).start();
    }

    /**
     * A true answer reloads the saved project. A false one keeps the cursor that
     * checkRestoreSession read and restores the snapshot at it; failures of that restore are
     * ignored.
     */
    private void loadProjectWithPrompt() {
        checkRestoreSession(new ToggleListener() {
            @Override
            public void onToggled(boolean checked) {
                if (checked) {
                    resetAndLoadProject();//load project
                } else {
                    try {
                        BaseSurface.codeReady = false;
                        IoBlockProgrammingFragment.this.restoreFlag = "false";
                        StorageHelper.writeInternalFile(IoBlockProgrammingFragment.this.getContext(), IoBlockProgrammingFragment.this.restoreFlag, MainActivity.ioCloseStateFile);
                        new WorkspaceRestorer(IoBlockProgrammingFragment.this.getContext(), IoBlockProgrammingFragment.this.surface).restoreFromTemp();
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    private void openImageFile(File file) {
        Intent bitmapShareIntent = new Intent();
        bitmapShareIntent.setAction("android.intent.action.VIEW");
        // A file:// Uri may not leave the app from API 24, so the image goes through the FileProvider.
        bitmapShareIntent.setDataAndType(FileProvider.getUriForFile(getContext(), "com.grafcetstudio.provider", file), "image/*");
        bitmapShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(bitmapShareIntent);
    }

    private void showWarningDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_menu_help);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Copies each of the 20 pin flags into pinBits at the pin's address and bit. The entry is
     * masked to its low byte before the bit is set or cleared; e.g. address 3, bit 2, flag on
     * turns pinBits[3] from 0b001 into 0b101. pinItems must hold at least 20 entries with
     * addresses below 4096, or the loop throws.
     */
    public void updatePinBits() {

        for (int i = 0; i < 20; i++) {
            int byteIndex = pinItems.get(i).getAddress();
            int bitIndex = pinItems.get(i).getBit();
            if (pinStates[i]) {
                pinBits[byteIndex] = (pinBits[byteIndex] & 0xFF) | (1 << bitIndex);
            } else {
                pinBits[byteIndex] = pinBits[byteIndex] & 0xFF & ~(1 << bitIndex);
            }
        }
    }

    /**
     * Errors are ignored so that onDestroy can go on to reset the surface.
     */
    public void saveProjectFile() {
        try {
            new ScreenshotSaver(getContext()).saveIoPartScreenshot(this.surface, MainActivity.currentProjectName);
        } catch (Exception ignored) {
        }
    }

    /**
     * Swaps the normal controls for the selection tools: the pan bars, delete and copy. It also
     * collapses the block toolbar. hideEditMode reverses the visibility but leaves the toolbar
     * sheet as it is.
     */
    public void showEditMode() {
        undoButton.setVisibility(View.INVISIBLE);
        redoButton.setVisibility(View.INVISIBLE);
        lockButton.setVisibility(View.INVISIBLE);
        screenshotButton.setVisibility(View.INVISIBLE);
        fabBottomSheet.setVisibility(View.INVISIBLE);
        this.toolbarSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        this.moveXBar.setVisibility(View.VISIBLE);
        this.moveYBar.setVisibility(View.VISIBLE);
        this.deleteButton.setVisibility(View.VISIBLE);
        this.copySelectionButton.setVisibility(View.VISIBLE);
    }

    public void hideEditMode() {
        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        lockButton.setVisibility(View.VISIBLE);
        screenshotButton.setVisibility(View.VISIBLE);
        fabBottomSheet.setVisibility(View.VISIBLE);
        this.moveXBar.setVisibility(View.INVISIBLE);
        this.moveYBar.setVisibility(View.INVISIBLE);
        this.deleteButton.setVisibility(View.INVISIBLE);
        this.copySelectionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles project commands sent as fixed strings; any other string is ignored.
     */
    @Override
    public void onText(String str) {
        // A new project starts with an empty undo history and a default layout: one initial block,
        // two transitions and one action step, added in that order.
        if (str.equals("new projet")) {
            BlockStore.tempIndex = 0;
            BlockStore.saveCount = 0;
            this.surface.openSettings();
            this.surface.addInitialBlock();
            this.surface.addTransitionBlock();
            this.surface.addTransitionBlock();
            this.surface.addActionStep();
            return;
        }
        if (str.equals("open projet")) {
            loadProjectWithPrompt();
        } else if (str.equals("close projet")) {
            this.surface.openSettings();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_ioblocprogramming, container, false);
        surface = rootView.findViewById(R.id.baseSurface);
        surface.onCreate();
        surface.controller = this;
        surface.surfaceHelper = this;
        mainActivity = ((MainActivity) getActivity());
        // Registered here and removed in onDestroyView, so onText is only called while this view
        // exists.
        mainActivity.listeners.add(this);
        surface.mainActivity = ((MainActivity) getActivity());
        nameEditText = rootView.findViewById(R.id.editText2);
        // Enabled only on screens narrower than 700. On other screens the field keeps its state
        // from the layout.
        if (MainActivity.screenWidth < 700) {
            nameEditText.setEnabled(true);
        }
        // Not stored: the constructor puts the handler into the static
        // WireConnectionHandler.connectionListener, which holds the reference.
        new WireConnectionHandler(getContext(), surface);
        fabBottomSheet = rootView.findViewById(R.id.fab);
        fabBottomSheet.setOnClickListener(this);
        moveYBar = rootView.findViewById(R.id.moveSurfaceY);
        moveYBar.setOnSeekBarChangeListener(this);
        moveXBar = rootView.findViewById(R.id.moveSurfaceX);
        moveXBar.setOnSeekBarChangeListener(this);
        lockButton = rootView.findViewById(R.id.lockButton);
        lockButton.setOnClickListener(this);
        deleteButton = rootView.findViewById(R.id.deleteSelection);
        deleteButton.setOnClickListener(this);
        copySelectionButton = rootView.findViewById(R.id.copySelection);
        copySelectionButton.setOnClickListener(this);
        screenshotButton = rootView.findViewById(R.id.screenshotButton);
        screenshotButton.setOnClickListener(this);
        zoomOutButton = rootView.findViewById(R.id.mzoomButton);
        zoomOutButton.setOnClickListener(this);
        zoomInButton = rootView.findViewById(R.id.pzoomButton);
        zoomInButton.setOnClickListener(this);
        undoButton = rootView.findViewById(R.id.undo);
        undoButton.setOnClickListener(this);
        redoButton = rootView.findViewById(R.id.redo);
        redoButton.setOnClickListener(this);
        //check if we previously work on this project
        if (!MainActivity.currentProjectName.equals("emptyProjet")) {
            try {
                // Three entry paths. If codeReady is set, the project loads, possibly after a
                // restore prompt. Otherwise a positive cursor means snapshots exist, so the one at
                // tempIndex is restored and redo is enabled. Failing both, the history is cleared,
                // the saved project loads and undo is greyed.
                if (BaseSurface.codeReady) {
                    loadProjectWithPrompt();
                } else if (BlockStore.tempIndex > 0) {
                    redoButton.setImageResource(R.drawable.redo);//enable redo
                    new WorkspaceRestorer(getContext(), this.surface).restoreFromTemp();
                } else {
                    BlockStore.tempIndex = 0;
                    BlockStore.saveCount = 0;
                    new WorkspaceRestorer(getContext(), surface).start();
                    undoButton.setImageResource(R.drawable.undo_dis);
                }
            } catch (Exception ignored) {
            }
        }
        hideKeyboard(nameEditText);
        bottomSheet = BottomSheetBehavior.from(rootView.findViewById(R.id.bottomSheetBehavior));
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Any drag at once asks the sheet to expand.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    IoBlockProgrammingFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        interfaceView = rootView.findViewById(R.id.buttonInterfaceView);
        interfaceView.setOnClickListener(new ButtonListener() {
            @Override
            public void onStatesChanged(boolean[] states) {
                // The array reference is kept, not copied; updatePinBits reads it later.
                pinStates = states;
            }
        });
        toolbarSheet = BottomSheetBehavior.from(rootView.findViewById(R.id.bottomSheetBehavior2));
        bindStepButtons();
        addInterruptNames();

        return rootView;
    }

    /**
     * One handler serves every clickable view. The FAB toggles the block toolbar and the lock
     * toggles surface scaling. The other views are matched by reference, and the block buttons by
     * id, which needs an open project.
     */
    @Override
    public void onClick(View view) {
        if (view == fabBottomSheet) {
            if (toolbarSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                toolbarSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                toolbarSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        } else if (view != lockButton) {
            if (view == screenshotButton) {
                // With no project open, a screenshot tap does nothing.
                if (!MainActivity.currentProjectName.equals("emptyProjet")) {
                    try {
                        File captureToFile = new ScreenshotSaver(getContext()).captureToFile(surface, "IOPart");
                        openImageFile(captureToFile);
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.Screenshotsuccessful), Toast.LENGTH_LONG).show();
                    } catch (Exception ignored) {
                    }
                }
            } else if (view == zoomInButton) {
                // Each tap multiplies the scale by 1.3 (0.7 for zoom out) and clamps it to
                // 0.1–2.5; e.g. 2.0 × 1.3 = 2.6 is held at 2.5, and 0.12 × 0.7 = 0.084 becomes
                // 0.1.
                surface.zoomScale = (float) (surface.zoomScale * 1.3d);
                surface.zoomScale = Math.max(0.1f, Math.min(surface.zoomScale, 2.5f));
                surface.postInvalidate();
            } else if (view == zoomOutButton) {
                surface.zoomScale = (float) (surface.zoomScale * 0.7d);
                surface.zoomScale = Math.max(0.1f, Math.min(surface.zoomScale, 2.5f));
                surface.postInvalidate();
            } else if (view == undoButton) {
                try {
                    // The current state is snapshot tempIndex - 1, so undo shows tempIndex - 2 and
                    // steps tempIndex back one. At the first snapshot, snapshot 0 is restored
                    // again and the undo icon is greyed.
                    if (BlockStore.tempIndex > 1) {
                        // E.g. tempIndex 5 restores snapshot 3 and leaves tempIndex at 4, so a
                        // following redo restores snapshot 4.
                        BlockStore.tempIndex -= 2;
                        redoButton.setImageResource(R.drawable.redo);
                        new WorkspaceRestorer(getContext(), this.surface).restoreFromTemp();
                        BlockStore.tempIndex++;
                        return;
                    }
                    BlockStore.tempIndex = 0;
                    new WorkspaceRestorer(getContext(), this.surface).restoreFromTemp();
                    undoButton.setImageResource(R.drawable.undo_dis);
                } catch (Exception ignored) {
                }
            } else if (view == redoButton) {
                try {
                    // Redo restores the snapshot at the cursor, then moves the cursor forward;
                    // e.g. tempIndex 4 restores snapshot 4 and ends at 5. Once the cursor reaches
                    // saveCount, it stays and the redo icon is greyed.
                    if (BlockStore.tempIndex < BlockStore.saveCount) {
                        undoButton.setImageResource(R.drawable.undo);
                        new WorkspaceRestorer(getContext(), this.surface).restoreFromTemp();
                        BlockStore.tempIndex++;
                        return;
                    }
                    redoButton.setImageResource(R.drawable.redo_dis);
                } catch (Exception ignored) {
                }
            } else if (view == deleteButton) {
                // Deletion runs only after the user confirms. Declining leaves the selection
                // untouched.
                new DialogHelper(getContext()).showConfirmDialog(getContext(), getContext().getResources().getString(R.string.Warning), getContext().getResources().getString(R.string.Allselectedviewwillbedeleting), new ConfirmListener() {
                    @Override
                    public void onConfirmed(boolean confirmed) {
                        if (confirmed) {
                            IoBlockProgrammingFragment.this.surface.finishBlockEdit();
                        }
                    }
                });
            } else if (!MainActivity.currentProjectName.equals("emptyProjet")) {
                int id = view.getId();
                if (id == R.id.step) {
                    this.surface.addActionStep();
                } else if (id == R.id.macros) {
                    this.surface.addMacroBlock();
                } else if (id == R.id.transition) {
                    this.surface.addTransitionBlock();
                } else if (id == R.id.init_step) {
                    this.surface.addInitialBlock();
                } else if (id == R.id.macro_open) {
                    this.surface.addMacroOpenBlock();
                } else if (id == R.id.macro_close) {
                    this.surface.addEndBlock();
                } else {
                    // Unknown ids show a not-available message and skip the click sound and the
                    // redraw.
                    new DialogHelper(getContext()).showMessage("", getResources().getString(R.string.NotavailableTryitlater));
                    return;
                }
                new SoundPlayer(getContext()).playClick();
                this.surface.postInvalidate();
            } else {
                showWarningDialog(getResources().getString(R.string.Warning), getResources().getString(R.string.CreateOpenaprojetbefore));
            }
        } else if (this.surface.scaling) {
            this.lockButton.setImageResource(android.R.drawable.ic_lock_idle_lock);
            this.surface.scaling = false;
        } else {
            this.lockButton.setImageResource(android.R.drawable.ic_lock_lock);
            this.surface.scaling = true;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the direction of the change matters: each callback moves the surface 20 units that
        // way, whatever the size of the step. Unchanged progress counts as backwards.
        this.scrollStep = lastProgress < progress ? 20 : -20;
        if (seekBar == moveXBar) {
            this.surface.offsetX += (float) this.scrollStep;
        } else {
            this.surface.offsetY += (float) this.scrollStep;
        }
        this.lastProgress = progress;
        this.surface.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Re-centres the thumb at 50 so the next drag can go either way. setProgress also calls
        // onProgressChanged when the value changes, which moves the surface by one more step.
        seekBar.setProgress(50);
    }

    @Override
    public void onDestroyView() {
        // Removes the text listener added in onCreateView.
        mainActivity.listeners.remove(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // With an open project, the surface saves and updates, a screenshot is stored and the
        // surface is reset. The surface's own onDestroy runs in every case.
        if (!MainActivity.currentProjectName.equals("emptyProjet")) {
            this.surface.saveProject();
            this.surface.update();
            saveProjectFile();
            this.surface.reset();
        }
        this.surface.onDestroy();
        super.onDestroy();
    }
}
