/*
 * Hosts the Build2D editing screen: it inflates the layout, wires the Build2DSurface to the
 * drawer, floating button, lock, undo/redo and play/pause controls, and loads the open project
 * when the view is created. It adds itself to the activity's listener list so text commands reach
 * onText, and removes itself in onDestroyView. Undo and redo move the static
 * BlockRegistry.saveCounter against loadCounter and have a WorkspaceLoader load the matching
 * snapshot. Play and pause toggle the static surfaceRunning flag and the surface's redraw thread;
 * the surface reads that flag to draw elapsed time, and it blocks adding items.
 */
package com.example.fastindustrialdevelopment.Build2D;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.Build2D.workspace.WorkspaceLoader;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.Tag;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.grafcetstudio.R;

import app.callbacks.TextListener;

public class Build2DFragment extends Fragment implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, TextListener, Tag {

	private MainActivity activity;
	public Build2DSurface surface;
	public FloatingActionButton fab;
	private NavigationView navView;
	private DrawerLayout drawerLayout;
	private ImageButton lockButton;
	private View rootView;
	/**
	 * Written as text to the close-state file; openProject sets it to "false" before writing.
	 */
	private String projectState = "true";
	/**
	 * Static so that Build2DSurface.onDown can switch the undo icon back to enabled on each touch.
	 */
	public static ImageButton undoButton, redoButton;
	private ImageView playButton, pauseButton;
	/**
	 * Static and read by Build2DSurface.onDraw to decide whether to draw the duration, and by
	 * onNavigationItemSelected to refuse edits while running.
	 */
	public static boolean surfaceRunning;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_build2d, container, false);
		surface = rootView.findViewById(R.id.build2dSurface);
		surface.eventListener = this;
		activity = (MainActivity) getActivity();
		// Registration makes this fragment receive text commands through onText; onDestroyView
		// removes it again, so a destroyed view is not called.
		activity.listeners.add(this);
		surface.activity = (MainActivity) getActivity();
		drawerLayout = rootView.findViewById(R.id.drawer_layout);
		navView = rootView.findViewById(R.id.io_nav_view);
		navView.setNavigationItemSelectedListener(this);
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(this);
		lockButton = rootView.findViewById(R.id.lockButton);
		lockButton.setOnClickListener(this);

		// Undo / redo buttons
		undoButton = rootView.findViewById(R.id.undo);
		undoButton.setOnClickListener(this);
		redoButton = rootView.findViewById(R.id.redo);
		redoButton.setOnClickListener(this);

		//---- Player button
		playButton = rootView.findViewById(R.id.play);
		playButton.setOnClickListener(this);
		pauseButton = rootView.findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);

		// If has already a workspace loaded
		if(!MainActivity.currentProjectName.equals("emptyProjet")) {
			try {
				// needsReload is a static flag on the surface; openProject clears it, so a full
				// load happens only once per request.
				if (Build2DSurface.needsReload) {
					openProject();
				} else {
					// Just handle a return to older instance with Undo / Redo management
					if (BlockRegistry.saveCounter > 0) {
						// The counter is lowered for the duration of load and raised again
						// afterwards, so the snapshot one below the current position is loaded and
						// saveCounter ends unchanged; for example 3 becomes 2 during the load and
						// 3 again after.
						BlockRegistry.saveCounter = BlockRegistry.saveCounter - 1;
						redoButton.setImageResource(R.drawable.redo);
						WorkspaceLoader wl = new WorkspaceLoader(getContext(), surface);
						wl.load();
						BlockRegistry.saveCounter = BlockRegistry.saveCounter + 1;
					} else {
						// With no snapshots, both counters are zeroed, the full loader thread is
						// started as in openProject, and undo is shown disabled.
						BlockRegistry.saveCounter = 0;
						BlockRegistry.loadCounter = 0;
						WorkspaceLoader wl = new WorkspaceLoader(getContext(), surface);
						wl.start();
						undoButton.setImageResource(R.drawable.undo_dis);
					}
				}
			}catch (Exception e){
				showDialog("Warning!", "The project could not be loaded.");
			}
		}
        return rootView;
    }

	@Override
	public void onDestroyView() {
		activity.listeners.remove(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// clearState runs only for an open project, while destroy always runs and sets the
		// surface's running flag to false, which ends its redraw loop.
		if(!MainActivity.currentProjectName.equals("emptyProjet")) {
			surface.clearState();
		}
		surface.destroy();
		super.onDestroy();
	}

	@Override
	public void onText(String command) {
	    // Commands are matched exactly, so other text is ignored.
	    if(command.equals("new projet")){
			// A new project zeroes the undo history, empties the surface and the registry, and
			// opens the drawer so the user can add items straight away.
			BlockRegistry.saveCounter = 0;
			BlockRegistry.loadCounter = 0;
			surface.resetState();
            if(!drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.openDrawer(GravityCompat.END);
			}
        } else if(command.equals("save projet")){
			new BlockRegistry();// every block copies its state into its model first
			BlockRegistry registry = new BlockRegistry(getContext());
			registry.saveBlocks();
        } else if(command.equals("open projet")){
			openProject();
        } else if(command.equals("close projet")){
			// Closing clears the surface and registry but leaves the undo counters as they are.
			surface.resetState();
        }
	}

	/**
	 * Clears the reload flag and writes "false" to the close-state file before resetting the
	 * counters, so the history starts at zero for the loaded project; the loader runs on its own
	 * thread.
	 */
	private void openProject() {
		Build2DSurface.needsReload = false;
		projectState = "false";
		StorageHelper.writeInternalFile(activity, projectState, MainActivity.build2dCloseStateFile);
		BlockRegistry.saveCounter = 0;// Reset the undo / redo counters
		BlockRegistry.loadCounter = 0;
		WorkspaceLoader wl = new WorkspaceLoader(getContext(), surface);
		wl.start();
	}

	@Override
	public void onClick(View view) {
	    // The floating button only toggles the end-side drawer.
	    if(view == fab){
            if(drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        }else if(view == lockButton){
			// surface.locked is read by the surface's onTouch and onDown; locking shows a dialog
			// explaining that only moving and pinch zoom still work.
			if(surface.locked){
				lockButton.setImageResource(android.R.drawable.ic_lock_idle_lock);
				surface.locked = false;
		 	}else {
				lockButton.setImageResource(android.R.drawable.ic_lock_lock);
				surface.locked = true;
				DialogHelper dialogHelper = new DialogHelper(surface);
				dialogHelper.showUnlockDialog("Is locking","Only moving and Zoom pinch are possible");
			}
		} else if(view == undoButton){
			// The counters are captured first so that, if saving or loading throws, the history
			// position is put back as it was.
			int saveBefore = BlockRegistry.saveCounter, loadBefore = BlockRegistry.loadCounter;
			try {
				// Steps back one snapshot and reloads it. At 0, the undo button only shows as
				// disabled. Snapshots are taken at touch-down, so at the top of the history the
				// current state is saved first, for redo to come back to it.
				if (BlockRegistry.saveCounter > 0) {
					if (BlockRegistry.saveCounter == BlockRegistry.loadCounter) {
						surface.saveProject();
						BlockRegistry.saveCounter = BlockRegistry.saveCounter - 1;
					}
					// In the top-of-history case the counter is lowered once after saving and once
					// more here, two steps from the value saveProject leaves.
					BlockRegistry.saveCounter = BlockRegistry.saveCounter - 1;
					redoButton.setImageResource(R.drawable.redo);
					WorkspaceLoader wl = new WorkspaceLoader(getContext(), surface);
					wl.load();
				} else {
					BlockRegistry.saveCounter = 0;
					undoButton.setImageResource(R.drawable.undo_dis);
				}
			}catch (Exception e){
				BlockRegistry.saveCounter = saveBefore;
				BlockRegistry.loadCounter = loadBefore;
				showDialog("Warning!", "Undo could not be completed.");
			}
		}else if(view == redoButton){
			try {
				// Redo steps forward one snapshot while a later one exists, and reloads it.
				if (BlockRegistry.saveCounter + 1 < BlockRegistry.loadCounter) {
					undoButton.setImageResource(R.drawable.undo);
					BlockRegistry.saveCounter = BlockRegistry.saveCounter + 1;
					WorkspaceLoader wl = new WorkspaceLoader(getContext(), surface);
					wl.load();
				} else {
					redoButton.setImageResource(R.drawable.redo_dis);
				}
			}catch (Exception e){
			}
		}else if(view == playButton){
			// Each press restarts the timer, but a thread is only started when the loop is not
			// already running, so repeated presses never start a second loop.
			surface.startTime = System.currentTimeMillis();
			surfaceRunning = true;
			// The redraw loop keeps the duration on screen while the timer runs.
			if (!surface.running) {
				surface.running = true;
				new Thread(surface).start();
			}
		}else if(view == pauseButton){
			// Clearing running makes the surface's run loop leave at its next check.
			surfaceRunning = false;
			surface.running = false;
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Items can only be added with a project open and the timer stopped; only vertice4 adds
		// something, but the surface is redrawn for any accepted item.
		if(MainActivity.currentProjectName.equals("emptyProjet")) {
			showDialog("Warning!","Create / Open a projet before.");
		}
		else if(!surfaceRunning){
			if(id == R.id.vertice4){
				surface.addVertice();
			}
			surface.postInvalidate();
		}else {
			showDialog("Warning!","Stop runing before");
		}
		// Returning true marks the item as handled in every branch.
		return true;
	}

	/**
	 * Shows a cancelable alert with the help icon, used for all warnings in this fragment.
	 */
	private void showDialog(String title, String message) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setIcon(android.R.drawable.ic_menu_help);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.create().show();
	}
}
