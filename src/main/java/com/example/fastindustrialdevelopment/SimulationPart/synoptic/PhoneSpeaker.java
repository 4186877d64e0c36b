package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.util.Smoother;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simulated phone speaker. While the simulation runs it samples the voltage of its first input wire,
 * plays the recorded samples through an {@link AudioTrack} and shows the level as a vertical bar next to
 * the speaker icon. Tapping the icon opens its menu; tapping near the pin starts a wire connection.
 */
public final class PhoneSpeaker
        extends CircuitComponent
        implements TouchFilter,
        ActivityResultListener,
        MotionListener,
        StateRestorer,
        StateSaver,
        Refreshable,
        IndexCallback {

    /* ---------------------------------------------------------------------- */
    /*  Canvas‑related fields                                                  */
    /* ---------------------------------------------------------------------- */

    // Thread control flag
    private volatile boolean running = true;

    // Voltage samples captured during simulation and not yet played
    public List<Short> samples = Collections.synchronizedList(new ArrayList<Short>());
    int sampleCount = 0;

    // Display colour
    public String color = "#ff2222";

    // Dimensions (used for hit‑testing and connection snap)
    private float height = 115;
    private float width = 100;

    // State flags
    private boolean dialogOpen = false;
    private boolean dragging;

    // Voltage and connectivity
    private float voltage = 0;
    public List<Integer> connectedPins = new ArrayList<>();
    public int rotation = 180; // default rotation in degrees (0,90,180,270)

    // Snap threshold --------------------------------------------------------
    private float snapThreshold;

    /* ---------------------------------------------------------------------- */
    /*  State variables                                                        */
    /* ---------------------------------------------------------------------- */
    private final ActivityResultListener activityResultListener;
    private final IndexCallback indexCallback;
    private final Refreshable refreshable;
    private BlockConfig block;
    /**
     * Computed once from the initial width (50). It does not follow later changes to width.
     */
    private float halfSize = width / 2;
    private float level = 15; // bar fill incoming signal level (0‑100)
    private boolean connectHighlighted, disconnectHighlighted;
    private Context context;
    /* ---------------------------------------------------------------------- */
    /*  Paints                                                                 */
    /* ---------------------------------------------------------------------- */
    private Paint outlinePaint, connectorPaint, fillPaint, levelPaint,
            buttonPaint, pinPaint, textPaint, framePaint;
    /* ---------------------------------------------------------------------- */
    private float dragStartX;
    private float dragStartY;
    private float touchStartRawX, touchStartRawY;
    private Bitmap speakerBitmap;
    /* ---------------------------------------------------------------------- */
    /*  Coordinates                                                            */
    /* ---------------------------------------------------------------------- */
    private float screenX, screenY;

    /* ---------------------------------------------------------------------- */
    /*  Audio                                                                 */
    /* ---------------------------------------------------------------------- */
    private AudioTrack audioTrack;
    private int bufferSize;
    private short[] audioBuffer;
    /* ---------------------------------------------------------------------- */
    /*  Threads                                                               */
    /* ---------------------------------------------------------------------- */
    private Thread simulationThread;
    private Thread audioThread;
    public RunSurface surface;
    private int defaultColor, activeColor;
    private BundleListener bundleListener;
    public TouchFilter touchFilter;
    public MotionListener motionListener;
    public StateSaver stateSaver;
    public float positionX;
    public float positionY;
    public String name;

    public PhoneSpeaker(RunSurface surface) {
        context = surface.getContext();
        initPaints();

        this.surface = surface;
        defaultColor = Color.GRAY;
        activeColor = Color.parseColor("#0066aa");

        // Assign callbacks
        touchFilter = this;
        motionListener = this;
        stateSaver = this;
        activityResultListener = this;
        bundleListener = ConnectionHandler.connectionListener;
        indexCallback = this;
        refreshable = this;

        // Register listeners that the surface calls on interaction.
        this.surface.managerListeners.add(this);
        this.surface.touchBlocks.add(touchFilter);
        this.surface.clickBlocks.add(motionListener);
        // Added before the name is built, so the first speaker is named "PhoneSpeaker 0".
        this.surface.phoneSpeakers.add(this);
        RunSurface.logAssetWireDeleteListeners.add(this);
        // positionX and positionY are still 0 here. refresh() writes the real values into the
        // block later.
        block = new BlockConfig("PhoneSpeakerView", this.surface.phoneSpeakers.indexOf(this), positionY, positionX, null, connectedPins, rotation);
        RunState.pendingBlocks.add(block);
        RunState.components.add(this);
        this.color = "#ff2222";
        this.name = "PhoneSpeaker " + String.valueOf(this.surface.phoneSpeakers.indexOf(this));
        // Audio is set up before the threads start because playback reads audioTrack and
        // audioBuffer from its first pass.
        initAudio();
        startSimulationThread();
        startPlaybackThread();
    }

    /** Returns the wire‑connection point (pin position) for the given rotation angle. */
    private Point pointForRotation(int rotation) {
        // Worked example with the position at (0, 0) and width 100: 0 gives (100, 0), 90 gives
        // (150, 50), 180 gives (100, 100), 270 gives (50, 50). Any other angle falls back to the 0
        // case.
        float minY = this.positionY;
        float maxX = this.positionX + width;

        switch (rotation) {
            case 0:
                return new Point((int) maxX, (int) minY);
            case 90:
                return new Point((int) (maxX + halfSize), (int) (minY + halfSize));
            case 180:
                return new Point((int) maxX, (int) (minY + width));
            case 270:
                return new Point((int) (maxX - halfSize), (int) (minY + halfSize));
            default:
                return new Point((int) maxX, (int) minY);
        }
    }

    /**
     * Called once from the constructor – creates the Paint objects and loads the speaker bitmap.
     */
    private void initPaints() {
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(2f);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        connectorPaint = new Paint();
        connectorPaint.setColor(Color.parseColor("#006699"));
        connectorPaint.setAntiAlias(true);
        connectorPaint.setStrokeWidth(6f);
        connectorPaint.setStyle(Paint.Style.STROKE);
        connectorPaint.setStrokeJoin(Paint.Join.ROUND);
        connectorPaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#0000ff"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(7f);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        levelPaint = new Paint();
        pinPaint = new Paint();
        buttonPaint = new Paint();

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12f);

        framePaint = new Paint();
        framePaint.setColor(Color.parseColor("#cccccc"));
        framePaint.setAntiAlias(true);
        framePaint.setStrokeWidth(7f);
        framePaint.setStyle(Paint.Style.FILL);
        framePaint.setStrokeJoin(Paint.Join.ROUND);
        framePaint.setStrokeCap(Paint.Cap.ROUND);

        // Scaled to 100×100 to match width and the bar height.
        speakerBitmap = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.speaker),
                100, 100, true);
    }

    /**
     * Starts connecting a wire to this speaker's input pin.
     */
    private void requestConnect() {
        // Connecting is only possible while the build has not succeeded.
        if (!RunFragment.buildSucceeded) {
            dialogOpen = false;
            disconnectHighlighted = false;
            connectHighlighted = true;
            Bundle b = new Bundle();
            b.putString("action", "connect");
            b.putBoolean("isConnectPinInput", true);
            // The first component picked for a connection gets normalDirection true. The second
            // one is stored as pendingSecond with false.
            if (ConnectionHandler.pendingFirst == null) {
                b.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = this.stateSaver;
            } else {
                b.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = this.stateSaver;
            }
            Point p = pointForRotation(rotation);
            b.putFloat("x", p.x);
            b.putFloat("y", p.y);
            this.bundleListener.onBundle(b);
            updatePosition();
        }
    }

    /**
     * Opens the popup menu for this speaker; the chosen action is handled by {@link #handleAction(Bundle)}.
     */
    private void openDialog() {
        // The menu is only offered while the build has not succeeded.
        if (!RunFragment.buildSucceeded) {
            new ObjectMenuDialog(context, this.surface, this.screenX, this.screenY + 100,
                    new StateRestorer() {

                        @Override
                        public void onRestore(Bundle savedInstance) {
                            surface.panning = false;
                            handleAction(savedInstance);
                            // Hides the system UI again after the dialog has closed.
                            ScreenOrientationHelper.hideSystemUi(surface.activity);
                        }
                    });
            this.surface.tapPending = false;
            dialogOpen = true;
            connectHighlighted = false;
            disconnectHighlighted = false;
            updatePosition();
        }
    }

    /**
     * Initialises the {@link AudioTrack} for streaming PCM data and starts playing.
     */
    private void initAudio() {
        int SAMPLE_RATE = 44100;
        bufferSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Fallback to a safe size if min buffer retrieval fails
        if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
            // 2 × 44100 = 88,200, used when the minimum size cannot be queried.
            bufferSize = 2 * SAMPLE_RATE;
        }

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        audioTrack.play();
        Log.v(" ", "Audio streaming started");
        audioBuffer = new short[bufferSize];
    }

    /**
     * Starts the background thread that plays recorded voltage samples.
     */
    private void startPlaybackThread() {
        audioThread = new Thread(new Runnable() {
            public synchronized void run() {
                final AudioTrack track = audioTrack;
                int index = 0;
                while (running) {
                    // Playback waits until at least bufferSize samples have been recorded in
                    // total; sampleCount is never reset, so afterwards this check always passes.
                    if (sampleCount >= bufferSize) {
                        for (int i = 0; i < bufferSize; i++) {
                            try {
                                // A read past the end of samples throws, and the catch fills the
                                // rest of the buffer with silence (0) from that position onward.
                                audioBuffer[i] = samples.get(index + i);
                            } catch (Exception e) {
                                for (int y = i; y < bufferSize; y++) {
                                    audioBuffer[y] = (short) 0;
                                }
                            }
                        }
                        List<Short> current = samples;
                        // Nothing is written, and index does not move, once samples is null (after
                        // delete) or index has run past the recorded samples.
                        if (!(current == null || index > current.size())) {
                            // index advances by a full buffer even when part of it was padded with
                            // silence, so those positions are not read again. Played samples are
                            // dropped from the list and index moves back by as many.
                            index = (index + (bufferSize));
                            synchronized (current) {
                                int played = Math.min(index, current.size());
                                current.subList(0, played).clear();
                                index -= played;
                            }
                            short[] smoothed = Smoother.smooth(audioBuffer);
                            track.write(smoothed, 0, bufferSize);
                            // The wait is bufferSize / 44100 in whole milliseconds, so the 88,200
                            // fallback gives 2 ms and any size below 44,100 gives 0.
                            new SpinWaiter().busyWaitMillis(bufferSize / 44100);
                            track.flush();
                        }
                    }
                }
            }
        });
        audioThread.start();
    }

    /**
     * Executes the action chosen in the menu dialog.
     */
    private void handleAction(Bundle bundle) {
        dialogOpen = false;
        connectHighlighted = false;
        disconnectHighlighted = false;
        String action = bundle.getString("action");
        // "manage" only clears the highlight flags set above.
        if (action.equals("manage")) {
            return;
        }
        if (action.equals("delete")) {

            // Stop audio and release resources ------------------------
            running = false;
            audioThread = null;
            Snackbar s = Snackbar.make(this.surface, "PhoneSpeaker "
                            + String.valueOf(this.surface.phoneSpeakers.indexOf(this)) + " deleted",
                    Snackbar.LENGTH_SHORT);
            s.setAction("Action", null);
            s.show();
            Bundle deletionBundle = new Bundle();
            deletionBundle.putString("action", "delete");
            bundleListener.onBundle(deletionBundle);
            // Remove from the surface lists ---------------------------------
            RunSurface.logAssetWireDeleteListeners.remove(indexCallback);
            this.surface.clickBlocks.remove(motionListener);
            this.surface.touchBlocks.remove(touchFilter);
            this.surface.managerListeners.remove(activityResultListener);
            RunState.components.remove(refreshable);
            for (WireView wire : this.getInputWires()) {
                this.surface.removeAssetWire(wire);
            }
            simulationThread = null;
            this.samples.clear();
            // The playback loop treats a null list as "nothing to write".
            this.samples = null;
            this.audioTrack = null;
            RunState.pendingBlocks.remove(block);
            this.surface.phoneSpeakers.remove(this);
        } else if (action.equals("rotate")) {
            // Rotate the icon in 90° steps (0°, 90°, 180°, 270°)
            rotation += 90;
            // Wraps 270 back to 0, so rotation always stays one of the four angles
            // pointForRotation handles.
            if (rotation > 270)
                rotation = 0;
            updatePosition();
        }
    }

    /**
     * Returns a copy of the indices of the wires connected to this speaker.
     */
    public List<Integer> getConnectedPins() {
        // Returns a copy, so callers cannot change the pin list directly.
        return new ArrayList<>(connectedPins);
    }

    /**
     * Draws the speaker icon plus the level bar onto the supplied {@code Canvas}.
     *
     * @param canvas target canvas
     */
    public void draw(Canvas canvas) {
        // The icon is drawn half its width to the right of positionX.
        screenX = (positionX + (halfSize)) + surface.offsetX;
        screenY = positionY + surface.offsetY;

        // draw the speaker icon rotated around its centre
        canvas.save();
        // Rotates around the centre of the 100×100 bitmap.
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);
        canvas.drawBitmap(speakerBitmap, screenX, screenY, outlinePaint);

        // Level bar (vertical meter) --------------------------------------
        float barLeft = screenX + width + 40;
        float barTop = screenY;
        float barRight = screenX + width + 10;
        float barBottom = screenY + 100;

        Shader gradient = new LinearGradient(
                barLeft, barTop,
                barRight, barBottom,
                Color.YELLOW, Color.GREEN,
                Shader.TileMode.MIRROR);

        fillPaint.setShader(gradient);
        // Frame and outline
        canvas.drawRect(barLeft, barTop, barRight, barBottom, framePaint);
        canvas.drawRect(barLeft, barTop, barRight, barBottom, outlinePaint);
        // Fill (yellow → green) -----------------------------------------
        if (level > 99) {
            level = 100;
        } else if (level < 0) {
            level = 0;
        }
        // The fill grows downward from the top of the bar by level pixels.
        canvas.drawRect(barLeft, barTop, barRight, screenY + (level), fillPaint);

        // Button / pin visual feedback ------------------------------------
        if (!dialogOpen) {
            buttonPaint.setColor(connectHighlighted ? activeColor : defaultColor);
            pinPaint.setColor(disconnectHighlighted ? activeColor : defaultColor);
            levelPaint.setColor(defaultColor);
        }
        // Draw the input pin just above the icon's top edge
        canvas.drawRect(screenX + halfSize - 7.5f, screenY - 15,
                screenX + halfSize + 7.5f, screenY,
                buttonPaint);
        // Icon, bar and pin are drawn inside the rotation. The name below is drawn after restore,
        // so it stays upright.
        canvas.restore();
        // Draw the name below the speaker
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(14f);
        canvas.drawText(name, screenX,
                screenY + width + 25, textPaint);
    }

    /**
     * Updates the connection point from the current position and rotation.
     */
    public void updatePosition() {
        Point p = pointForRotation(rotation);
        // maxX and minY hold the pin's connection point in world coordinates, not the icon's
        // corner.
        maxX = p.x;
        minY = p.y;

    }

    /**
     * Handles single‑finger drag / tap interactions — updates the speaker position while the user is
     * dragging.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        dialogOpen = false;
        connectHighlighted = false;
        disconnectHighlighted = false;
        float touchX = event.getX();
        float touchY = event.getY();

        float left = screenX;
        float top = screenY;
        // The box edges are multiplied by zoom so they match the touch coordinates.
        float right = (left + width) * this.surface.zoom;
        float bottom = (top + height) * this.surface.zoom;

        // E.g. zoom 1.5 gives a 45 px snapping radius.
        snapThreshold = 30 * this.surface.zoom; // scale snapping radius with zoom
        if ((touchX >= ((left) * this.surface.zoom) && touchX < right && touchY >= (top * this.surface.zoom) && touchY < bottom)
                && !dragging) {

            surface.panning = true;

            // ----- Start of a drag -------------------------------------------------

            if (!RunFragment.buildSucceeded && event.getAction() == MotionEvent.ACTION_DOWN) {
                // Dragging only starts while the build has not succeeded. Once it has, touches
                // inside the icon are consumed without moving it.
                dragging = true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The drag start is kept in zoomed pixels and converted back below. At zoom 2 with
                // positionX 50, dragStartX is 100. A 41 px finger move gives 100 + 41 = 141, which
                // divided by 2 is 70.5.
                dragStartX = positionX * this.surface.zoom;
                dragStartY = positionY * this.surface.zoom;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
            }
            if (RunFragment.buildSucceeded) {
                return true;
            }
        } else if (dragging && !RunFragment.buildSucceeded) {

            surface.panning = true;

            // ----- Ongoing drag ----------------------------------------------------
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            positionX = Math.round(dragStartX + rawX - touchStartRawX);
            positionX /= this.surface.zoom;
            positionY = Math.round(dragStartY + rawY - touchStartRawY);
            positionY /= this.surface.zoom;
            // End drag
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                dialogOpen = false;
                connectHighlighted = false;
                disconnectHighlighted = false;
            }
        } else {
            // Not inside the speaker and not dragging – ignore
            return true;
        }
        updatePosition();
        return true;
    }

    /**
     * Handles wire connect/disconnect notifications for the input pin.
     */
    @Override
    public void onSave(Bundle instanceState) {
        // getBoolean returns false when the key is missing, so such bundles never connect.
        Boolean isInputPin = instanceState.getBoolean("isConnectPinInput");
        String s = instanceState.getString("action");
        // A disconnect is handled first, so a bundle that also carries isConnectPinInput
        // reconnects the wire afterwards.
        if (s.equals("disconnectWirePointerPinInput")) {
            inputWires.remove(ConnectionHandler.wireManager);
            Integer index = this.surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // index is an Integer, so List.remove(Object) drops the entry holding that wire index,
            // not the entry at that position.
            connectedPins.remove(index);
        }
        if (isInputPin) {
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);
            connectedPins.add(this.surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle savedInstance) {
        handleAction(savedInstance);
    }

    /**
     * Called when an asset wire is deleted: drops it from the inputs and shifts the higher indices down.
     */
    @Override
    public void onIndexSelected(int index) {
        Integer i = index;
        if (connectedPins.contains(i)) {
            // Boxed on purpose: remove(Integer) removes the matching value rather than the element
            // at position index.
            connectedPins.remove(i);
            // Looks the wire up by index in assetWires, so that index must still point at the wire
            // being deleted.
            inputWires.remove(this.surface.assetWires.get(index));
        }
        // Re‑index pins after removal
        for (Integer I : this.getConnectedPins()) {
            if (I >= i) {
                connectedPins.set(connectedPins.indexOf(I), I - 1);
            }
        }
    }

    /**
     * Handles clicks: the surface forwards motion events to registered click listeners.
     */
    @Override
    public void onMotion(MotionEvent motionEvent) {
        dragging = false;
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        float left = screenX * this.surface.zoom;
        float top = screenY * this.surface.zoom;
        float right = ((screenX + width)) * this.surface.zoom;
        float bottom = ((screenY + height)) * this.surface.zoom;
        snapThreshold = 30 * this.surface.zoom;
        // In each rotation the pin zone is tested before the body, so a tap where the two overlap
        // starts a connection instead of opening the menu.
        switch (rotation) {
            case 0:
                // The pin band runs from snapThreshold above the top edge to snapThreshold + 50
                // below it, so it reaches into the icon.
                if (x >= left && x < right && y >= top - snapThreshold && y < top + snapThreshold + 50f) {
                    // Pin near the top edge → connect input pin
                    requestConnect();
                    return;
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    // Inside the speaker → open dialog
                    openDialog();
                    return;
                }
                break;

            case 90:
                float rightX = right;
                if (x >= rightX - snapThreshold && x < rightX + snapThreshold && y + 50f >= top && y < bottom) {
                    // Pin on the right edge → connect input pin
                    requestConnect();
                    return;
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    // Inside the speaker → open dialog
                    openDialog();
                    return;
                }
                break;

            case 180:
                if (x >= left && x < right && y >= bottom - snapThreshold && y < bottom + snapThreshold + 50f) {
                    // Pin on the bottom edge → connect input pin
                    requestConnect();
                    return;
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    // Inside the speaker → open dialog
                    openDialog();
                    return;
                }
                break;

            case 270:
                float leftX = left;

                if (x >= leftX - snapThreshold && x < leftX + snapThreshold && y + 50f >= top && y < bottom) {
                    // Pin on the left edge → connect input pin
                    requestConnect();
                    return;
                } else if (x >= left && x < right && y >= top && y < bottom) {
                    // Inside the speaker → open dialog
                    openDialog();
                    return;
                }
                break;

            default:
                // Any rotation other than 0/90/180/270 ignores the tap and keeps the current
                // highlight flags.
                return;
        }

        // Reset UI state
        dialogOpen = false;
        connectHighlighted = false;
        disconnectHighlighted = false;
    }

    @Override
    public void refresh() {
        block.setPosX(positionX);
        block.setPosY(positionY);
        block.setDelimiter(name);
        block.setColorHex(color);
        block.setOutputIndices(connectedPins);
        block.setGroup(rotation);
        // The block must still be in pendingBlocks. After delete, indexOf returns -1 and set would
        // throw.
        block.reserveSlot(this.surface.phoneSpeakers.indexOf(this));
        // Writes the updated block back in place so its slot in pendingBlocks stays the same.
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(block), block);
    }

    /**
     * Applies the name and colour from an activity result addressed to this speaker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        String stringExtra = results.getStringExtra("typeName");
        int intExtra = results.getIntExtra("index", -1);
        // A result is applied only when its type is "PhoneSpeaker" and its index matches this
        // speaker's position in managerListeners.
        if (stringExtra.equals("PhoneSpeaker") && intExtra == this.surface.managerListeners.indexOf(this.activityResultListener)) {
            this.name = results.getStringExtra("name");
            this.color = results.getStringExtra("color");
        }

    }

    /* ---------------------------------------------------------------------- */
    /*  Thread: collects voltage data and drives UI level bar                  */
    /* ---------------------------------------------------------------------- */

    /**
     * Starts a thread that, while the simulation runs, records the voltage of the first input wire as
     * samples and converts it into the fill height of the vertical bar.
     */
    void startSimulationThread() {
        final AudioTrack track = audioTrack;
        simulationThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (running) {
                            // Samples are only recorded while the build has succeeded. Otherwise
                            // the loop keeps spinning without recording.
                            if (RunFragment.buildSucceeded) {

                        /* Voltage extraction from input wire ------------------------------------- */
                                try {
                                    // Convert voltage to bar height
                                    voltage = inputWires.get(0).getData().getFloat("voltage", 0);
                                    // A 5 V input gives 100, a full bar. Larger or negative values
                                    // are clamped when drawn.
                                    level = voltage * 20; // each volt → 20 px
                                } catch (Exception e) {
                                    // On any failure, such as no input wire yet, a 0 sample is
                                    // still recorded, and level keeps its previous value.
                                    voltage = 0;
                                }

                            /* Recording of the voltage ------------------------------------------- */
                                samples.add((short) (int) (Math.max(-5f, Math.min(5f, voltage)) * Short.MAX_VALUE / 5f));
                                // Wait 20 µs between samples
                                new SpinWaiter().busyWaitNanos(20 * 1_000);
                                // Each sample is the voltage scaled so that 5 V gives full
                                // amplitude. Playback starts once this count reaches
                                // bufferSize.
                                sampleCount++;
                            }
                        }
                // Reached only after running is set to false, so the track is released when the
                // loop has stopped.
                if (!running) {
                    // release the audio track once stopped
                    track.release();
                }
            }
        });
        simulationThread.start();
    }
}
