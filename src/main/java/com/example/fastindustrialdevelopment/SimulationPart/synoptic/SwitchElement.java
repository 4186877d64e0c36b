/*
 * A switch block on the run surface. In edit mode it can be dragged, rotated, deleted and wired
 * through its two pins; in simulation a tap toggles it open or closed, and draw() writes voltage
 * data onto its attached wires. The constructor registers the instance with the surface's touch,
 * click and button lists, the wire-deletion listener list and RunState, and the delete action in
 * handleAction removes it from each of them. onTouchIntercept moves the block, onMotion hit-tests
 * the pins and body to start a connection or open the object menu, and onSave attaches the pending
 * wire to the chosen pin. RunFragment.buildSucceeded selects between edit and simulation behaviour
 * throughout.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class SwitchElement extends CircuitComponent implements TouchFilter, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {
    /**
     * Both listener fields hold this same object under the interface types used to register and
     * later unregister it, so add and remove calls receive the identical reference.
     */
    private final Refreshable pinListener;
    private final IndexCallback wireListener;
    /**
     * These three handler fields also point at this instance, set in the constructor; connection
     * bundles and list registrations go through them.
     */
    public MotionListener connectionHandler;
    public TouchFilter touchHandler;
    public StateSaver bundleHandler;
    public RunSurface surface;
    private Context context;
    /**
     * Unzoomed block position. The drawn body sits at posX + halfSide + surface.offsetX, and pin
     * coordinates are derived from these values.
     */
    public float posX;
    public float posY;
    private BlockConfig buttonView;
    /**
     * Drag anchors: the zoomed block position and the raw finger position at ACTION_DOWN, which
     * ACTION_MOVE offsets against.
     */
    private float getClickX;
    private float getClickY;
    private float offsetClickX;
    private float offsetClickY;
    /**
     * Unzoomed screen origin computed in draw(). Touch and motion hit tests multiply it by zoom,
     * so they use the position from the last frame drawn.
     */
    private float offSetX;
    private float offSetY;
    private Paint inputContour;
    private Paint inputContourOn;
    private Paint switchPinOnPaint;
    private Paint inputPinPaint;
    private Paint outputPinPaint;
    private Paint selectedPinPaint;
    private Paint textPaint;
    private Bitmap resource;
    private Bitmap scaledResource;
    private float minClick;
    /**
     * Highlight flags read by draw(): selected input pin, selected output pin, or selected body.
     * Every entry point that changes them sets all three, so at most one is true.
     */
    private boolean drawClickInput;
    private boolean drawClickOutput;
    private boolean drawClickAction = false;

    private float outputVoltage;
    private float inputVoltage;
    /**
     * Positions of attached wires in surface.assetWires; onIndexSelected keeps them in step when a
     * wire is deleted.
     */
    public List<Integer> outputConnections = new ArrayList<>();
    private BundleListener dispatcher;
    /**
     * 0 means open and 1 means closed; it is toggled only by taps in simulation.
     */
    private int clickState = 0;
    private int onColor;
    private int offColor;
    /**
     * Holds "ACTIVE" if any input wire carries that type, otherwise "PASSIVE"; it is copied into
     * every bundle draw() writes to wires.
     */
    private String signalType = "PASSIVE";
    private boolean closeCircuit = false;
    /**
     * Kept to 0, 90, 180 or 270 by handleAction; the pin positions, hit zones and canvas rotation
     * all switch on it.
     */
    public int rotation = 0;
    private float width = 100F;
    private float height = 100F;
    /**
     * Computed once from the initial width, so it stays 50 even if width changes later.
     */
    private float halfSide = width / 2f;
    public List<Integer> inputConnections = new ArrayList<>();

    /**
     * Registration order matters: the block is added to surface.buttons before its BlockConfig is
     * built, so the index passed there is this block's own position in that list.
     */
    public SwitchElement(RunSurface s) {
        super();
        new ArrayList<>();
        new ArrayList<>();
        // initPaint only needs the context, so it can run before surface is assigned.
        context = s.getContext();
        initPaint();

        surface = s;
        offColor = Color.GRAY;
        onColor = Color.parseColor("#0066aa");

        touchHandler = this;
        connectionHandler = this;
        bundleHandler = this;
        dispatcher = ConnectionHandler.connectionListener;

        wireListener = this;
        pinListener = this;

        // Registering here makes the surface route touches, taps and wire-deletion indices to this
        // block from the start.
        surface.touchBlocks.add(touchHandler);
        surface.clickBlocks.add(connectionHandler);
        surface.buttons.add(this);
        RunSurface.logAssetWireDeleteListeners.add(wireListener);
        // initialisation du bloc
        buttonView = new BlockConfig(
                "ButtonView",
                surface.buttons.indexOf(this),
                posY,
                posX,
                outputConnections,
                inputConnections,
                rotation
        );
        // The block config is built from posX, posY and rotation, which still hold their defaults
        // at this point; refresh() writes the current values later.
        RunState.pendingBlocks.add(buttonView);
        RunState.components.add(pinListener);
    }

    /**
     * Begins a wire connection from the input pin. It does nothing in simulation.
     */
    private void startInputConnect() {
        if (!RunFragment.buildSucceeded) {
            drawClickInput = true;
            drawClickOutput = false;
            drawClickAction = false;
            Bundle b = new Bundle();
            b.putString("action", "connect");
            b.putBoolean("isConnectPinInput", true);

            // The first pin tapped is stored as pendingFirst with normalDirection true; a later
            // pin fills pendingSecond with false, so the receiver can tell which end started the
            // wire.
            if (ConnectionHandler.pendingFirst == null) {
                b.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = bundleHandler;
            } else {
                b.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = bundleHandler;
            }

            // position de la broche d'entrée selon la rotation
            Point p = inputPinPosition(rotation);
            // The pin point is in unzoomed block coordinates from inputPinPosition, truncated to
            // int by Point.
            b.putFloat("x", p.x);
            b.putFloat("y", p.y);

            // The connection handler receives the bundle and later calls onSave on the pending
            // blocks to attach the wire.
            dispatcher.onBundle(b);
            updatePins();
        }
    }

    /**
     * Mirror of startInputConnect for the output pin; only the highlight flag, the bundle key and
     * the pin position differ.
     */
    private void startOutputConnect() {
        if (!RunFragment.buildSucceeded) {
            drawClickInput = false;
            drawClickOutput = true;
            drawClickAction = false;
            Bundle b = new Bundle();
            b.putString("action", "connect");
            b.putBoolean("isConnectPinOutput", true);

            if (ConnectionHandler.pendingFirst == null) {
                b.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = bundleHandler;
            } else {
                b.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = bundleHandler;
            }

            // position de la broche de sortie selon la rotation
            Point p = outputPinPosition(rotation);
            b.putFloat("x", p.x);
            b.putFloat("y", p.y);

            dispatcher.onBundle(b);
            updatePins();
        }
    }

    /**
     * In edit mode a tap on the body opens the object menu; in simulation the same tap toggles the
     * switch.
     */
    private void showDialog() {
        if (!RunFragment.buildSucceeded) {
            // lance le menu objet
            final StateRestorer restorer = new StateRestorer() {
                @Override
                public void onRestore(Bundle data) {
                    surface.panning = false;
                    handleAction(data);
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                }
            };
            // The menu is anchored at the block's zoomed left edge, 100 units below its top, which
            // equals the body height.
            ObjectMenuDialog dialog = new ObjectMenuDialog(
                    context, surface, (offSetX * surface.zoom),
                    (offSetY + 100F) * surface.zoom, restorer
            );
            surface.tapPending = false;
            drawClickInput = false;
            drawClickOutput = false;
            drawClickAction = true;
        } else {
            // en simulation, un clic ouvre ou ferme l'interrupteur
            if (clickState == 0) {
                clickState = 1;
            } else {
                clickState = 0;
            }
        }
    }

    /**
     * Returns "ACTIVE" as soon as one input wire's data carries type "ACTIVE". Wires without a
     * type count as "PASSIVE", as does an empty wire list.
     */
    private String resolveInputType() {
        for (WireView w : getInputWires()) {
            if (w.getData().getString("type", "PASSIVE").equals("ACTIVE")) {
                return "ACTIVE";
            }
        }
        return "PASSIVE";
    }

    /**
     * Same test as resolveInputType, applied to the output wires.
     */
    private String resolveOutputType() {
        for (WireView w : getOutputWires()) {
            if (w.getData().getString("type", "PASSIVE").equals("ACTIVE")) {
                return "ACTIVE";
            }
        }
        return "PASSIVE";
    }

    /**
     * Clears all highlights first, so whatever the menu chose, the block is drawn unselected
     * afterwards. The bundle must carry an "action" string.
     */
    private void handleAction(Bundle data) {
        drawClickInput = false;
        drawClickOutput = false;
        drawClickAction = false;
        String action = data.getString("action");
        if (action.equals("delete")) {
            // The snackbar label is built before surface.buttons.remove runs, so it shows the
            // index the block had while it existed.
            Snackbar.make(surface,
                            "BUTTON " + surface.buttons.indexOf(this) + " deleted",
                            Snackbar.LENGTH_SHORT)
                    .setAction("Action", null)
                    .show();

            // The delete bundle is sent to the connection handler before this block unregisters
            // itself.
            Bundle b = new Bundle();
            b.putString("action", "delete");
            dispatcher.onBundle(b);

            // Unregistering here stops further wire-deletion callbacks, touches and taps from
            // reaching this block.
            RunSurface.logAssetWireDeleteListeners.remove(wireListener);
            surface.clickBlocks.remove(connectionHandler);
            surface.touchBlocks.remove(touchHandler);
            RunState.components.remove(pinListener);
            // Each attached wire is removed through the surface, in both directions.
            for (WireView w : getInputWires()) {
                surface.removeAssetWire(w);
            }
            for (WireView w : getOutputWires()) {
                surface.removeAssetWire(w);
            }
            RunState.pendingBlocks.remove(buttonView);
            // Removing the block from surface.buttons shifts the labels and indices of every later
            // button down by one.
            surface.buttons.remove(this);

        } else if (action.equals("manage")) {
            // aucune action
        } else if (action.equals("rotate")) {
            // Rotation steps clockwise: 0 to 90 to 180 to 270, then back to 0. The pins are then
            // recomputed to match.
            rotation += 90;
            if (rotation > 270) {
                rotation = 0;
            }
            updatePins();
        }
    }

    /**
     * With posX = posY = 0, width 100 and halfSide 50, the results are: rotation 0 gives (100,0),
     * 90 gives (150,50), 180 gives (100,100) and 270 gives (50,50). Any other angle falls through
     * to the rotation 0 point.
     */
    private Point inputPinPosition(int rot) {
        float px = posX + width;
        float py = posY;
        switch (rot) {
            case 0:
                break;
            case 90:
                py += halfSide;
                px += halfSide;
                break;
            case 180:
                py += width;
                break;
            case 270:
                px -= halfSide;
                py += halfSide;
                break;
            default:
                break;
        }
        return new Point((int) px, (int) py);
    }

    /**
     * With the same numbers, the results are: 0 gives (100,100), 90 gives (50,50), 180 gives
     * (100,0) and 270 gives (150,50). At 180 the input and output points from rotation 0 trade
     * places.
     */
    private Point outputPinPosition(int rot) {
        float px = posX + width;
        float py = posY + width;
        switch (rot) {
            case 0:
                break;
            case 90:
                py -= halfSide;
                px -= halfSide;
                break;
            case 180:
                py -= width;
                break;
            case 270:
                px += halfSide;
                py -= halfSide;
                break;
            default:
                break;
        }
        return new Point((int) px, (int) py);
    }

    /**
     * The pin paints get no color here; draw() sets their colors on every frame from the highlight
     * flags.
     */
    private void initPaint() {
        inputContour = new Paint();
        inputContour.setColor(Color.BLACK);
        inputContour.setAntiAlias(true);
        inputContour.setStrokeWidth(3);
        inputContour.setStyle(Paint.Style.STROKE);
        inputContour.setStrokeJoin(Paint.Join.ROUND);
        inputContour.setStrokeCap(Paint.Cap.ROUND);

        inputContourOn = new Paint();
        inputContourOn.setColor(Color.parseColor("#006699"));
        inputContourOn.setAntiAlias(true);
        inputContourOn.setStrokeWidth(6);
        inputContourOn.setStyle(Paint.Style.STROKE);
        inputContourOn.setStrokeJoin(Paint.Join.ROUND);
        inputContourOn.setStrokeCap(Paint.Cap.ROUND);

        switchPinOnPaint = new Paint();

        outputPinPaint = new Paint();

        inputPinPaint = new Paint();

        selectedPinPaint = new Paint();
        selectedPinPaint.setColor(Color.parseColor("#5555fd"));
        selectedPinPaint.setAntiAlias(true);
        selectedPinPaint.setStrokeWidth(6);
        selectedPinPaint.setStyle(Paint.Style.FILL);
        selectedPinPaint.setStrokeJoin(Paint.Join.ROUND);
        selectedPinPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12f);
    }

    /**
     * Returns true for a touch outside the block and for down, move or up inside it. It returns
     * false only for other action codes, which skips the pin update.
     */
    @Override
    public boolean onTouchIntercept(MotionEvent event) {
        // Every touch clears the highlights; onMotion sets them again if the touch lands on a pin
        // or the body.
        drawClickInput = false;
        drawClickOutput = false;
        drawClickAction = false;

        float x = event.getX();//evenement au niveau écran téléphone
        float y = event.getY();//evenement au niveau écran téléphone
        float zoom = surface.zoom;
        float maxClickX = (offSetX + width) * zoom;//bord droit de l'objet prenant en compte le zoom
        float maxClickY = (offSetY + height) * zoom;//bord bas de l'objet prenant en compte le zoom
        minClick = zoom * 50F;

        // The bounds are the zoomed body rectangle from the last draw; right and bottom edges are
        // exclusive.
        if ((x < offSetX * zoom || x >= maxClickX) || (y < offSetY * zoom || y >= maxClickY)) {
            return true;
        }//si le click ne se fait pas sur la delimitation du bouton, on quitte la méthode.

        // This flag is set before any action is examined, so any touch inside the box marks the
        // surface as panning.
        surface.panning = true;
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // At press time the zoomed block position and the raw finger position are stored
                // as the drag anchors.
                this.getClickX = posX * surface.zoom;//si le click se fait bien sur la delimitation il est initailisé à l'ancienne valeur position
                this.getClickY = posY * surface.zoom;//si le click se fait bien sur la delimitation il est initailisé à l'ancienne valeur position
                this.offsetClickX = event.getRawX();//coordonné de la position du premier doigt du clicke
                this.offsetClickY = event.getRawY();//coordonné de la position du premier doigt du clicke
                break;

            case MotionEvent.ACTION_MOVE:
                // In simulation the block cannot be moved, but down and up are still handled.
                if (RunFragment.buildSucceeded) {
                    break;
                }

                // position du bouton prenant en compte le zoom
                this.posX = (int) (this.getClickX + event.getRawX() - this.offsetClickX) + 1;
                this.posX /= surface.zoom;//on ramène au valeur sans zoom
                this.posY = (int) (this.getClickY + event.getRawY() - this.offsetClickY) + 1;
                this.posY /= surface.zoom;//on ramène au valeur sans zoom
                // ajout de 1 à la valeur int ne représentant pas la partie décimale.
                break;

            case MotionEvent.ACTION_UP:
                drawClickInput = false;
                drawClickOutput = false;
                drawClickAction = false;
                break;

            default:
                return false;
        }
        // The pins follow the block only in edit mode, matching the fact that moves are ignored in
        // simulation.
        if (!RunFragment.buildSucceeded) {
            updatePins();
        }
        return true;
    }

    /**
     * Called by the connection handler with the bundle this block dispatched. It reads the pending
     * wire from ConnectionHandler.wireManager.
     */
    @Override
    public void onSave(Bundle data) {
        // Missing keys read as false, so a bundle from the other pin type leaves that branch off.
        Boolean isInput = data.getBoolean("isConnectPinInput");
        Boolean isOutput = data.getBoolean("isConnectPinOutput");

        // The boxed Integer makes List.remove(Object) run, so the stored index value is removed
        // rather than the element at that position.
        if (data.getString("action").equals("disconnectWirePointerPinInput")) {
            inputWires.remove(ConnectionHandler.wireManager);
            Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            inputConnections.remove(index);
        } else if (data.getString("action").equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            outputConnections.remove(index);
        }

        // Terminal 1 is the input end and terminal 2 the output end. The wire's position in
        // assetWires is recorded so later deletions can shift it.
        if (isInput) {
            ConnectionHandler.wireManager.attachTerminal(this, 1);
            inputWires.add(ConnectionHandler.wireManager);
            inputConnections.add(this.surface.assetWires.indexOf(ConnectionHandler.wireManager));

        } else if (isOutput) {
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            outputConnections.add(this.surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    /**
     * The StateRestorer callback takes the same path as the object menu's result.
     */
    @Override
    public void onRestore(Bundle data) {
        handleAction(data);
    }

    /**
     * Called with the position of a wire being deleted from surface.assetWires; it reads that wire
     * at the index, so the wire must still be in the list.
     */
    @Override
    public void onIndexSelected(final int index) {
        // Boxing makes contains and remove compare by value instead of removing by position.
        Integer ii = index;
        if (outputConnections.contains(ii)) {
            outputConnections.remove(ii);
            outputWires.remove(surface.assetWires.get(index));
        }
        if (inputConnections.contains(ii)) {
            inputConnections.remove(ii);
            inputWires.remove(surface.assetWires.get(index));
        }

        // décale les index situés après le fil supprimé
        for (Integer i : getInputConnections()) {
            if (i >= ii) {
                inputConnections.set(inputConnections.indexOf(i), i - 1);
            }
        }
        for (Integer i : getOutputConnections()) {
            if (i >= ii) {
                outputConnections.set(outputConnections.indexOf(i), i - 1);
            }
        }
    }

    /**
     * Hit-test order matters: the pin bands overlap the body rectangle, so they are checked first.
     * A tap near an edge starts a connection rather than opening the menu.
     */
    @Override
    public void onMotion(MotionEvent event) {
        float xf = event.getX();
        float yf = event.getY();
        float zoom = surface.zoom;
        float left = offSetX * zoom;//position X écran de l'objet (prenant en compte le zoom)
        float top = offSetY * zoom;//position Y écran de l'objet (prenant en compte le zoom)
        float right = (offSetX + width) * zoom;
        float bottom = (offSetY + height) * zoom;
        // Each pin zone is a band 25 × zoom on each side of the relevant edge, 50 × zoom in all.
        float pinZone = zoom * 25F;//demi-zone de sélection d'une broche
        minClick = pinZone;
        // The pin edges follow the rotation: at 0 the input is on top and the output at the
        // bottom; at 180 they swap; at 90 the input is on the right and the output on the left; at
        // 270 these two swap.
        switch (rotation) {
            case 0:
                if (xf >= left && xf < right && yf >= top - pinZone && yf < top + pinZone) {
                    // CONNECTION ENTRÉE  (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startInputConnect();
                    return;
                }

                if (xf >= left && xf < right && yf >= bottom - minClick && yf < bottom + minClick) {
                    // CONNECTION SORTIE (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startOutputConnect();
                    return;
                }

                if (xf >= left && xf < right && yf >= top && yf < bottom) {
                    // MENU OBJET (DÉTECTION DE L'ECRAN)
                    showDialog();
                    return;
                }
                break;
            case 90:
                if (xf >= right - pinZone && xf < right + pinZone && yf >= top && yf < bottom) {
                    // CONNECTION ENTRÉE  (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startInputConnect();
                    return;
                }

                if (xf >= left - pinZone && xf < left + pinZone && yf >= top && yf < bottom) {
                    // CONNECTION SORTIE (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startOutputConnect();
                    return;
                }

                if (xf >= left && xf < right && yf >= top && yf < bottom) {
                    // MENU OBJET (DÉTECTION DE L'ECRAN)
                    showDialog();
                    return;
                }
                break;
            case 180:
                if (xf >= left && xf < right && yf >= top - pinZone && yf < top + pinZone) {
                    // CONNECTION SORTIE (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startOutputConnect();
                    return;
                }

                if (xf >= left && xf < right && yf >= bottom - pinZone && yf < bottom + pinZone) {
                    // CONNECTION ENTRÉE (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startInputConnect();
                    return;
                }

                if (xf >= left && xf < right && yf >= top && yf < bottom) {
                    // MENU OBJET (DÉTECTION DE L'ECRAN)
                    showDialog();
                    return;
                }
                break;
            case 270:
                if (xf >= right - pinZone && xf < right + pinZone && yf >= top && yf < bottom) {
                    // CONNECTION SORTIE (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startOutputConnect();
                    return;
                }

                if (xf >= left - pinZone && xf < left + pinZone && yf >= top && yf < bottom) {
                    // CONNECTION ENTRÉE (DÉTECTION DE L'ECRAN) - permet de sélectionner une connection -
                    startInputConnect();
                    return;
                }

                if (xf >= left && xf < right && yf >= top && yf < bottom) {
                    // MENU OBJET (DÉTECTION DE L'ECRAN)
                    showDialog();
                    return;
                }
                break;
            default:
                // An unknown rotation returns without clearing the highlights.
                return;
        }

        // Reached only when the tap missed both pins and the body; it leaves the block unselected.
        drawClickInput = false;
        drawClickOutput = false;
        drawClickAction = false;
    }

    /**
     * Copies the live position, connections, rotation and button index into the block's config.
     * The config is then written back at its own slot in RunState.pendingBlocks.
     */
    @Override
    public void refresh() {
        buttonView.setPosX(posX);
        buttonView.setPosY(posY);
        buttonView.setOutputIndices(inputConnections);
        buttonView.setInputIndices(outputConnections);
        buttonView.setGroup(rotation);
        buttonView.reserveSlot(surface.buttons.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(buttonView), buttonView);
    }

    /**
     * Returns a copy, so onIndexSelected can set entries on the field while iterating.
     */
    public List<Integer> getInputConnections() {
        return new ArrayList<>(inputConnections);
    }

    public List<Integer> getOutputConnections() {
        return new ArrayList<>(outputConnections);
    }

    /**
     * Besides drawing, this sets offSetX/offSetY for the hit tests and, in simulation, writes
     * voltage data onto every attached wire on each frame.
     */
    public void draw(Canvas canvas) {
        offSetX = posX + halfSide + surface.offsetX;
        offSetY = posY + surface.offsetY;
        canvas.save();
        // The canvas turns about the body's centre, so the bitmap and pin stubs rotate in place.
        canvas.rotate(rotation, offSetX + halfSide, offSetY + halfSide);

        if (RunFragment.buildSucceeded) {
            // signalType is refreshed every frame from the input wires before any bundle is
            // written.
            signalType = resolveInputType();
            resolveOutputType();

            // Closed: input voltage is the lowest voltage on any input wire. With no input wires,
            // Collections.min throws NoSuchElementException, which is caught, and the voltage
            // stays 0.
            if (clickState == 1) {
                inputVoltage = 0f;
                try {
                    List<Float> lf = new ArrayList<>();
                    List<WireView> lfi = getInputWires();
                    for (Iterator<WireView> i = lfi.iterator(); i.hasNext(); ) {
                        WireView aw = i.next();
                        lf.add(aw.getData().getFloat("voltage"));
                    }
                    inputVoltage = (Collections.min(lf));
                } catch (ClassCastException | NoSuchElementException ignore) {
                }

                // Only output wires flagged isCloseCircuit count. If none are flagged, the list is
                // empty and the output stays at RunFragment.zoomLimit.
                outputVoltage = RunFragment.zoomLimit;
                try {
                    List<Float> lf = new ArrayList<>();
                    closeCircuit = false;
                    List<WireView> lfi = getOutputWires();
                    for (Iterator<WireView> i = lfi.iterator(); i.hasNext(); ) {
                        WireView aw = i.next();
                        if (aw.getData().getBoolean("isCloseCircuit")) {
                            closeCircuit = true;
                            lf.add(aw.getData().getFloat("voltage"));
                        }
                    }
                    outputVoltage = (Collections.min(lf));
                } catch (ClassCastException | NoSuchElementException ignore) {
                    outputVoltage = RunFragment.zoomLimit;
                }

                // Both sides receive the larger of the two voltages. Example: input 5, output 0
                // makes every input and output wire carry 5. Each side gets one bundle shared by
                // its wires.
                if (inputVoltage >= outputVoltage) {
                    Bundle msg = new Bundle();
                    msg.putFloat("voltage", inputVoltage);
                    msg.putBoolean("isCloseCircuit", closeCircuit);
                    msg.putString("type", signalType);
                    for (WireView wire : getOutputWires()) {
                        wire.setData(msg);
                    }

                    Bundle bugger = new Bundle();
                    bugger.putFloat("voltage", inputVoltage);
                    bugger.putBoolean("isCloseCircuit", closeCircuit);
                    bugger.putString("type", signalType);
                    for (WireView wire : getInputWires()) {
                        wire.setData(bugger);
                    }
                } else {
                    Bundle msg = new Bundle();
                    msg.putFloat("voltage", outputVoltage);
                    msg.putBoolean("isCloseCircuit", closeCircuit);
                    msg.putString("type", signalType);
                    for (WireView wire : getInputWires()) {
                        wire.setData(msg);
                    }

                    Bundle bugger = new Bundle();
                    bugger.putFloat("voltage", outputVoltage);
                    bugger.putBoolean("isCloseCircuit", closeCircuit);
                    bugger.putString("type", signalType);
                    for (WireView wire : getOutputWires()) {
                        wire.setData(bugger);
                    }
                }

                resource = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.switch_close
                );
            } else {
                // Open: output wires get 0 with isCloseCircuit false, and input wires get
                // RunFragment.zoomLimit.
                closeCircuit = false;
                inputVoltage = 0f;
                Bundle msg = new Bundle();
                msg.putFloat("voltage", inputVoltage);
                msg.putBoolean("isCloseCircuit", closeCircuit);
                msg.putString("type", signalType);
                for (WireView wire : getOutputWires()) {
                    wire.setData(msg);
                }
                outputVoltage = RunFragment.zoomLimit;

                Bundle bugger = new Bundle();
                bugger.putFloat("voltage", outputVoltage);
                bugger.putBoolean("isCloseCircuit", closeCircuit);
                bugger.putString("type", signalType);
                for (WireView wire : getInputWires()) {
                    wire.setData(bugger);
                }

                resource = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.switch_open
                );
            }
        } else {
            resource = BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.switch_open
            );
        }

        // The bitmap is scaled to a width by width square, the same box used for hit testing.
        scaledResource = Bitmap.createScaledBitmap(
                resource,
                (int) width, (int) width, true
        );
        canvas.drawBitmap(
                scaledResource,
                this.offSetX,
                this.offSetY, inputContour
        );

        // A selected body gets an outline and both pin stubs in the highlight color. The stubs are
        // 15 wide and 15 tall, centred above the top edge and below the bottom edge.
        if (drawClickAction) {
            canvas.drawRect(this.offSetX, this.offSetY,
                    this.offSetX + width,
                    this.offSetY + width, inputContourOn
            );
            switchPinOnPaint.setColor(Color.parseColor("#006699"));
            canvas.drawRect(this.offSetX + halfSide - 7.5f, offSetY - 15,
                    this.offSetX + halfSide + 7.5f, offSetY, switchPinOnPaint
            );
            canvas.drawRect(this.offSetX + halfSide - 7.5f, offSetY + width,
                    this.offSetX + halfSide + 7.5f, this.offSetY + width + 15, switchPinOnPaint
            );

        } else {
            // Otherwise each pin stub is drawn in onColor only if its own pin is the one selected.
            if (drawClickInput) {
                inputPinPaint.setColor(onColor);
            } else {
                inputPinPaint.setColor(offColor);
            }
            if (drawClickOutput) {
                outputPinPaint.setColor(onColor);
            } else {
                outputPinPaint.setColor(offColor);
            }
            switchPinOnPaint.setColor(offColor);

            canvas.drawRect(this.offSetX + halfSide - 7.5f, offSetY - 15, this.offSetX + halfSide + 7.5f, offSetY, inputPinPaint);
            canvas.drawRect(this.offSetX + halfSide - 7.5f, offSetY + width, this.offSetX + halfSide + 7.5f, this.offSetY + width + 15, outputPinPaint);
        }

        // The canvas is restored before the label is drawn, so the text is never rotated and sits
        // at the unrotated bottom-right corner.
        canvas.restore();

        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12f);
        String txt = "BUTTON " + surface.buttons.indexOf(this);
        canvas.drawText(txt, this.offSetX + width, this.offSetY + width, textPaint);
    }

    // met à jour les positions des broches d'entrée et de sortie
    public void updatePins() {
        // The input pin point goes into the inherited maxX/minY fields and the output pin point
        // into maxXAlt/maxY, using the current posX, posY and rotation.
        Point pPin = inputPinPosition(rotation);
        maxX = pPin.x;
        minY = pPin.y;
        Point pPin2 = outputPinPosition(rotation);
        maxXAlt = pPin2.x;
        maxY = pPin2.y;
    }

}
