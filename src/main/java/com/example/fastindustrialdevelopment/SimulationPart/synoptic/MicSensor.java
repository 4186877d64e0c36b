/*
 * Models the phone microphone as a voltage source on the RunSurface. A background thread records
 * 16-bit mono audio while RunFragment.buildSucceeded is true and hands each block to run through
 * runPendingSamples. run turns every sample into a voltage Bundle for each output wire and into a
 * level for the on-screen bar. drawSensor paints the rotated microphone, level bar, pin and
 * labels, and stores the screen position that onTouchIntercept and onMotion hit-test against. In
 * edit mode, touches drag the sensor, a tap on the pin starts a wire through ConnectionHandler,
 * and a tap on the body opens a menu whose rotate and delete actions reach handleAction; in
 * simulation, taps change gain.
 */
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
import android.media.AudioRecord;
import android.media.MediaRecorder;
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

import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;
import app.callbacks.BundleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Every listener interface is implemented by the sensor itself. The constructor registers it under
 * several aliases (callbackA, callbackB, callbackC, surfaceListener, touchListener, pinListener),
 * so handleAction can later remove each registration with the same reference it added.
 */
public final class MicSensor extends CircuitComponent implements  Runnable, TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver , Refreshable , IndexCallback {
    /**
     * Alias of this added to RunSurface.logAssetWireDeleteListeners, so onIndexSelected runs when
     * a wire is deleted.
     */
    private final IndexCallback touchListener;
    /**
     * Alias of this added to RunState.components; handleAction removes the sensor through this
     * reference on delete.
     */
    private final Refreshable pinListener;
    /**
     * Sensor origin in unzoomed surface units, without the surface offset; drags update it and
     * refresh copies it into ioBlock.
     */
    public float posX; //  position en x
    public float posY; //  position en y
    /**
     * Highlight flags for the pin paints in drawSensor; startWireConnection sets pinInputActive,
     * and most touch paths clear both.
     */
    private boolean pinOutputActive ;
    private boolean pinInputActive ;

    /**
     * Persisted description of this sensor, kept in RunState.pendingBlocks from construction until
     * delete; refresh writes the current state into it.
     */
    private BlockConfig ioBlock;
    private Paint pinPaintOutput;
    private Paint pinPaintInput;
    private Paint fillPaint;
    // réference au surface de travail
    private final ActivityResultListener surfaceListener;  //Call surface to track changes
    public RunSurface surface;
    private BundleListener pinAction; // callback WireSelection: connecte ou deconnecte la broche sur base d'un argument Bundle
    /**
     * Each of callbackA, callbackB and callbackC is this sensor; callbackC is handed to
     * ConnectionHandler as a wire endpoint, and its onSave handles the resulting connect and
     * disconnect bundles.
     */
    public TouchFilter callbackA;
    public MotionListener callbackB;
    public StateSaver callbackC;

