/*
 * A push-button component on the run surface that can be dragged, rotated, named and wired in edit
 * mode, and that drives its output wires with a voltage once the build has succeeded. The
 * constructor registers the button in several surface and RunState lists, and delete in
 * handleAction takes it back out of them. draw computes screenX and screenY, which both touch
 * methods read, so a hit test matches where the button was last drawn. onTouchIntercept handles
 * dragging and simulation presses. onMotion chooses by rotation whether a touch starts a wire or
 * opens the menu. Wire links arrive through onSave, and onIndexSelected renumbers them after a
 * wire deletion.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.ConnectionHandler;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.NameEditDialog;
import com.example.fastindustrialdevelopment.SimulationPart.RuningObjet.Manager.SyButtonViewManageActivity;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.IOBlockPart.DialogView.ObjectMenuDialog;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.IOBlockPart.callbacks.IndexCallback;
import com.example.fastindustrialdevelopment.Util.IntentCallback;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.google.android.material.snackbar.Snackbar;

import app.callbacks.BundleListener;
import app.callbacks.MotionListener;
import app.callbacks.StateRestorer;
import app.callbacks.StateSaver;
import app.callbacks.TouchFilter;

import java.util.ArrayList;
import java.util.List;

public final class SynopticButton extends CircuitComponent implements TouchFilter, ActivityResultListener, MotionListener, StateRestorer, StateSaver, Refreshable, IndexCallback {
    /**
     * Position in plan scale; the touch code multiplies by surface.zoom to compare with screen
     * coordinates, and the drag code divides by it to convert back.
     */
    public float posX, posY;
    /**
     * Set only by draw: posX shifted by halfSize and the surface offset, posY shifted by the
     * offset. Hit tests use these values before scaling them by zoom.
     */
    private float screenX, screenY;
    private float size = 100;
    private float height = 150;
    private float circleInset = 10;
    private boolean selected = false, pinAHot, pinBHot, dragging, active = false;
    /**
     * Indices into surface.assetWires of the wires attached to the output pin. onIndexSelected
     * keeps them aligned when a wire is deleted.
     */
    public List<Integer> connectedPins = new ArrayList<>();
    /**
     * voltage is either 0 or onVoltage. draw shows the pressed colour when voltage is at least
     * onVoltage.
     */
    private float voltage = 0, onVoltage = 5;
    /**
     * Always one of 0, 90, 180 or 270, because handleAction steps it by 90 and wraps to 0.
     * getPinPoint and onMotion only know these four values.
     */
    public int rotation = 180;
    private float halfSize = size / 2;
    private int buttonColor = Color.parseColor("#5555fd");
    private float dragStartX, dragStartY, touchRawX, touchRawY;
    public String name = "";
    private Paint strokePaint, selectedPaint, fillPaint, bodyPaint, textPaint, pinPaintRight, pinPaintLeft;
    public TouchFilter hostTouchListener;
    public MotionListener hostDrawListener;
    public StateSaver hostActionListener;
    private final ActivityResultListener selfDrawListener;
    private final IndexCallback selfTouchListener;
    private final Refreshable selfActionListener;
    public RunSurface surface;
    private Context context;
    private BlockConfig buttonView;
    /**
     * Recomputed as 50 * zoom on every touch, so the value set at declaration is replaced before
     * any hit test.
     */
    private float touchMargin = 50;
    private int pinColorOff, pinColorOn;
    private BundleListener wireState;

    /**
     * The button is added to synopticButtons before indexOf is called. Its position in that list
     * therefore becomes both the BlockConfig slot and the default name; as the third button, index
     * 2 gives "SY BUTTON 2".
     */
    public SynopticButton(RunSurface surface) {
        super();
        context = surface.getContext();
        initPaints();
        this.surface = surface;

        pinColorOff = Color.GRAY;
        pinColorOn = Color.parseColor("#0066aa");

        hostTouchListener = this;
        hostDrawListener = this;
        hostActionListener = this;
        selfDrawListener = this;
        // ConnectionHandler.connectionListener is read once at construction. Later connect and
        // delete bundles go to that captured listener.
        wireState = ConnectionHandler.connectionListener;
        selfTouchListener = this;
        selfActionListener = this;

        this.surface.managerListeners.add(selfDrawListener);
        this.surface.touchBlocks.add(hostTouchListener);
        this.surface.clickBlocks.add(hostDrawListener);
        this.surface.synopticButtons.add(this);
        RunSurface.logAssetWireDeleteListeners.add(selfTouchListener);

        buttonView = new BlockConfig("SynopticButtonView", surface.synopticButtons.indexOf(this), posY, posX, connectedPins, null, rotation);
        RunState.pendingBlocks.add(buttonView);
        RunState.components.add(selfActionListener);

        name = "SY BUTTON " + this.surface.synopticButtons.indexOf(this);
    }

    // === MODIFIER ===
    @Override
    public void refresh() {
        buttonView.setPosX(posX);
        buttonView.setPosY(posY);
        buttonView.setDelimiter(name);
        buttonView.setInputIndices(connectedPins);
        buttonView.setGroup(rotation);
        buttonView.reserveSlot(surface.synopticButtons.indexOf(this));
        RunState.pendingBlocks.set(RunState.pendingBlocks.indexOf(buttonView), buttonView);
    }

    @Override
    public void onActivityResult(int resultCode, int drawerId, Intent returnIntent) {
        String intentName = returnIntent.getStringExtra("typeName");
        int intentBlockId = returnIntent.getIntExtra("index", -1);
        if (intentName.equals("SynopticButton") && intentBlockId == surface.managerListeners.indexOf(selfDrawListener)) {
            name = returnIntent.getStringExtra("name");
        }
    }

    // === OUTIL ===
    private void startConnection() {
        // Runs in edit mode only. The first pin touched becomes ConnectionHandler.pendingFirst
        // with normalDirection true, and the next one becomes pendingSecond. The pin's plan
        // coordinates go with the bundle so the wire can start at the pin.
        if (!RunFragment.buildSucceeded) {
            selected = false;
            pinAHot = false;
            pinBHot = true;
            Bundle connectionData = new Bundle();
            connectionData.putString("action", "connect");
            connectionData.putBoolean("isConnectPinOutput", true);
            if (ConnectionHandler.pendingFirst == null) {
                connectionData.putBoolean("normalDirection", true);
                ConnectionHandler.pendingFirst = hostActionListener;
            } else {
                connectionData.putBoolean("normalDirection", false);
                ConnectionHandler.pendingSecond = hostActionListener;
            }
            Point pinPoint = getPinPoint(rotation);
            connectionData.putFloat("x", pinPoint.x);
            connectionData.putFloat("y", pinPoint.y);
            wireState.onBundle(connectionData);
            updatePinPosition();
        }
    }

    /**
     * In edit mode it opens the object menu 100 units below the button, scaled by zoom, and marks
     * the button selected. Menu choices come back through handleAction.
     */
    private void onTap() {
        if (!RunFragment.buildSucceeded) {
            new ObjectMenuDialog(context, surface, screenX * surface.zoom, (screenY + 100) * surface.zoom,
                new StateRestorer() {
                    @Override
                    public void onRestore(Bundle returnData) {
                        surface.panning = false;
                        handleAction(returnData);
                        ScreenOrientationHelper.hideSystemUi(surface.activity);
                    }
                });
            surface.tapPending = false;
            selected = true;
            pinAHot = false;
            pinBHot = false;
        } else {
            if (active) {
                toggleVoltage();
            } else {
                voltage = onVoltage;
                Bundle sendBundle = new Bundle();
                sendBundle.putFloat("voltage", voltage);
                for (WireView outputWire : getOutputWires()) {
                    outputWire.setData(sendBundle);
                }
                new SpinWaiter().busyWaitMillis(100);
                voltage = 0;
                sendBundle.putFloat("voltage", voltage);
                for (WireView outputWire : getOutputWires()) {
                    outputWire.setData(sendBundle);
                }
            }
        }
        updatePinPosition();
    }

    /**
     * Flips between 0 and onVoltage, then pushes the new value to every output wire in a fresh
     * bundle under the "voltage" key.
     */
    private void toggleVoltage() {
        if (voltage == 0) {
            voltage = onVoltage;
        } else {
            voltage = 0;
        }
        Bundle sendBundle = new Bundle();
        sendBundle.putFloat("voltage", voltage);
        for (WireView outputWire : getOutputWires()) {
            outputWire.setData(sendBundle);
        }
    }

    // === POSITION ET ROTATION ===
    private Point getPinPoint(int rotation) {
        float pinX = posX + size;
        float pinY = posY + size;
        switch (rotation) {
            case 90:
                pinX -= halfSize;
                pinY -= halfSize;
                break;
            case 180:
                pinY -= size;
                break;
            case 270:
                pinX += halfSize;
                pinY -= halfSize;
                break;
        }
        return new Point((int) pinX, (int) pinY);
    }

    // === INITIALISATION PAINTS ===
    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(3);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        selectedPaint = new Paint();
        selectedPaint.setColor(Color.parseColor("#006699"));
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(6);
        selectedPaint.setStyle(Paint.Style.STROKE);
        selectedPaint.setStrokeJoin(Paint.Join.ROUND);
        selectedPaint.setStrokeCap(Paint.Cap.ROUND);

        pinPaintRight = new Paint();
        pinPaintLeft = new Paint();
        bodyPaint = new Paint();

        fillPaint = new Paint();
        fillPaint.setColor(Color.parseColor("#5555fd"));
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(6);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(12);
    }

    // === CONNEXIONS ET ACTIONS ===
    @Override
    public void onSave(Bundle saveData) {
        Boolean isConnectorPinOutput = saveData.getBoolean("isConnectPinOutput");
        if (saveData.getString("action").equals("disconnectWirePointerPinOutput")) {
            outputWires.remove(ConnectionHandler.wireManager);
            Integer index = surface.assetWires.indexOf(ConnectionHandler.wireManager);
            // index is a boxed Integer, so List.remove(Object) is chosen and the matching wire
            // index value is removed, not the list position.
            connectedPins.remove(index);
        } else if (isConnectorPinOutput) {
            ConnectionHandler.wireManager.attachTerminal(this, 2);
            outputWires.add(ConnectionHandler.wireManager);
            connectedPins.add(surface.assetWires.indexOf(ConnectionHandler.wireManager));
        }
    }

    @Override
    public void onRestore(Bundle saveData) {
        handleAction(saveData);
    }

    // === ACTIONS DU MENU ===
    private void handleAction(Bundle command) {
        selected = false;
        pinAHot = false;
        pinBHot = false;
        String action = command.getString("action");
        if (action.equals("delete")) {
            Snackbar mySnackbar = Snackbar.make(surface, "BUTTON " + surface.synopticButtons.indexOf(SynopticButton.this) + " deleted", Snackbar.LENGTH_SHORT);
            mySnackbar.setAction("Action", null);
            mySnackbar.show();

            // The delete bundle goes to the wire listener before the button leaves the surface
            // lists. After that, each surface list, RunState list and the static wire-delete
            // listeners drop it, and its output wires are removed from the surface.
            Bundle deleteCommand = new Bundle();
            deleteCommand.putString("action", "delete");
            wireState.onBundle(deleteCommand);

            RunSurface.logAssetWireDeleteListeners.remove(selfTouchListener);
            surface.clickBlocks.remove(hostDrawListener);
            surface.touchBlocks.remove(hostTouchListener);
            surface.managerListeners.remove(selfDrawListener);
            RunState.components.remove(selfActionListener);

            for (WireView outputWire : getOutputWires()) {
                surface.removeAssetWire(outputWire);
            }

            RunState.pendingBlocks.remove(buttonView);
            surface.synopticButtons.remove(this);
        } else if (action.equals("manage")) {
            // The index sent here is what onActivityResult compares against. The NameEditDialog
            // callback also sets the name directly.
            surface.onReset();
            Intent myIntent = new Intent(surface.activity, SyButtonViewManageActivity.class);
            myIntent.putExtra("index", surface.managerListeners.indexOf(selfDrawListener));
            myIntent.putExtra("typeName", "SynopticButton");
            myIntent.putExtra("name", name);
            new NameEditDialog(context, myIntent, new IntentCallback() {
                @Override
                public void onIntent(Intent intent) {
                    ScreenOrientationHelper.hideSystemUi(surface.activity);
                    name = intent.getStringExtra("name");
                }
            });
        } else if (action.equals("rotate")) {
            // Steps through the four orientations: 270 + 90 = 360 is above 270 and wraps to 0. The
            // inherited pin point is then recomputed.
            rotation += 90;
            if (rotation > 270) rotation = 0;
            updatePinPosition();
        }
    }

    // === GESTION TOUCHE ===
    @Override
    public boolean onTouchIntercept(MotionEvent touchEvent) {
        // désactivation des pins
        selected = false;
        pinAHot = false;
        pinBHot = false;

        // position du touché à l'écran
        float touchX = touchEvent.getX();
        float touchY = touchEvent.getY();

        // conversion des dimensions et de la position du bouton de l'échelle du plan à l'échelle de l'écran
        float scaledX = screenX * surface.zoom;
        float scaledY = screenY * surface.zoom;
        float scaledWidth = size * surface.zoom;
        float scaledHeight = height * surface.zoom;
    
        // ajout de marges à la taille du bouton pour faciliter l'interaction
        touchMargin = 50 * surface.zoom;

        // vérification si le touché est bien dans l'empreinte du bouton + les marges de touché
        if (touchX >= scaledX - touchMargin
            && touchX < scaledX + scaledWidth + touchMargin
            && touchY >= scaledY - touchMargin
            && touchY < scaledY + scaledWidth + touchMargin && !dragging) {
            surface.panning = true;
            // In simulation the event is consumed after a 100 ms busy wait, and ACTION_DOWN
            // toggles the voltage. In edit mode dragging is set, so later events skip this branch,
            // which requires !dragging, and go to the drag branch.
            if (RunFragment.buildSucceeded) {
                new SpinWaiter().busyWaitMillis(100);
            } else {
                dragging = true;
            }
            switch (touchEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // enregistrement de la position du touche
                    dragStartX = posX * surface.zoom;
                    dragStartY = posY * surface.zoom;
                    touchRawX = touchEvent.getRawX();
                    touchRawY = touchEvent.getRawY();
                    // en simulation, basculement de la tension
                    if (RunFragment.buildSucceeded) {
                        toggleVoltage();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // fin du touché : désactivation des pins
                    selected = false;
                    pinAHot = false;
                    pinBHot = false;
                    break;
                default:
                    // Other actions inside the box, such as ACTION_MOVE, are not consumed and
                    // start no drag.
                    dragging = false;
                    return false;
            }
            if (RunFragment.buildSucceeded) return true;
            // déplacement du bouton selon le mouvement du touché
        } else if (dragging && !RunFragment.buildSucceeded) {
            surface.panning = true;
            float deltaX = touchEvent.getRawX() - touchRawX;
            float deltaY = touchEvent.getRawY() - touchRawY;
            // dragStart is in screen scale. The raw delta is added, the sum is rounded, and the
            // result is divided back to plan scale. At zoom 2, posX 40 and delta 31, this gives
            // (80 + 31) / 2 = 55.5.
            posX = Math.round(dragStartX + deltaX);
            posX = posX / surface.zoom;
            posY = Math.round(dragStartY + deltaY);
            posY = posY / surface.zoom;
            if (touchEvent.getAction() == MotionEvent.ACTION_UP) {
                dragging = false;
                selected = false;
                pinAHot = false;
                pinBHot = false;
            }
        } else {
            // A touch outside the box with no drag in progress is still reported as handled.
            return true;
        }
        updatePinPosition();
        return true;
    }

    @Override
    public void onMotion(MotionEvent drawEvent) {
        dragging = false;
        // position du touché à l'écran
        float touchX = drawEvent.getX();
        float touchY = drawEvent.getY();

        // conversion des dimensions et position du bouton de l'échelle du plan à l'échelle de l'écran
        float scaledLeft = screenX * surface.zoom;
        float scaledTop = screenY * surface.zoom;
        float scaledRight = scaledLeft + size * surface.zoom;
        float scaledBottom = scaledTop + height * surface.zoom;

        // ajout de marges à la taille du bouton pour faciliter l'interaction
        touchMargin = 50 * surface.zoom;

        // déterminer quelle face du bouton est touchée pour placer la pin d'output sur la zone cliquée
        switch (rotation) {
            // At rotation 0 the pin is on the bottom edge, so the band is the bottom edge plus or
            // minus the margin.
            case 0:
                if (touchX >= scaledLeft && touchX < scaledRight
                    && touchY >= scaledBottom - touchMargin
                    && touchY < scaledBottom + touchMargin) {
                    startConnection();
                } else if (touchX >= scaledLeft && touchX < scaledRight
                    && touchY >= scaledTop && touchY < scaledBottom) {
                    onTap();
                } else {
                    selected = false;
                    pinAHot = false;
                    pinBHot = false;
                }
                break;
            // At rotation 90 the pin band is the left edge plus or minus the margin.
            case 90:
                if (touchX >= scaledLeft - touchMargin
                    && touchX < scaledLeft + touchMargin && touchY >= scaledTop
                    && touchY < scaledBottom) {
                    startConnection();
                } else if (touchX >= scaledLeft && touchX < scaledRight
                    && touchY >= scaledTop && touchY < scaledBottom) {
                    onTap();
                } else {
                    selected = false;
                    pinAHot = false;
                    pinBHot = false;
                }
                break;
            case 180:
                if (touchX >= scaledLeft && touchX < scaledRight
                    && touchY >= scaledTop - touchMargin
                    && touchY < scaledTop + touchMargin) {
                    startConnection();
                } else if (touchX >= scaledLeft && touchX < scaledRight
                    && touchY >= scaledTop && touchY < scaledBottom) {
                    onTap();
                } else {
                    selected = false;
                    pinAHot = false;
                    pinBHot = false;
                }
                break;
            // At rotation 270 the pin band is the right edge plus or minus the margin.
            case 270:
                if (touchX >= scaledRight - touchMargin
                    && touchX < scaledRight + touchMargin && touchY >= scaledTop
                    && touchY < scaledBottom) {
                    startConnection();
                } else if (touchX >= scaledLeft && touchX < scaledRight
                    && touchY >= scaledTop && touchY < scaledBottom) {
                    onTap();
                } else {
                    selected = false;
                    pinAHot = false;
                    pinBHot = false;
                }
                break;
        }
    }

    @Override
    public void onIndexSelected(int selectedIndex) {
        if (connectedPins.contains(selectedIndex)) {
            connectedPins.remove((Integer) selectedIndex);
            outputWires.remove(surface.assetWires.get(selectedIndex));
        }
        // The loop reads a copy from getConnectedPins, so calling set on the real list during the
        // loop is allowed.
        for (Integer pinIndex : getConnectedPins()) {
            if (pinIndex >= selectedIndex) {
                connectedPins.set(connectedPins.indexOf(pinIndex), pinIndex - 1);
            }
        }
    }

    // === DESSIN ===
    public void draw(Canvas canvas) {
        screenX = posX + halfSize + surface.offsetX;
        screenY = posY + surface.offsetY;

        // rotation du bouton
        canvas.save();
        canvas.rotate(rotation, screenX + halfSize, screenY + halfSize);
        // dessin du boiter
        fillPaint.setColor(Color.parseColor("#7777aa"));
        canvas.drawRect(screenX, screenY, screenX + size, screenY + size, fillPaint);
        canvas.drawRect(screenX, screenY, screenX + size, screenY + size,
            strokePaint);
        // dessin du bouton
        fillPaint.setColor(buttonColor);
        // The pressed colour applies only in simulation. In edit mode the circle always uses
        // buttonColor.
        if (RunFragment.buildSucceeded) {
            if (voltage >= onVoltage) {
                fillPaint.setColor(Color.parseColor("#555555"));
            } else {
                fillPaint.setColor(buttonColor);
            }
        }
        canvas.drawCircle(screenX + halfSize, screenY + halfSize,
            halfSize - circleInset, fillPaint);
        // dessin des ports
        if (!selected) {
            if (pinAHot)
                pinPaintLeft.setColor(pinColorOn);
            else
                pinPaintLeft.setColor(pinColorOff);
            if (pinBHot)
                pinPaintRight.setColor(pinColorOn);
            else
                pinPaintRight.setColor(pinColorOff);
            bodyPaint.setColor(pinColorOff);
            // Only the right pin paint draws the 15-pixel stub below the square. pinPaintLeft gets
            // a colour but is not drawn.
            canvas.drawRect(screenX + halfSize - 7.5f, screenY + size,
                screenX + halfSize + 7.5f, screenY + size + 15, pinPaintRight);
        } else {
            canvas.drawRect(screenX, screenY, screenX + size, screenY + size, selectedPaint);
            bodyPaint.setColor(Color.parseColor("#006699"));
            canvas.drawRect(screenX + halfSize - 7.5f, screenY + size,
                screenX + halfSize + 7.5f, screenY + size + 15, bodyPaint);
        }
        // The name is drawn after restore, so its text stays horizontal whatever the rotation.
        canvas.restore();
        textPaint.setColor(Color.parseColor("#0066aa"));
        textPaint.setTextSize(14);
        canvas.drawText(name, screenX, screenY + size + 20,
            textPaint);
    }

    /**
     * Returns a copy, so callers can iterate while connectedPins is changed.
     */
    public List<Integer> getConnectedPins() {
        return new ArrayList<>(connectedPins);
    }

    // === MÉTHODES UTILITAIRES ===
    public void updatePinPosition() {
        Point pinPoint = getPinPoint(rotation);
        maxXAlt = pinPoint.x;
        maxY = pinPoint.y;
    }
}
