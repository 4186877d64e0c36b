/*
 * Base type for circuit parts that keeps three wire lists and hands each listed wire this
 * component with a terminal number: 1 for input wires, 2 for connections and output wires.
 */
package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

import java.util.ArrayList;
import java.util.List;

public abstract class CircuitComponent {
    
    public List<WireView> connections = new ArrayList<>();



    public List<WireView> inputWires = new ArrayList<>();

    public List<WireView> outputWires = new ArrayList<>();

    /**
     * Bounds set by subclasses; ResistorComponent gives maxX and maxXAlt the same value, posX +
     * width.
     */
    public float maxX, maxXAlt, maxY, minY;

    public List<WireView> getConnections() {
        return new ArrayList<>(connections);
    }

    public List<WireView> getInputWires() {
        return new ArrayList<>(inputWires);
    }

    public List<WireView> getOutputWires() {
        return new ArrayList<>(outputWires);
    }

    // Passes this component with its terminal number to every attached wire
    public void disconnectAll() {

        
        // Iterating a copy means a change to the live list during the loop does not throw
        // ConcurrentModificationException.
        for (WireView inputWire: getInputWires()) {
            inputWire.attachTerminal(this, 1);
        }

        
        for (WireView connection: getConnections()) {
            connection.attachTerminal(this, 2);
        }

        
        for (WireView outputWire: getOutputWires()) {
            outputWire.attachTerminal(this, 2);
        }
    }

}