    // Paramètres du node graphique
    public String name = ""; //  nom du capteur micro
    /**
     * Last sample converted by run, as sample / 13107.2; drawSensor shows it rounded while the
     * simulation runs.
     */
    private float voltage; //  tension mesurée
     private int offColor;  //  couleur de broche inactive
    private int onColor; //  couleur de broche active
     private Bitmap microphoneBitmap; //  asset microphone graphique
     private Paint borderPaint , strokePaint, handPaint ,levelPaint ,levelBackPaint , textPaint ;
     /**
      * Half-width of the pin hit bands; each touch handler recomputes it as 30 * zoom before use,
      * so the initial 50 is replaced on the first event.
      */
     private float handleSize = 50;
     private  float dragStartX; // position de depart du drag
     private float dragStartY; // position de depart du drag
     private  float touchStartRawX; // position brute du toucher au depart du drag
     private  float touchStartRawY; // position brute du toucher au depart du drag
     /**
      * Canvas rotation in degrees; handleAction cycles it through 0, 90, 180 and 270, and
      * getPinPoint and onMotion place the pin only for those four values.
      */
     public int rotation = 180;
     /**
      * The hit box is width by height (100 by 150) while the bitmap is 100 by 100; halfSize is
      * computed once from the initial width, so it stays 50.
      */
     private float height = 150 ;
     private float width = 100;
     private  float halfSize = width / 2f;
     /**
      * Level bar height in pixels: run sets it to sample >> 6 and drawSensor clamps it to 0..100.
      */
     private float levelValue = 25;
     /**
      * True from a touch-down inside the body until the matching ACTION_UP; while it is set,
      * onTouchIntercept keeps moving the sensor even after the finger leaves the body.
      */
     private boolean dragging;
     /**
      * Screen position computed by drawSensor from posX, posY, halfSize and the surface offset;
      * the touch handlers test against the values from the last draw.
      */
     private float screenX; // position dans le RunSurface et non l'écran
     private float screenY;
     /**
      * Positions in surface.assetWires of the wires attached to the output; onIndexSelected keeps
      * them aligned when a wire is deleted.
      */
     public List<Integer> connectedIndices = new ArrayList<>();   // Liste d'indices de connexion
     private float lastVoltage  = 0 ;
     private Context context;
     /**
      * Stays between 0 and 1.5, changed by gainStep per event from taps in simulation; refresh
      * stores it as ioBlock.scale.
      */
     public float gain = 0.25f;
     private     float gainStep = 0.01f;
     /**
      * Volatile because the recording thread polls it; handleAction clears it on delete, which
      * ends the loop and lets the thread stop and release the recorder.
      */
     volatile boolean recording = true;
    /**
     * Count returned by the last read, never negative; written by the recording thread and
     * consumed by run.
     */
    private int samplesRead = 0 ;
    /**
     * Running total of converted samples, logged when recording stops.
     */
    int samplesProcessed = 0 ;
    public  List<Short> samples =   new ArrayList<>();
    /**
     * run clears this for the length of a pass; runPendingSamples starts a new pass only when it
     * is true.
     */
    private  boolean idle = true;
    private AudioRecord audioRecord ;

    /**
     * The sensor is added to surface.phoneMicSensors before its index there is used for the
     * BlockConfig and the default name, so the first sensor gets index 0 and the name Mic sensor
     * 0. posX and posY are still 0 when the BlockConfig is built; refresh updates them later. The
     * audio thread starts at once but reads nothing until RunFragment.buildSucceeded is true.
     */
    public MicSensor(RunSurface surface) {
        context = surface.getContext();
        // initPaints runs before surface is assigned and uses only context, which is set on the
        // line above.
        initPaints();
        this.surface = surface;
        this.offColor = Color.GRAY;  // Gris pour l'état désactivé
        this.onColor = Color.parseColor("#0066aa");
        this.callbackA = this;
        this.callbackB = this;
        this.callbackC = this;
        this.surfaceListener = this;
        this.pinAction = ConnectionHandler.connectionListener;
        this.touchListener = this;
        this.pinListener = this;

        this.surface.managerListeners.add(surfaceListener);
        this.surface.touchBlocks.add(callbackA);
        this.surface.clickBlocks.add(callbackB);
        surface.phoneMicSensors.add(this);
        RunSurface.logAssetWireDeleteListeners.add(touchListener);
        ioBlock = new BlockConfig ("PhoneMicSensorView",surface.phoneMicSensors.indexOf(this) , posY , posX , connectedIndices , null ,  rotation);
        RunState.pendingBlocks.add(ioBlock);
        RunState.components.add(this);
        name = "Mic sensor " + surface.phoneMicSensors.indexOf(this) ;
        initDefaults();
        // A Thread whose target is this, so its run() calls MicSensor.run; it is only ever invoked
        // through run(), not started.
        recordingThread = new Thread(this);
        startRecording();
    }

    private void initDefaults() {

    }

    /**
     * Math.round on the double product returns a long, so 1.23456 becomes 1235 and then 1.235.
     */
    private float roundToThousandth(float value) {
        return (float) (Math.round(value * 1000.0) / 1000.0);
    }


    /**
     * The microphone drawable is decoded and scaled to 100 by 100, matching width and the 100-unit
     * offsets used in drawSensor and getPinPoint.
     */
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(2);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        // Paint pour les contours et les dessins de traits
        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#006699"));
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(6);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint = new Paint();
        pinPaintInput = new Paint();
        pinPaintOutput = new Paint();
        handPaint = new Paint();
        handPaint.setColor(Color.parseColor("#5555fd"));
        handPaint.setAntiAlias(true);
        handPaint.setStrokeWidth(2);
        handPaint.setStyle(Paint.Style.FILL);
        handPaint.setStrokeJoin(Paint.Join.ROUND);
        handPaint.setStrokeCap(Paint.Cap.ROUND);

