package com.example.fastindustrialdevelopment.SimulationPart.synoptic;

/**
 * One pin of a chip: the address of its port register and its bit in that register.
 */
public class PinDescriptor {

    private final int address;

    private final int bit;

    public PinDescriptor(int address, int bit) {
        this.address = address;
        this.bit = bit;
    }

    public int getAddress() {
        return address;
    }

    public int getBit() {
        return bit;
    }
}
