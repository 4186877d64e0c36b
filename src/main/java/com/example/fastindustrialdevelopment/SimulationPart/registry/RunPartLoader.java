/*
 * Rebuilds the run-part simulation surface from a stored JSON list of BlockConfig entries. run()
 * calls restore(). restore() reads the text from one of three sources, copies it into a numbered
 * cache file, parses it with Gson and hands the list to buildViews. restoreFromTemp instead
 * reparses the cache file at the current RunState.tempIndex. buildViews applies the workspace
 * entry, creates all wires, then creates every other part and links it to wires by index into
 * surface.assetWires, and redraws once. A progress dialog opened in the constructor is dismissed
 * at the end of either path.
 */
package com.example.fastindustrialdevelopment.SimulationPart.registry;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.Amplifier;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.ClockView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VccView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.VoltMeterPart;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SwitchElement;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SpinWaiter;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.FunctionGeneratorView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.GroundPinView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.LedElement;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PhoneLightSensorPart;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.MicSensor;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.PhoneSpeaker;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.ResistorComponent;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticButton;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticLedView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticMotorDC;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticMotorView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticPotentiometer;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SynopticTemperatureView;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.WireView;
import com.example.fastindustrialdevelopment.SimulationPart.mega.InputPinBlock;
import com.example.fastindustrialdevelopment.SimulationPart.mega.MegaSimulationThread;
import com.example.fastindustrialdevelopment.SimulationPart.mega.OutputPinBlock;
import com.example.fastindustrialdevelopment.SimulationPart.pinclock.AboutPanel;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.Pic18fChipView;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.PicInputPin;
import com.example.fastindustrialdevelopment.SimulationPart.pic18f.PicOutputPin;
import com.example.fastindustrialdevelopment.SimulationPart.scope.ScopeInputPinView;
import com.example.fastindustrialdevelopment.SimulationPart.scope.ScopeView;
import com.example.fastindustrialdevelopment.SimulationPart.pinview.DisplayView;
import com.example.fastindustrialdevelopment.SimulationPart.pinview.InputPinView;
import com.example.fastindustrialdevelopment.Util.BrowserActivity;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Thread with no Runnable target, so start() runs the overridden run() on a new thread.
 * The constructor and restoreFromTemp run on whatever thread calls them.
 */
public class RunPartLoader extends Thread {

    // Unused list allocated at class load.
    static {
        new ArrayList<>();
    }

    /**
     * Receives every rebuilt part; buildViews clears, fills and redraws it.
     */
    private RunSurface surface;
    private Context context;
    /**
     * Shown as soon as the loader is constructed, before the thread starts, and dismissed by run()
     * or restoreFromTemp.
     */
    private final ProgressDialog progressDialog;
    /**
     * One Gson instance serves both readTempBlocks and readSavedBlocks.
     */
    private Gson gson = new Gson();
    // JSON used when the project is opened from a group.
    public static String emptyText = " ";
    /**
     * The parsed entries that drive buildViews. restore() and restoreFromTemp replace the whole
     * list, and nothing here edits it in place. It starts empty, so buildViews on a fresh loader
     * would only clear and redraw.
     */
    List<BlockConfig> blocks = new ArrayList<>();

    public RunPartLoader(Context context, RunSurface surface) {
        this.surface = surface;
		this.context = context;
        // The dialog is built and shown here, on the constructing thread, so it is already visible
        // while run() works.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.Restorationprocess));
        progressDialog.show();
    }

    /**
     * Reads the cache file named from "temp", the current RunState.tempIndex, the project name and
     * "_RunPart.fid". With tempIndex 3 and project Motor that is temp3Motor_RunPart.fid. It does
     * not advance tempIndex.
     */
    private ArrayList<BlockConfig> readTempBlocks() {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // BlockConfig objects instead of generic maps.
        Type type = new com.google.gson.reflect.TypeToken<ArrayList<BlockConfig>>() {
        }.getType();
        String cache = StorageHelper.readCacheFile(context, "temp" + RunState.tempIndex + MainActivity.currentProjectName + "_RunPart" + ".fid");
        // restoreFromTemp treats a null result from this parse as no cached state.
        return (ArrayList<BlockConfig>) gson.fromJson(cache, type);
    }

