/*
 * Draws the Build2D workspace and routes touches to its blocks. Vertice4 blocks, touch filters,
 * click listeners and result managers sit in public lists that the view reads through copies.
 * onTouch feeds the gesture and scale detectors, which pan the offsets and pinch the zoom, then
 * offers the event to touch filters from the last added down until one starts moving. Each
 * unlocked touch-down saves an undo snapshot through BlockRegistry. While running is true, run
 * loops on its own thread requesting a redraw about every 16 ms; onDraw paints the background, the
 * elapsed time and the blocks scaled by zoom.
 */
package com.example.fastindustrialdevelopment.Build2D;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.BlockToolbar;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.Build2D.vertice4.Vertice4Block;
import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.Tag;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.grafcetstudio.R;

import app.callbacks.MotionListener;
import app.callbacks.TouchFilter;
import app.callbacks.TouchListener;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ClickableViewAccessibility")
public class Build2DSurface extends View  implements View.OnTouchListener, Runnable, GestureDetector.OnGestureListener, Refreshable, ActivityResultListener {
	
	/**
	 * Controls the run loop; the fragment sets it before starting the thread and clears it on
	 * pause, and destroy clears it too.
	 */
	public boolean running = false;
	private Paint paint = new Paint();
	/**
	 * When true, touches reach only the scale and gesture detectors, so panning and zooming work
	 * but blocks get nothing; onDown saves no snapshot.
	 */
	public boolean locked = false;
	
	/**
	 * Pan offsets in pixels, changed by onScroll, stored by refresh and zeroed by resetState and
	 * clearState.
	 */
	public int offsetX = 0;
	public int offsetY = 0;
	public Tag eventListener;
	/**
	 * Kept between 0.1 and 2.5 by ScaleListener and applied to the canvas in onDraw.
	 */
	public float zoom = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	
	/**
	 * True while onDraw runs, so the redraw thread skips postInvalidate instead of queuing a
	 * redraw mid-frame.
	 */
	private boolean drawing = false;
	public MainActivity activity;
	private BlockConfig selectedBlock;
	public BlockToolbar dialog;
	public static boolean needsReload;

	public List<Vertice4Block> vertices = new ArrayList<>();
	public List<TouchFilter> touchBlocks = new ArrayList<>();

	public List<MotionListener> clickBlocks = new ArrayList<>();
	public List<ActivityResultListener> managers = new ArrayList<>();
	/**
	 * Receives every event while dialog is non-null; both are cleared together when a tap closes
	 * the dialog.
	 */
	public TouchListener touchTarget;
	/**
	 * Set by onSingleTapUp during gestureDetector.onTouchEvent and read in the same onTouch call
	 * to deliver a click; it is cleared again before onTouch returns.
	 */
	public boolean tapConsumed;
	/**
	 * Only cleared in this class; onTouch checks it right after each onTouchIntercept, so a
	 * block's handler is what sets it.
	 */
	public boolean moving = false;

	// Performance measurement
	private long lastFrameMs = 0;
	public long startTime = 0;
	public long frameStart;


	public Build2DSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void drawContent(Canvas canvas) {
		// Draws from a copy in list order, so later blocks are painted over earlier ones, and the
		// dialog is drawn last, on top.
		for (Vertice4Block vertice4Block : getVertice4ViewInstance()) {
			vertice4Block.draw(canvas);
		}
		if (dialog != null) {
			dialog.drawBlock(canvas);
		}
	}

