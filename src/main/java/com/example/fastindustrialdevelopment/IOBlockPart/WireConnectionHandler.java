/*
 * Turns pin taps on blocks into wire connections on a BaseSurface in two taps: the first "connect"
 * bundle records a start pin, and the second adds a wire, deletes one, or rejects the pairing. The
 * pending start, the input and output WireView lists and the two StateSaver handlers are static,
 * shared by every instance. On a new or removed wire the handlers receive bundles marking their
 * pins connected or disconnected. The constructor makes the newest instance the static
 * connectionListener, and a "delete" bundle drops any pending start.
 */
package com.example.fastindustrialdevelopment.IOBlockPart;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.grafcetstudio.R;

import app.callbacks.BundleListener;
import app.callbacks.StateSaver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles pin events sent by blocks and uses them to create or delete wire
 * connections between blocks on a {@link BaseSurface}.
 */
public class WireConnectionHandler implements BundleListener {
    
    /**
     * Set when some WireView object is in both pin lists. A second tap with it set removes that
     * wire.
     */
    public boolean hasMatch;
    /**
     * The WireView found in both lists; it is passed to deleteWire.
     */
    public static WireView selectedPin;
    public static List<WireView> inputPins;
    public static List<WireView> outputPins;
    public static StateSaver inputPinHandler;
    public static StateSaver outputPinHandler;
    public static String pinNature;
    public static BundleListener connectionListener;

    /**
     * Direction of the pending start pin, "input" or "output". It is reset to a single space after
     * each completed or rejected attempt.
     */
    public static String pinDirection = ".";
    public static String blockType = "";
    /**
     * True from the first tap until a later tap completes, deletes or rejects a connection.
     */
    public static boolean pendingConnect;
    private Context context;
    /**
     * Coordinates of the start pin; they become the wire's first end.
     */
    private float startX;
    private float startY;
    private BaseSurface surface;

    /**
     * Each new instance replaces connectionListener, so that field holds the most recently built
     * handler.
     */
    public WireConnectionHandler(Context context, BaseSurface baseSurface) {
        this.surface = baseSurface;
        this.context = context;
        connectionListener = this;
    }