    /**
     * Picks the source text, caches a raw copy through saveTempFile, then parses it into the entry
     * list.
     */
    private ArrayList<BlockConfig> readSavedBlocks() {
        Type type = new com.google.gson.reflect.TypeToken<ArrayList<BlockConfig>>() {
        }.getType();
        String saved;
        // BrowserActivity.origin picks the source: shared documents, the fixed emptyText, or the
        // app's own save. A null mode makes equals throw, and run() catches that.
        if (BrowserActivity.origin.equals("From whatsapp")) {
            saved = StorageHelper.readDocumentFile(context, MainActivity.currentProjectName + "_RunPart" + ".fid");
        } else if (BrowserActivity.origin.equals("From group")) {
            saved = emptyText;
        } else {
            saved = StorageHelper.readMySaveFile(context, MainActivity.currentProjectName + "_RunPart" + ".fid");
        }
        // The raw text is cached before parsing, so the cache gets its copy even when fromJson
        // then throws. tempIndex and saveCount advance either way.
        saveTempFile(saved);
        return (ArrayList<BlockConfig>) gson.fromJson(saved, type);
    }

    /**
     * Rebuild order: clear the surface, apply the workspace entry, create every wire, then create
     * the components that reference wires by index, and finally call redraw().
     */
    private void buildViews() {
        // restore() and restoreFromTemp also clear before setting blocks. This clear makes
        // buildViews start from an empty surface by itself.
        surface.clearAll();
        // When several workspaceConfiguration entries exist, the last one wins. Positions are cast
        // to int, so 12.7 becomes 12 and -3.9 becomes -3; zoom is taken from the entry's bias.
        for (BlockConfig block : getBlocks()) {
            if (block.getBlockName().equals("workspaceConfiguration")) {
                surface.offsetX = (int) block.getPosX();
                surface.offsetY = (int) block.getPosY();
                surface.zoom = block.getBias();
            }
        }
        // Wires first: the components below look them up in surface.assetWires by index.
        for (BlockConfig block : getBlocks()) {
            switch (block.getBlockName()) {
                case "AssetWireView":
                    // Built from the entry's position, its three insets, its padding and its
                    // margin.
                    WireView wire = new WireView(
                            surface,
                            block.getPosX(), block.getPosY(),
                            block.getLeftInset(), block.getRightInset(), block.getBottomInset(),
                            block.getPadding(),
                            block.getMargin()
                    );
                    // Restored wires start inactive. The entry's slot and tier fields are reused
                    // as the start and end sides.
                    wire.active = false;
                    wire.startSide = block.slot;
                    wire.endSide = block.tier;
                    break;

            }
        }
        // Every case below only reads wires made in the pass above, so a part's entry may sit
        // anywhere in the list relative to its wires. Names with no case, including
        // workspaceConfiguration and AssetWireView, pass through the switch with no effect.
        for (BlockConfig block : getBlocks()) {
            switch (block.getBlockName()) {
                case "FIDBody":
                    // loadBlocks receives the blocks field itself, not the copy this loop
                    // iterates, so it sees every entry, including the wires and this FIDBody
                    // entry.
                    AboutPanel view = new AboutPanel(surface);
                    view.originX = block.getPosX();
                    view.originY = block.getPosY();
                    view.loadBlocks(blocks);
                    break;
                case "PIC18FView":
                    // Both delete loops remove whatever pins the two surface getters return at
                    // that moment. The place of this entry among the PIC18F pin entries therefore
                    // decides which pins are kept.
                    Pic18fChipView pic18f = new Pic18fChipView(surface);
                    pic18f.posX = block.getPosX();
                    pic18f.posY = block.getPosY();
                    // The chip makes its own pins; the saved pins below replace them.
                    for (PicOutputPin pin : surface.getPIC18FOutputPinViewInstance()) pin.delete();
                    for (PicInputPin pin : surface.getPIC18FInputPinViewInstance()) pin.delete();
                    break;
                case "PIC18FoutputPin":
                    // An output pin takes its indices from getInputIndices, keeps them in
                    // wireIndices and resolves each into outputWires. For example, [0, 2] attaches
                    // assetWires.get(0) and assetWires.get(2).
                    PicOutputPin outputPin = new PicOutputPin(surface, block.getPosX(), block.getPosY());
                    outputPin.wireIndices = block.getInputIndices();
                    for (Integer i : block.getInputIndices()) {
                        // A stored index with no matching entry in surface.assetWires fails here.
                        // Outside a try block this aborts the whole rebuild: run() catches it, and
                        // later blocks and redraw() are skipped.
                        outputPin.outputWires.add(surface.assetWires.get(i));
                    }
                    // Every part below follows the same order: first fill the wire lists, then
                    // call disconnectAll, then run a position or bounds update. Keep that order
                    // when adding a case.
                    outputPin.disconnectAll();
                    outputPin.updatePosition();
                    break;
                case "PIC18FinputPin":
                    // Input pins read the other list, getOutputIndices, into inputWires. In most
                    // cases here, an entry's output indices feed a part's input-side list and its
                    // input indices feed the output-side list.
                    PicInputPin inputPin = new PicInputPin(surface, block.getPosX(), block.getPosY());
                    inputPin.wireIndices = block.getOutputIndices();
                    for (Integer i : block.getOutputIndices())
                        inputPin.inputWires.add(surface.assetWires.get(i));
                    inputPin.disconnectAll();
                    inputPin.updatePosition();
                    break;

                case "ArduinoMegaView":
                    // Unlike the PIC18F case, no pins are deleted here; the chip takes only a
                    // position from its entry.
                    MegaSimulationThread megaUno = new MegaSimulationThread(surface);
                    megaUno.posX = block.getPosX();
                    megaUno.posY = block.getPosY();
                    break;
                case "ArduinoMegaOutputPin":
                    // Mirrors the PIC18F output pin, but refreshes with updateBounds instead of
                    // updatePosition.
                    OutputPinBlock outputPin2 = new OutputPinBlock(surface, block.getPosX(), block.getPosY());
                    outputPin2.wireIndices = block.getInputIndices();
                    for (Integer i : block.getInputIndices()) {
                        outputPin2.outputWires.add(surface.assetWires.get(i));
                    }
                    outputPin2.disconnectAll();
                    outputPin2.updateBounds();
                    break;
                case "ArduinoMegaInputPin":
                    InputPinBlock inputPin2 = new InputPinBlock(surface, block.getPosX(), block.getPosY());
                    inputPin2.wireIndices = block.getOutputIndices();
                    for (Integer i : block.getOutputIndices())
                        inputPin2.connectedWires.add(surface.assetWires.get(i));
                    inputPin2.disconnectAll();
                    inputPin2.updateBounds();
                    break;
                case "TFT2_4View":
                    DisplayView display = new DisplayView(surface);
                    display.posX = block.getPosX();
                    display.posY = block.getPosY();
                    break;

                case "TFT2_4InputPin":
                    // The display's input pin keeps its saved indices in connectedIndices and
                    // resolves them into inputWires.
                    InputPinView inputPinPin = new InputPinView(surface, block.getPosX(), block.getPosY());
                    inputPinPin.connectedIndices = block.getOutputIndices();
                    for (Integer i : block.getOutputIndices())
                        inputPinPin.inputWires.add(surface.assetWires.get(i));
                    inputPinPin.disconnectAll();
                    inputPinPin.updatePosition();
                    break;

                case "ScopeView":
                    ScopeView scopeView = new ScopeView(surface);
                    scopeView.posX = block.getPosX();
                    scopeView.posY = block.getPosY();
                    break;
                case "ScopeInputPinView":
                    // The scope pin stores its indices in pinIndices and recomputes its center
                    // after the wires are attached.
                    ScopeInputPinView spPinP = new ScopeInputPinView(surface, block.getPosX(), block.getPosY());
                    spPinP.pinIndices = block.getOutputIndices();
                    for (Integer i : block.getOutputIndices())
                        spPinP.inputWires.add(surface.assetWires.get(i));
                    spPinP.disconnectAll();
                    spPinP.updateCenter();
                    break;
                case "SynopticLEDView":
                    // The synoptic parts from here through ButtonView each sit in their own try
                    // block with an empty catch. A bad index or any other failure ends only that
                    // part's setup, keeps the fields already assigned, and lets the loop go on to
                    // the next entry.
                    try {
                        SynopticLedView synopticLedView = new SynopticLedView(surface);
                        synopticLedView.pinIndexes = block.getOutputIndices();
                        synopticLedView.posX = block.getPosX();
                        synopticLedView.posY = block.getPosY();
                        // The entry's group field carries rotation, its delimiter carries the
                        // name, and its hex color string carries the color. The other synoptic
                        // parts reuse these same fields.
                        synopticLedView.rotation = block.getGroup();
                        synopticLedView.name = block.getDelimiter();
                        synopticLedView.color = block.getColorHex();
                        for (Integer i : block.getOutputIndices())
                            synopticLedView.inputWires.add(surface.assetWires.get(i));
                        synopticLedView.disconnectAll();
                        synopticLedView.updatePinPoints();
                    } catch (Exception e) {
                    }
                    break;
                case "PhoneSpeakerView":
                    try {
                        PhoneSpeaker speaker = new PhoneSpeaker(surface);
                        speaker.connectedPins = block.getOutputIndices();
                        speaker.positionX = block.getPosX();
                        speaker.positionY = block.getPosY();
                        speaker.rotation = block.getGroup();
                        speaker.name = block.getDelimiter();
                        speaker.color = block.getColorHex();
                        for (Integer i : block.getOutputIndices())
                            speaker.inputWires.add(surface.assetWires.get(i));
                        speaker.disconnectAll();
                        speaker.updatePosition();
                    } catch (Exception e) {
                    }
                    break;
                case "SynopticMotorView":
                    try {
                        SynopticMotorView motor = new SynopticMotorView(surface);
                        motor.connectedPins = block.getOutputIndices();
                        motor.originX = block.getPosX();
                        motor.originY = block.getPosY();
                        motor.rotation = block.getGroup();
                        motor.name = block.getDelimiter();
                        motor.color = block.getColorHex();

                        for (Integer i : block.getOutputIndices())
                            motor.inputWires.add(surface.assetWires.get(i));

                        motor.disconnectAll();
                        motor.updatePinPosition();
                    } catch (Exception e) {
                    }
                    break;
                case "SynopticMotorDCView":
                    try {
                        SynopticMotorDC dcMotor = new SynopticMotorDC(surface);
                        // Unlike the other two-list parts, the DC motor sends getInputIndices
                        // wires to connections and getOutputIndices wires to inputWires. Its
                        // inputIndices and outputIndices fields store the two lists swapped.
                        dcMotor.inputIndices = block.getOutputIndices();
                        dcMotor.outputIndices = block.getInputIndices();
                        dcMotor.posX = block.getPosX();
                        dcMotor.posY = block.getPosY();
                        dcMotor.rotation = block.getGroup();
                        dcMotor.label = block.getDelimiter();
                        dcMotor.color = block.getColorHex();

                        for (Integer i : block.getInputIndices()) {
                            WireView wire = surface.assetWires.get(i);
                            dcMotor.connections.add(wire);
                        }
                        for (Integer i : block.getOutputIndices()) {
                            WireView wire = surface.assetWires.get(i);
                            dcMotor.inputWires.add(wire);
                        }

                        dcMotor.disconnectAll();
                        dcMotor.updatePinPoints();
                    } catch (Exception e) {
                    }
                    break;

                case "LEDView":
                    try {
                        LedElement led = new LedElement(surface);
                        // The LED keeps both index lists and fills both wire lists, using the same
                        // swap as the pins above.
                        led.inputWireIndices = block.getOutputIndices();
                        led.outputWireIndices = block.getInputIndices();
                        led.positionX = block.getPosX();
                        led.positionY = block.getPosY();
                        led.rotation = block.getGroup();
                        for (Integer i : block.getInputIndices())
                            led.outputWires.add(surface.assetWires.get(i));
                        for (Integer i : block.getOutputIndices())
                            led.inputWires.add(surface.assetWires.get(i));
                        led.disconnectAll();
                        led.updatePinPositions();
                    } catch (Exception e) {
                    }
                    break;
                case "SynopticButtonView":
                    try {
                        SynopticButton ledStatus = new SynopticButton(surface);
                        // The button takes only input indices, which feed outputWires; no color is
                        // restored for it.
                        ledStatus.connectedPins = block.getInputIndices();
                        ledStatus.posX = block.getPosX();
                        ledStatus.posY = block.getPosY();
                        ledStatus.rotation = block.getGroup();
                        ledStatus.name = block.getDelimiter();
                        for (Integer i : block.getInputIndices())
                            ledStatus.outputWires.add(surface.assetWires.get(i));
                        ledStatus.disconnectAll();
                        ledStatus.updatePinPosition();
                    } catch (Exception e) {
                    }
                    break;
                case "SynopticTemperatureView":
                    try {
                        SynopticTemperatureView temperatureView = new SynopticTemperatureView(surface);
                        temperatureView.pinIndexes = block.getInputIndices();
                        temperatureView.modelX = block.getPosX();
                        temperatureView.modelY = block.getPosY();
                        temperatureView.rotation = block.getGroup();
                        // The entry's scale field carries each sensor's numeric setting:
                        // voltageLevel here, volts for the potentiometer, voltage for the light
                        // sensor and gain for the microphone.
                        temperatureView.voltageLevel = block.scale;
                        temperatureView.label = block.getDelimiter();
                        for (Integer i : block.getInputIndices())
                            temperatureView.outputWires.add(surface.assetWires.get(i));
                        temperatureView.disconnectAll();
                        temperatureView.updatePinPoint();
                    } catch (Exception e) {
                    }
                    break;
                case "SynopticPotentiometerView":
                    try {
                        SynopticPotentiometer Potentiometer = new SynopticPotentiometer(surface);
                        Potentiometer.connectedIndexes = block.getInputIndices();
                        Potentiometer.positionX = block.getPosX();
                        Potentiometer.positionY = block.getPosY();
                        Potentiometer.rotation = block.getGroup();
                        Potentiometer.volts = block.scale;
                        Potentiometer.label = block.getDelimiter();
                        for (Integer i : block.getInputIndices())
                            Potentiometer.outputWires.add(surface.assetWires.get(i));
                        Potentiometer.disconnectAll();
                        Potentiometer.updatePinPoint();
                    } catch (Exception e) {
                    }
                    break;
                case "PhoneLightSensorView":
                    try {
                        PhoneLightSensorPart lightSensor = new PhoneLightSensorPart(surface);
                        lightSensor.connectedPins = block.getInputIndices();
                        lightSensor.posX = block.getPosX();
                        lightSensor.posY = block.getPosY();
                        lightSensor.rotation = block.getGroup();
                        lightSensor.voltage = block.scale;
                        lightSensor.label = block.getDelimiter();
                        for (Integer i : block.getInputIndices())
                            lightSensor.outputWires.add(surface.assetWires.get(i));
                        lightSensor.disconnectAll();
                        lightSensor.updatePinPosition();
                    } catch (Exception e) {
                    }
                    break;
                case "PhoneMicSensorView":
                    try {
                        MicSensor mic = new MicSensor(surface);
                        mic.connectedIndices = block.getInputIndices();
                        mic.posX = block.getPosX();
                        mic.posY = block.getPosY();
                        mic.rotation = block.getGroup();
                        mic.gain = block.scale;
                        mic.name = block.getDelimiter();
                        for (Integer i : block.getInputIndices())
                            mic.outputWires.add(surface.assetWires.get(i));
                        mic.disconnectAll();
                        mic.updatePinPosition();
                    } catch (Exception e) {
                    }
                    break;
                case "ButtonView":
                    try {
                        // ButtonView entries build a SwitchElement with wires on both sides,
                        // separate from the one-sided SynopticButtonView case.
                        SwitchElement ledElement = new SwitchElement(surface);
                        ledElement.inputConnections = block.getOutputIndices();
                        ledElement.outputConnections = block.getInputIndices();
                        ledElement.posX = block.getPosX();
                        ledElement.posY = block.getPosY();
                        ledElement.rotation = block.getGroup();
                        for (Integer i : block.getInputIndices())
                            ledElement.outputWires.add(surface.assetWires.get(i));
                        for (Integer i : block.getOutputIndices())
                            ledElement.inputWires.add(surface.assetWires.get(i));
                        ledElement.disconnectAll();
                        ledElement.updatePins();
                    } catch (Exception e) {
                    }
                    break;
                case "ResistorView":
                    // The resistor, the voltmeter, the amplifier and the source parts below have
                    // no try block, so any exception in them ends the whole rebuild.
                    ResistorComponent resistor = new ResistorComponent(surface);
                    resistor.inputConnections = block.getOutputIndices();
                    resistor.outputConnections = block.getInputIndices();
                    resistor.posX = block.getPosX();
                    resistor.posY = block.getPosY();
                    for (Integer i : block.getInputIndices())
                        resistor.outputWires.add(surface.assetWires.get(i));
                    for (Integer i : block.getOutputIndices())
                        resistor.inputWires.add(surface.assetWires.get(i));
                    resistor.disconnectAll();
                    resistor.updateBounds();
                    break;
                case "VoltMeterView":
                    VoltMeterPart voltmeter = new VoltMeterPart(surface);
                    voltmeter.inputPinIndices = block.getOutputIndices();
                    voltmeter.outputPinIndices = block.getInputIndices();
                    voltmeter.posX = block.getPosX();
                    voltmeter.posY = block.getPosY();
                    for (Integer i : block.getInputIndices())
                        voltmeter.outputWires.add(surface.assetWires.get(i));
                    for (Integer i : block.getOutputIndices())
                        voltmeter.inputWires.add(surface.assetWires.get(i));
                    voltmeter.disconnectAll();
                    voltmeter.updateBounds();
                    break;

                case "AmplifierView":
                    Amplifier amp = new Amplifier(surface);
                    amp.inputWireIndices = block.getOutputIndices();
                    amp.outputWireIndices = block.getInputIndices();
                    amp.posX = block.getPosX();
                    amp.posY = block.getPosY();
                    amp.rotation = block.getGroup();
                    amp.label = block.getDelimiter();
                    // The amplifier's gain comes from the entry's offsetX, not from scale as with
                    // the sensors.
                    amp.gain = block.offsetX;
                    for (Integer i : block.getInputIndices())
                        amp.outputWires.add(surface.assetWires.get(i));
                    for (Integer i : block.getOutputIndices())
                        amp.inputWires.add(surface.assetWires.get(i));
                    amp.disconnectAll();
                    amp.updatePoints();
                    break;
                case "GNDView":
                    // Ground connects only on its input side and VCC only on its output side, so
                    // each reads just one index list.
                    GroundPinView gndPin = new GroundPinView(surface);
                    gndPin.connectedWireIndices = block.getOutputIndices();
                    gndPin.posX = block.getPosX();
                    gndPin.posY = block.getPosY();
                    gndPin.rotation = block.getGroup();
                    for (Integer i : block.getOutputIndices())
                        gndPin.inputWires.add(surface.assetWires.get(i));
                    gndPin.disconnectAll();
                    gndPin.updatePosition();
                    break;
                case "VCCView":
                    VccView vccPin = new VccView(surface);
                    vccPin.connectedPins = block.getInputIndices();
                    vccPin.posX = block.getPosX();
                    vccPin.posY = block.getPosY();
                    vccPin.rotation = block.getGroup();
                    for (Integer i : block.getInputIndices())
                        vccPin.outputWires.add(surface.assetWires.get(i));
                    vccPin.disconnectAll();
                    vccPin.updatePinPosition();
                    break;
                case "ClockView":
                    ClockView clock = new ClockView(surface);
                    clock.wireIndices = block.getInputIndices();
                    clock.posX = block.getPosX();
                    clock.posY = block.getPosY();
                    clock.rotation = block.getGroup();
                    for (Integer i : block.getInputIndices())
                        clock.outputWires.add(surface.assetWires.get(i));
                    clock.disconnectAll();
                    clock.updatePinPoint();
                    break;
                case "FunctionGeneratorView":
                    FunctionGeneratorView fgv = new FunctionGeneratorView(surface);
                    fgv.connectedPins = block.getInputIndices();
                    fgv.posX = block.getPosX();
                    fgv.posY = block.getPosY();
                    fgv.rotation = block.getGroup();
                    // A null code leaves waveForm at whatever the constructor set.
                    if (block.code != null) fgv.waveForm = block.code;
                    // Frequency reuses the entry's speed field, and duty cycle reuses its gain
                    // field.
                    fgv.frequency = block.speed;
                    fgv.dutyCycle = block.gain;
                    for (Integer i : block.getInputIndices())
                        fgv.outputWires.add(surface.assetWires.get(i));
                    fgv.disconnectAll();
                    fgv.updateBounds();
                    break;
            }
        }
        // Redraw runs once, after every part is created, rather than once per part.
        surface.redraw();
    }