	private void init(Context context) {
		setOnTouchListener(this);
		gestureDetector = new GestureDetector(context, this);
		// Registers this view as the activity's static result handler, so the most recently
		// constructed surface receives activity results.
		MainActivity.thirdPartResultHandler = this;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(6f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}


	public void addVertice(){
		new Vertice4Block(this);
	}

	/**
	 * Unlike clearState, this also replaces BlockRegistry.blocks and listeners, dropping the saved
	 * workspace entry as well as this view's lists.
	 */
	public void resetState(){
		BlockRegistry.blocks = new ArrayList<>();
		BlockRegistry.listeners = new ArrayList<>();
		vertices = new ArrayList<>();
		touchBlocks = new ArrayList<>();
		clickBlocks = new ArrayList<>();
		managers = new ArrayList<>();
		dialog = null;
		touchTarget = null;
		offsetX = 0;
		offsetY = 0;
		zoom = 1f;
		moving = false;
	}

	public void clearState(){
		vertices = new ArrayList<>();
		touchBlocks = new ArrayList<>();
		clickBlocks = new ArrayList<>();
		managers = new ArrayList<>();
		dialog = null;
		touchTarget = null;
		offsetX = 0;
		offsetY = 0;
		zoom = 1f;
		moving = false;
	}

	/**
	 * Writes the registry, then stores saveCounter as text in the cache count file.
	 */
	public void saveProject(){
		BlockRegistry registry = new BlockRegistry();
		registry.saveToFile(getContext());

		StorageHelper.writeInternalFile(getContext(), BlockRegistry.saveCounter+"", MainActivity.build2dCacheCountFile);
	}

	@Override
	public void refresh(){
		// The workspace entry that WorkspaceLoader reads back is made on the first call, and again
		// once resetState has emptied BlockRegistry.blocks.
		if (!BlockRegistry.blocks.contains(selectedBlock)) {
			selectedBlock = new BlockConfig("workspaceConfiguration", offsetX, offsetY, zoom);
			BlockRegistry.blocks.add(selectedBlock);
		}
		selectedBlock.setPosX(offsetX);
		selectedBlock.setPosY(offsetY);
		selectedBlock.setBias(zoom);
		BlockRegistry.blocks.set(BlockRegistry.blocks.indexOf(selectedBlock), selectedBlock);
	}

	/**
	 * These getters return copies, so loops over them are not disturbed when blocks add or remove
	 * themselves meanwhile.
	 */
	public List<MotionListener> getOnClickBlockListener(){
		return new ArrayList<>(clickBlocks);
	}

	public List<ActivityResultListener> getOnManagerListener(){
		return new ArrayList<>(managers);
	}

	public List<TouchFilter> getOnTouchBlockListener(){
		return new ArrayList<>(touchBlocks);
	}

	public List<Vertice4Block> getVertice4ViewInstance() {
		return new ArrayList<>(vertices);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int extra = data.getIntExtra("index", -1);;
		// The "index" extra selects which manager gets the result; -1, the default when it is
		// absent, skips forwarding, and onDataChanged runs either way.
		if(extra != -1){
			managers.get(extra).onActivityResult(requestCode, resultCode, data);
		}
		onDataChanged();
	}

	/**
	 * Intercept on data changed event to the Build2D
	 */
	public void onDataChanged(){

	}

	public void onDestroyed(){

	}

	/**
	 * Sets loadCounter equal to saveCounter when a project is open and stops the redraw loop.
	 */
	public void destroy() {
		// If has already a workspace loaded
		if(!MainActivity.currentProjectName.equals("emptyProjet")) {
			if(BlockRegistry.loadCounter != BlockRegistry.saveCounter) {
				BlockRegistry.loadCounter = BlockRegistry.saveCounter;
			}
		}
		running = false;
		onDestroyed();
		Log.d("surface", "Destroyed");
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Each unlocked touch-down with a project open sets loadCounter to saveCounter, re-enables
		// undo and saves a snapshot; it uses the fragment's static undoButton, so that view must
		// already exist.
		if(!locked) {
			if(!MainActivity.currentProjectName.equals("emptyProjet")) {
				if(BlockRegistry.loadCounter != BlockRegistry.saveCounter) {
					BlockRegistry.loadCounter = BlockRegistry.saveCounter;
				}
				Build2DFragment.undoButton.setImageResource(R.drawable.undo);
				saveProject();
			}
		}
		return true;
	}


	/**
	 * Index of the block the current gesture is routed to; it is reused for following events while
	 * a block is moving.
	 */
	int touchedIndex;


	@Override
	protected void onDraw(Canvas canvas) {
		drawing = true;
		try {
			synchronized (this) {
				canvas.drawARGB(255, 238, 238, 238);

				// Draw time
				if(Build2DFragment.surfaceRunning){
					long now = System.currentTimeMillis();
					long from = startTime;
					long duration = now-from;
					// Integer division truncates, so 12 500 ms elapsed shows "Duration: 12 s".
					long seconds = duration/1000;
					canvas.drawText("Duration: "+seconds +" s", 15f, 25f, paint);
				}

				canvas.save();
				// Blocks are drawn in zoomed coordinates, while the duration text above stays
				// unscaled.
				canvas.scale(zoom, zoom);
				drawContent(canvas);
			}
		} catch (Exception e) {
		}
		drawing = false;
	}
	
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float v, float v2) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Pans only while no block is moving and a project is open; the scroll distance is the
		// previous position minus the current one, so subtracting moves the content with the
		// finger.
		if (!moving) {
			if(!MainActivity.currentProjectName.equals("emptyProjet")) {
				offsetX -= distanceX;
				offsetY -= distanceY;
			}
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// With the dialog open, a tap closes it and clears tapConsumed, so no block receives that
		// tap as a click.
		tapConsumed = true;
		if(locked) {
			DialogHelper dialogHelper = new DialogHelper(this);
			dialogHelper.showUnlockDialog("Is locking","Only moving and Zoom pinch are possible");
		}
		if (dialog != null) {
			dialog = null;
			touchTarget = null;
			tapConsumed = false;
		}
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(locked){
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
		}else {
			// The gesture detector runs first so onDown, onSingleTapUp and onScroll update the
			// snapshot, tapConsumed and offsets before the event is routed to blocks.
			gestureDetector.onTouchEvent(event);
			if (!moving) {
				if (!tapConsumed) {
					touchedIndex = 0;
					try {
						List<TouchFilter> blocks = getOnTouchBlockListener();
						// Walk the blocks from the last added one down
						int count = 0;
						for (TouchFilter touchFilter : blocks)
							count++;
						// Going from the highest index down gives the block drawn on top the first
						// chance; if none starts moving, touchedIndex ends at 0.
						for (int blockIndex = count - 1; blockIndex >= 0; blockIndex--) {
							// While a dialog is open, touchTarget gets the event once for every
							// block visited in this loop.
							if (dialog != null) touchTarget.onMotionEvent(event);
							touchBlocks.get(blockIndex).onTouchIntercept(event);
							touchedIndex = blockIndex;
							if (moving) { // Stop at the first block that started moving
								break;
							}
						}
					} catch (Exception e) {
					}
				}
				// No block took the touch
				if (!moving) {
					// Pinch zoom only applies when no block took the touch.
					scaleDetector.onTouchEvent(event);
				} else { // Only the touched block gets the click
					if (tapConsumed) {
						// Clicks go to clickBlocks at the same index as the touch filter, so the
						// two lists are assumed to be in matching order.
						clickBlocks.get(touchedIndex).onMotion(event);
						tapConsumed = false;
					}
				}
			} else { // Some block has a motion in progress
				if (!tapConsumed)
					try {
						touchBlocks.get(touchedIndex).onTouchIntercept(event);
					} catch (Exception e) {
					}
				else {
					clickBlocks.get(touchedIndex).onMotion(event);
					tapConsumed = false;
				}
			}
			tapConsumed = false;
			// Lifting the finger ends the block's motion, so the next touch goes through the
			// search again.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				moving = false;
			}
		}
		// Each event requests a redraw, whether or not the run loop is active.
		invalidate();
		return true;
	}


	public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// For example zoom 2.0 with a factor of 1.5 gives 3.0, which is clamped to 2.5.
			zoom *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			zoom = Math.max(0.1f, Math.min(zoom, 2.5f));
			return true;
		}
	}

	@SuppressLint("WrongCall")
	@Override
	public void run() {
		long timeDiff;
		Log.d("surface", "Draw thread started");
		int sleep = 16;

		boolean isReady = true;
		// On this one device the thread waits 500 ms before the loop; if that wait is interrupted,
		// the first round only resets isReady.
		if(Build.BRAND.equalsIgnoreCase( "google" )
				&& Build.MANUFACTURER.equalsIgnoreCase( "asus" ) && Build.MODEL.equalsIgnoreCase( "Nexus 7" )){
			sleep = 500;
			Log.w("surface","Sleep 500ms (Device: Asus Nexus 7)");
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e1) {
				isReady = false;
			}
		}

		try {
			while (running) {
				if (isReady) {
					frameStart = System.nanoTime();
					if(!drawing) postInvalidate();
					timeDiff = (System.nanoTime()-frameStart)/1000000;
					lastFrameMs = timeDiff;
					// postInvalidate() only schedules a redraw, so timeDiff is usually near 0 and the
					// loop sleeps close to 16 ms. That gives about 60 redraw requests per second.
					if(lastFrameMs < 16){
						try {
							Thread.sleep(16-lastFrameMs);
						} catch (InterruptedException e1) {
							isReady = false;
						}
					}
				} else {
					// Skip one round after an interrupted sleep
					isReady = true;
				}
			}
		} catch (Exception e) {
			Log.w("surface","Exception while locking/unlocking");
		}
		Log.d("surface","Draw thread finished");
	}
}