    /**
     * The bundle must carry an "action" string. "delete" clears the pending start. Any other
     * action reads the tapped block's name, pin direction, pin nature and coordinates, but only
     * "connect" goes on to change wires.
     */
    @Override
    public void onBundle(Bundle bundle) {
        String action = bundle.getString("action");
        if (action.equals("delete")) {
            pinNature = " ";
            pinDirection = " ";
            blockType = " ";
            pendingConnect = false;
        } else {
            String nameBlock = bundle.getString("nameBlock");
            String pin = bundle.getString("pin");
            String nature = bundle.getString("pinNature");
            float x = bundle.getFloat("x");
            float y = bundle.getFloat("y");
            // Looks for a pin that is both in the input and the output list
            matchSearch:
            if (!pin.equals("output") && pin.equals("input") && pinDirection.equals("output")) {
                // Works on copies of the lists and compares by reference: for each output it scans
                // the inputs for the same object and takes the first hit.
                Iterator outerIterator = getOutputPins().iterator();

                Iterator innerIterator;
                WireView other;
                WireView candidate;
                outputLoop:
                while (outerIterator.hasNext()) {
                    candidate = (WireView) outerIterator.next();
                    innerIterator = getInputPins().iterator();

                    while (true) {
                        if (!innerIterator.hasNext()) {
                            continue outputLoop;
                        }

                        other = (WireView) innerIterator.next();
                        if (candidate == other) {
                            break;
                        }
                    }

                    hasMatch = true;
                    selectedPin = candidate;
                    break matchSearch;
                }

                // If no output is shared, the inputs are scanned against the outputs in the same
                // way.
                outerIterator = getInputPins().iterator();

                inputLoop:
                while (outerIterator.hasNext()) {
                    candidate = (WireView) outerIterator.next();
                    innerIterator = getOutputPins().iterator();

                    do {
                        if (!innerIterator.hasNext()) {
                            continue inputLoop;
                        }

                        other = (WireView) innerIterator.next();
                    } while (other != candidate);

                    hasMatch = true;
                    selectedPin = candidate;
                    break matchSearch;
                }

                hasMatch = false;
            }

            if (action.equals("connect")) {
                // First tap: remember this pin as the start and wait for a second.
                if (!pendingConnect) {
                    startX = x;
                    startY = y;
                    pinDirection = pin;
                    blockType = nameBlock;
                    pinNature = nature;
                    pendingConnect = true;
                } else if (hasMatch) {
                    pendingConnect = false;
                    hasMatch = false;
                    Bundle message = new Bundle();
                    message.putString("action", "disconnectWirePointerPinInput");
                    inputPinHandler.onSave(message);
                    message = new Bundle();
                    if (pinNature.equals("output1")) {
                        message.putString("action", "disconnectWirePointerPinOutput1");
                    } else {
                        message.putString("action", "disconnectWirePointerPinOutput");
                    }

                    outputPinHandler.onSave(message);
                    pinNature = " ";
                    pinDirection = " ";
                    blockType = " ";
                    surface.deleteWire(selectedPin);
                    Snackbar snackbar = Snackbar.make(surface, "Wire deleted", Snackbar.LENGTH_SHORT);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                } else if (pinDirection.equals("output") && pin.equals("input")) {
                    // An output start and an input end make a wire only between a Step and a
                    // Transition, in either order.
                    if (blockType.equals("Step") && nameBlock.equals("Transition") || blockType.equals("Transition") && nameBlock.equals("Step")) {
                        surface.addWire(startX, startY, x, y);
                        surface.ready = false;
                        surface.changed = false;
                        Bundle message = new Bundle();
                        message.putString("action", "connect");
                        message.putBoolean("isConnectPinInput", true);
                        message.putBoolean("isConnectPinOutput1", false);
                        message.putBoolean("isConnectPinOutput", false);
                        // The input handler is told its input is connected. The output handler
                        // gets exactly one of output1 or output set, chosen by the start pin's
                        // nature.
                        inputPinHandler.onSave(message);
                        message = new Bundle();
                        message.putString("action", "connect");
                        message.putBoolean("isConnectPinInput", false);
                        if (pinNature.equals("output1")) {
                            message.putBoolean("isConnectPinOutput1", true);
                            message.putBoolean("isConnectPinOutput", false);
                        } else {
                            message.putBoolean("isConnectPinOutput1", false);
                            message.putBoolean("isConnectPinOutput", true);
                        }

                        outputPinHandler.onSave(message);
                        pinNature = " ";
                        pinDirection = " ";
                        blockType = " ";
                        pendingConnect = false;
                    } else {
                        Dialog dialog;
                        // Step-to-Step and Transition-to-Transition pairings show a help layout,
                        // then clear the start and show an impossible-connection toast. Any other
                        // pairing returns at once, leaving the start pending.
                        if (blockType.equals("Step") && nameBlock.equals("Step")) {
                            (dialog = new Dialog(context)).requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.help_correct_step);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;
                            dialog.show();
                        } else {
                            if (!blockType.equals("Transition") || !nameBlock.equals("Transition")) {
                                return;
                            }

                            (dialog = new Dialog(context)).requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.help_correct_transition);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogScaleAnimation;
                            dialog.show();
                        }

                        pinNature = " ";
                        pinDirection = " ";
                        blockType = " ";
                        pendingConnect = false;
                        Toast.makeText(context, context.getResources().getString(R.string.Impossibleconnection), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any other second tap is rejected with a toast, e.g. two outputs, or any tap
                    // after an input start.
                    Toast.makeText(context, context.getResources().getString(R.string.Impossibleconnection), Toast.LENGTH_SHORT).show();
                    // The tapped pin becomes the new start of a connection
                    startX = x;
                    startY = y;
                    pinDirection = pin;
                    blockType = nameBlock;
                    pinNature = nature;
                    pendingConnect = true;
                }
            }

        }
    }

    /**
     * Returns a copy, so the loops in onBundle see a fixed list. The static list must be set
     * first, or the copy throws.
     */
    public List<WireView> getInputPins() {
        return new ArrayList(inputPins);
    }

    public List<WireView> getOutputPins() {
        return new ArrayList(outputPins);
    }
}