    /**
     * Writes the text under the current tempIndex name, then advances tempIndex and saveCount, so
     * the next readTempBlocks looks one number higher. With tempIndex 0, restore() writes temp0
     * plus the project name plus _RunPart.fid and leaves tempIndex at 1.
     */
    private void saveTempFile(String data) {
        StorageHelper.writeCacheFile(
                context,
                data,
                "temp" + RunState.tempIndex + MainActivity.currentProjectName + "_RunPart" + ".fid"
        );
        RunState.tempIndex++;
        RunState.saveCount++;
    }

    /**
     * Exceptions during read or rebuild are caught and reported. tempIndex advances only after a
     * rebuild, and the dialog is still dismissed.
     */
    public void restoreFromTemp() {
        try {
            ArrayList<BlockConfig> temp = readTempBlocks();
            // A null parse is turned into an exception, so it takes the same toast path as a read
            // failure and leaves the surface untouched.
            if (temp == null) throw new IllegalStateException("No cached state");
            // The surface is cleared only once parsed data is in hand.
            surface.clearAll();
            blocks = temp;
            buildViews();
            RunState.tempIndex++;
        } catch (Exception e) {
            showRestoreError();
        }
        if (progressDialog != null) progressDialog.dismiss();
    }

    private void showRestoreError() {
        // The toast is posted to the main thread's Looper, so this works when called from the
        // loader thread as well as from the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Could not restore the previous state", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns a shallow copy: the list can't be changed through it, but the BlockConfig objects
     * are shared with the blocks field.
     */
    public ArrayList<BlockConfig> getBlocks() {
        return new ArrayList<>(blocks);
    }

    /**
     * Exceptions from reading, parsing or rebuilding are not caught here. They pass to the caller,
     * which for run() means they are dropped silently.
     */
    public void restore() {
        surface.clearAll();
        blocks = readSavedBlocks();
        buildViews();
    }

    @Override
    public void run() {
        // Any failure in restore ends here with no message, unlike restoreFromTemp, which shows a
        // toast.
        try {
            restore();
        } catch (Exception e) {
        }
        // SpinWaiter is asked to wait 500 ms before the dialog is dismissed, so the dialog stays
        // up about that long after the rebuild ends.
        new SpinWaiter().busyWaitMillis(500);
        if (progressDialog != null) progressDialog.dismiss();
        super.run();
    }

}