        // level avec gradient
        levelPaint = new Paint();
        levelPaint.setColor(Color.parseColor("#0000ff"));
        levelPaint.setAntiAlias(true);
        levelPaint.setStrokeWidth(7);
        levelPaint.setStyle(Paint.Style.FILL);
        levelPaint.setStrokeJoin(Paint.Join.ROUND);
        levelPaint.setStrokeCap(Paint.Cap.ROUND);

        levelBackPaint = new Paint();
        levelBackPaint.setColor(Color.parseColor("#cccccc"));
        levelBackPaint.setAntiAlias(true);
        levelBackPaint.setStrokeWidth(7);
        levelBackPaint.setStyle(Paint.Style.FILL);
        levelBackPaint.setStrokeJoin(Paint.Join.ROUND);
        levelBackPaint.setStrokeCap(Paint.Cap.ROUND);

        // Paint pour le text
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12);

        microphoneBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.microphone);
        microphoneBitmap = Bitmap.createScaledBitmap(microphoneBitmap, 100, 100, true);
    }


    // traite les échantillons en attente dans le thread appelant
    Runnable recordingThread;


    /**
     * Called by the recording thread after each read; it is synchronized on this like the block in
     * run, so two passes never overlap.
     */
    private synchronized void runPendingSamples() {
        if(idle)
            recordingThread.run();
    }


    /**
     * Works only in edit mode. If no endpoint is pending, this sensor becomes
     * ConnectionHandler.pendingFirst with normalDirection true; otherwise it fills pendingSecond
     * with normalDirection false. The bundle carries the pin point from getPinPoint, in surface
     * units without the offset, and goes to the shared connection listener.
     */
    private void startWireConnection() {
        if(!RunFragment.buildSucceeded) {
            pinOutputActive = false;
            // Lights the pin, which drawSensor paints with pinPaintInput.
            pinInputActive = true;
            Bundle extra = new Bundle();
            extra.putString("action", "connect");

            extra.putBoolean("isConnectPinOutput", true);
            // premier ou second element de la connexion
            if (ConnectionHandler.pendingFirst == null) {
                extra.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = callbackC;
            } else {
                extra.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = callbackC;
            }
            Point pointA = getPinPoint(rotation);
            extra.putFloat("x", pointA.x);  // ça indique la position où doit etre raccroché le fil à ce canvas le runSurface
            extra.putFloat("y", pointA.y);  // ça indique la position où doit etre raccroché le fil à ce canvas le runSurface
            pinAction.onBundle(extra);
            updatePinPosition();
        }
    }


    /**
     * Works only in edit mode: opens the object menu 100 units below the sensor's screen position,
     * and the chosen action comes back through handleAction. The pin flags and tapPending are
     * cleared right after the dialog is created, not when it closes.
     */
    private void openDialog() {
         if(!RunFragment.buildSucceeded) {
             new ObjectMenuDialog(context,surface, screenX, (screenY + 100), new StateRestorer()
             {
                    @Override
                    public void onRestore(Bundle savedInstanceState) {
                        surface.panning = false;
                        handleAction(savedInstanceState);
                        ScreenOrientationHelper.hideSystemUi(surface.activity);
                    }
           }
           );
                        surface.tapPending = false;
                        pinOutputActive = false;
                        pinInputActive = false;
                    }
        updatePinPosition();
                }


    /**
     * Handles delete, manage and rotate bundles from the menu or from onRestore. The action string
     * must be non-null, or equals throws.
     */
    private void handleAction(Bundle bundle) {
        pinOutputActive = false;
        pinInputActive = false;
        String action = bundle.getString("action");
        if(action.equals("delete")) {
            // Clearing the flag first lets the recording loop exit and release the recorder.
            recording = false;
            // The index in the message is read before the sensor leaves phoneMicSensors at the end
            // of this branch.
            Snackbar.make(surface, "Mic Sensor "+surface.phoneMicSensors.indexOf(this)+" deleted" , Snackbar.LENGTH_SHORT).setAction("Action", null).show();
            Bundle outp = new Bundle ();
            outp.putString("action", "delete");
            pinAction.onBundle(outp);
            // Each registration made by the constructor is removed through the same alias it was
            // added with.
            RunSurface.logAssetWireDeleteListeners.remove(touchListener);
            surface.clickBlocks.remove(callbackB);
            surface.touchBlocks.remove(callbackA);
            surface.managerListeners.remove(surfaceListener);
            RunState.components.remove(pinListener);
            for( WireView wirable : this.getOutputWires())
                surface.removeAssetWire(wirable);
            samples.clear();
            samples =  null ;
            audioRecord = null ;
            RunState.pendingBlocks.remove(ioBlock);
            recordingThread = null;
            surface.phoneMicSensors.remove(this);


        }
        else if (action.equals("manage")) {
            // rien à faire pour manage
        } else if (action.equals("rotate")) {
            // From the default this cycles 180, 270, 0, 90 and back to 180; any value above 270
            // resets to 0.
            rotation += 90;
            if(rotation > 270) {
                rotation = 0;
            }

            // Keeps the wire anchor in step with the new orientation.
            updatePinPosition();
        }
    }
    /**
     * Returns the pin point in surface units without the offset, matching the drawn pin. The
     * canvas turns around the bitmap centre, so the bottom pin moves to the left at 90, the top at
     * 180 and the right at 270. For posX = posY = 0: rotation 0 gives (100, 100), 90 gives (50,
     * 50), 180 gives (100, 0) and 270 gives (150, 50). Other angles keep the base point, and both
     * coordinates are truncated to int.
     */
    private Point getPinPoint(int rotation) {
        float pinX = this.posX + this.width;  // Position X, ajustée pour le placement à droite
        float pinY = this.posY + this.width;  // Position Y, par défaut en bas
        switch (rotation) {
            case 90:
                pinX -= halfSize;
                pinY -= halfSize;
                break;
            case 180:
                pinY -= this.width;  // Ajustement pour le haut
                break;
            case 270:
                pinY -= halfSize;
                pinX += halfSize;  // Ajustement pour la droite
                break;
        }
        return new Point((int) pinX, (int) pinY);
    }
    /**
     * Stores the current pin point in maxXAlt and maxY; called after moves, rotations and
     * connections so the anchor stays current.
     */
    public void updatePinPosition() {
        Point point = getPinPoint(rotation);
        maxXAlt = point.x;
        maxY = point.y;
    }

    /**
     * Bounds are the last drawn screen rectangle scaled by zoom. In simulation, a touch above
     * screenY + halfSize (the first 50 of the 150 units) raises gain by 0.01 up to 1.5, and a
     * touch below it lowers gain down to 0. Every event counts, so a stream of events changes gain
     * repeatedly. In edit mode, a touch-down inside the body starts a drag, and later events move
     * the sensor until ACTION_UP.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        pinOutputActive = false;
        pinInputActive = false;
        float x = event.getX();
        float y = event.getY();
        float leftX = screenX * surface.zoom;
        float rightX = ( screenX + width) * surface.zoom;
        float topY = (screenY) * surface.zoom;
        float middleY = ((screenY + halfSize) * surface.zoom);
        float bottomY = ((screenY + height) * surface.zoom);
        handleSize = 30 * surface.zoom;
        if (RunFragment.buildSucceeded) {
            // en simulation, la moitié haute augmente le gain et la moitié basse le diminue
            if (x >= leftX && x < rightX && y >= topY && y < middleY   && !dragging) {
                gain += gainStep;
                if(gain > 1.5) {
                    gain = 1.5f;
                }
            } else if (x >= leftX && x < rightX && y >= middleY && y < bottomY  && !dragging )   {
                gain -= gainStep;
                if(gain <= 0) {
                    gain = 0;
                }
            }
        }
        else {
            // update position and pan it
            if (x >= leftX && x < rightX && y >= topY && y < bottomY && !dragging) {
                surface.panning = true;
                if(!RunFragment.buildSucceeded) {
                    dragging = true;
                }
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    dragStartX = posX * surface.zoom;
                    dragStartY = posY * surface.zoom;
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                } else if (action == MotionEvent.ACTION_UP) {
                    pinOutputActive = false;
                    pinInputActive = false;
                } else {
                    // Any other action inside the body on the first contact reports the event as
                    // not consumed and starts no drag.
                    dragging = false;
                    return false;
                }
                if(RunFragment.buildSucceeded)
                    return true;
            }
            else {
                // Outside the body with no drag in progress, the event is reported as consumed and
                // nothing moves.
                if (!dragging || RunFragment.buildSucceeded)
                    return true;
                surface.panning = true;
                float currentX = event.getRawX();
                float currentY = event.getRawY();
                // Drag start and raw touch deltas are in zoomed pixels, so the sum is divided back
                // by zoom. For example, zoom 2, posX 100 and a 41-pixel move give (200 + 41) / 2 =
                // 120.5.
                posX =  Math.round(dragStartX + currentX - touchStartRawX) / surface.zoom;
                posY =  Math.round(dragStartY + currentY - touchStartRawY) / surface.zoom;
                // Only ACTION_UP ends the drag, and the position computed from that final event is
                // kept.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = false;
                    pinOutputActive = false;  // deselectionner les stylos spéciaux
                    pinInputActive = false;
                }
            }
            updatePinPosition();
        }
        return true;
    }

    /**
     * Receives wire bundles for this sensor as a connection endpoint. A missing isConnectPinOutput
     * key reads as false, so a bundle that neither disconnects nor sets it changes nothing. action
     * must be non-null.
     */
    @Override
    public void onSave(Bundle bundle) {
        Boolean isOutpPin = bundle.getBoolean("isConnectPinOutput");
        String action = bundle.getString("action");
        if (action.equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            // si is an Integer, so remove(Object) drops the entry equal to the wire's index rather
            // than the element at that position.
            Integer si = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            connectedIndices.remove(si);

        }
        else if (isOutpPin) {
            // Attaches this sensor to terminal 2 of the wire being built, then records the wire
            // and its surface index.
            ConnectionHandler.wireManager.attachTerminal(this,2);
            outputWires.add(ConnectionHandler.wireManager);
            connectedIndices.add(   surface.assetWires.indexOf(ConnectionHandler.wireManager)  );

        }
    }

    @Override
    public void onRestore(Bundle bundle) {
            // Bundles arriving through the StateRestorer interface take the same path as menu
            // actions.
            handleAction(bundle);
    }

    // retire le fil supprimé et décale les indices supérieurs
    @Override
    public void onIndexSelected(int i){
        // Example: with indices [2, 5] and wire 2 deleted, 2 is removed and 5 becomes 4, giving
        // [4]. The loop walks a copy and updates each value it finds through indexOf.
        // outputWires.remove uses surface.assetWires.get(i), so it removes the wire at position i
        // when this runs.
        Integer target = Integer.valueOf(i);
        if (connectedIndices.contains(target)) {
            connectedIndices.remove(target);
            outputWires.remove(surface.assetWires.get(i));
        }
        for (Integer index : getConnectedIndices()) {
            if (index >= target) {
                connectedIndices.set(connectedIndices.indexOf(index), index - 1);
            }
        }
    }

    /**
     * Handles taps in edit mode only. The pin band, handleSize on each side of the edge where the
     * rotated pin sits, is tested before the body, so a tap near the pin starts a wire even where
     * the band overlaps the body. Any other tap on the body opens the menu, and rotations outside
     * the four handled values do nothing.
     */
    @Override
    public void onMotion(MotionEvent event) {
        handleSize = 30 * surface.zoom;
        if(!RunFragment.buildSucceeded) {
            // A tap ends any drag in progress.
            dragging = false;
            float x = event.getX();
            float y = event.getY();
            float leftX = screenX * surface.zoom;
            float topY = screenY * surface.zoom;
            float rightX = (screenX + width) * surface.zoom;
            float bottomY = (screenY + height) * surface.zoom;
            // la broche suit la rotation, le reste du corps ouvre le menu
            switch (rotation) {
                case 0:
                    // At 0 the pin band is centred on y = screenY + width, the bottom of the
                    // 100-unit bitmap, not the bottom of the 150-unit hit box.
                    if (x >= leftX && x < rightX && y >= (screenY + width) * surface.zoom - handleSize
                            && y < (screenY + width) * surface.zoom + handleSize) {
                        startWireConnection();
                        return;
                    } else if (x >= leftX && x < rightX && y >= topY && y < bottomY) {
                        openDialog();
                        return;
                    }
                    break;
                case 90:
                    if (x >= leftX - handleSize && x < leftX + handleSize && y >= topY && y < bottomY) {
                        startWireConnection();
                        return;
                    } else if (x >= leftX && x < rightX && y >= topY && y < bottomY) {
                        openDialog();
                        return;
                    }
                    break;
                case 180:
                    if (x >= leftX && x < rightX && y >= topY - handleSize && y < topY + handleSize) {
                        startWireConnection();
                        return;
                    } else if (x >= leftX && x < rightX && y >= topY && y < bottomY) {
                        openDialog();
                        return;
                    }
                    break;
                case 270:
                    if (x >= rightX - handleSize && x < rightX + handleSize && y >= topY && y < bottomY) {
                        startWireConnection();
                        return;
                    } else if (x >= leftX && x < rightX && y >= topY && y < bottomY) {
                        openDialog();
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reached only when the tap hit neither the pin nor the body.
            pinOutputActive = false;
            pinInputActive = false;

        }
    }

    // recopie l'état du capteur dans son BlockConfig
    @Override
    public void refresh() {
        // ioBlock must still be in RunState.pendingBlocks: after a delete, indexOf returns -1 and
        // set throws. set stores the same object back at its own position.
        ioBlock.setPosX(posX);
        ioBlock.setPosY(posY);
        ioBlock.setDelimiter(name);
        ioBlock.setInputIndices(connectedIndices);
        ioBlock.setGroup(rotation);
        ioBlock.scale = gain;
        ioBlock.reserveSlot(surface.phoneMicSensors.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(ioBlock) , ioBlock);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String sub = data.getStringExtra("typeName");
        int test = data.getIntExtra("index", -1);
        if (sub.equals("PhoneMicSensor") && test == surface.managerListeners.indexOf(surfaceListener)) {
            name = data.getStringExtra("name");
        }
    }

    // copie de la liste des indices connectés
    public List<Integer> getConnectedIndices() {
        // Callers get a snapshot, so onIndexSelected can update connectedIndices while walking it.
        return new ArrayList<>(connectedIndices);
    }
    @Override
    public void run() {
           // convertit les échantillons en attente en tension et la transmet aux fils
           synchronized (this) {
               idle = false;
               // samples holds only the block appended last, of size samplesRead, so each call
               // covers exactly that block. samplesProcessed counts samples already converted.
               for (int f = 0; f < samplesRead; ++f) {
                   float recalcVoltage = 0;
                   recalcVoltage = samples.get(f);
                   recalcVoltage /= 13107.2;
                   voltage = (float) recalcVoltage;
                   levelValue = samples.get(f) >> 6;

                   lastVoltage = voltage;
                   // A fresh Bundle for each sample goes to every output wire under the key
                   // voltage.
                   Bundle voltageBundle = new Bundle();
                   voltageBundle.putFloat("voltage" , lastVoltage );
                   for(WireView wire : this.getOutputWires()) {
                       wire.setData(voltageBundle);
                   }

                   // Paces output at one sample per 22000 ns, close to the 1/44100 s spacing of
                   // samples (about 22.7 microseconds).
                   new SpinWaiter().busyWaitNanos(22000L);
               }
                samplesProcessed += samplesRead;
                idle = true;
           }
    }

    /**
     * Must run before touch handling, since it sets the screenX and screenY that the hit tests
     * use. screenX is shifted right by halfSize, so the bitmap sits 50 units right of posX plus
     * the offset. Everything between save and restore turns with rotation around the bitmap
     * centre, including the level bar and the pin; the texts are drawn after restore and stay
     * upright.
     */
    public void drawSensor (Canvas canvas) {
        screenX = posX + halfSize + surface.offsetX;
        screenY = posY + surface.offsetY;
        // Save the current canvas state
        canvas.save();
        // Rotate the canvas based on orientation
        float rotationDegrees = 0;
        rotationDegrees = rotation;
        canvas.rotate(rotationDegrees, screenX + halfSize, screenY + halfSize);
        canvas.drawBitmap(microphoneBitmap, screenX, screenY, borderPaint);
        // The level bar is a 30-unit strip lying 10 to 40 units right of the bitmap and 100 units
        // tall; its fill grows down from the top edge by levelValue.
        float leftEdgeNV = (screenX + width + 40);
        float topEdgeNV = screenY;
        float rightEdgeNV = (screenX + width + 10);
        float bottomEdgeNV = (screenY + 100);
        levelPaint.setShader(new LinearGradient(leftEdgeNV, topEdgeNV, rightEdgeNV, bottomEdgeNV, Color.YELLOW, Color.GREEN, Shader.TileMode.MIRROR));
        canvas.drawRect(leftEdgeNV, topEdgeNV, rightEdgeNV, bottomEdgeNV, levelBackPaint);
        canvas.drawRect(leftEdgeNV, topEdgeNV, rightEdgeNV, bottomEdgeNV, borderPaint);
        // Clamping keeps the fill inside the 100-unit bar: 99 is kept, and anything above it
        // becomes 100.
        if(levelValue > 99) {
            levelValue = 100;
        }
        else if( levelValue < 0)
            levelValue = 0;
        canvas.drawRect(leftEdgeNV, topEdgeNV, rightEdgeNV,  topEdgeNV + levelValue, levelPaint);
        if (pinOutputActive) {
            pinPaintOutput.setColor(onColor);
        } else {
            pinPaintOutput.setColor(offColor);
        }
        if (pinInputActive) {
            pinPaintInput.setColor(onColor);
        } else {
            pinPaintInput.setColor(offColor);
        }
        fillPaint.setColor(offColor);
        // The pin is a 15 by 15 square centred under the bitmap and drawn in the rotated frame, so
        // it matches getPinPoint.
        leftEdgeNV = screenX + halfSize - 7.5f;
        topEdgeNV = screenY + width;
        rightEdgeNV = screenX + halfSize + 7.5f;
        bottomEdgeNV = screenY + width + 15;
        canvas.drawRect(leftEdgeNV , topEdgeNV , rightEdgeNV , bottomEdgeNV , pinPaintInput);
        canvas.restore();
        if (RunFragment.buildSucceeded) {
            textPaint.setColor(Color.RED);  // Rouge pour les valeurs
            textPaint.setTextSize(20);
            // The voltage label sits width units above the top edge and appears only while the
            // simulation runs.
            canvas.drawText(roundToThousandth(voltage) + "Volt", screenX, screenY - width, textPaint);

        }
        // Resets the standard colour and size, since the voltage branch changed the shared
        // textPaint.
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(14);  // Taille standard du texte
        canvas.drawText(name, screenX, screenY + width + 20, textPaint);
    }

    /**
     * Starts a separate audio thread at audio priority that reads 44100 Hz mono 16-bit PCM in
     * buffers of the minimum size. If that size query fails, it uses 88200 bytes, which is one
     * second of samples. While recording is true, the loop reads and hands each buffer to
     * runPendingSamples only when RunFragment.buildSucceeded is true; otherwise it repeats without
     * reading. When the loop ends, the thread stops and releases the recorder.
     */
    void startRecording()
    {
        new Thread (
                new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                        int audioSource = MediaRecorder.AudioSource.DEFAULT;
                        int sampleRateInHz = 44100;
                        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
                        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                        int bufferSizeInBytes =  AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
                        if (bufferSizeInBytes == AudioRecord.ERROR || bufferSizeInBytes == AudioRecord.ERROR_BAD_VALUE) {
                            bufferSizeInBytes = sampleRateInHz * 2;
                        }
                        // Two bytes per 16-bit sample, so the short buffer has half as many
                        // entries as the byte size.
                        short[] audioBuffer = new short[bufferSizeInBytes / 2];
                        final AudioRecord recorder = new AudioRecord(audioSource, sampleRateInHz,
                                channelConfig, audioFormat, bufferSizeInBytes);
                        audioRecord = recorder;
                        // If the recorder cannot initialise, it is released and the thread ends;
                        // recording stays true but nothing is read.
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                            Log.e(" ", "Audio Record can't initialize!");
                            recorder.release();
                            return;
                        }
                        recorder.startRecording();
                        Log.v(" ", "Start recording");
                        while (recording) {
                            if(RunFragment.buildSucceeded) {
                                // Negative error codes from read become 0, so a failed read passes
                                // an empty block to run.
                                samplesRead = Math.max(0, recorder.read(audioBuffer, 0, audioBuffer.length));
                                // samples holds only this read's block, replaced each time before
                                // conversion.
                                samples.clear();
                                for (int f = 0; f < samplesRead; ++f) {
                                    samples.add(audioBuffer[f]);
                                }
                                runPendingSamples();
                            }
                        }
                        recorder.stop();
                        recorder.release();
                        Log.v(" " , String.format("Recording stopped. Samples read: %d", samplesProcessed));
                    }
                }

        ).start();
    }
}
