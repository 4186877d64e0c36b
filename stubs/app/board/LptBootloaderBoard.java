package app.board;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a PIC18F67K22 board running the LPT Bluetooth bootloader: it answers the bootloader
 * protocol as app.bluetooth.printer.ProgrammerProtocol expects it and keeps what it is sent.
 *
 * What the app writes comes in on {@link #input()}; the replies go out on the stream given to
 * {@link #start(OutputStream)}. (Under Robolectric these are a ShadowBluetoothSocket's output stream
 * and input-stream feeder.) One session: '.' → 'I'; "LPT" → 'A'; "R" → 'B'; then per block
 * 'H',words → 'C'; "D" → 'S'; first half → 'O'; second half → 'V',checksum; "D" → 'S' again (resend)
 * or 'P',addr[7:0],addr[15:8],addr[23:16] → 'C'; 'W' (flash) or 'E' (EEPROM) writes the block →
 * 'B'; "S" ends the session with "OK". Flash and EEPROM start erased (0xFF).
 */
public class LptBootloaderBoard {

    private final byte[] flash = new byte[0x20000];
    private final byte[] eeprom = new byte[0x400];
    private final List<byte[]> received = new ArrayList<>();
    private final PipedOutputStream input = new PipedOutputStream() {
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            super.write(b, off, len);
            flush(); // wakes the reading side at once
        }
    };
    private final PipedInputStream fromHost;
    private volatile int identificationErrors, checksumErrors, sessionsDone;
    private Thread thread;

    public LptBootloaderBoard() {
        Arrays.fill(flash, (byte) 0xFF);
        Arrays.fill(eeprom, (byte) 0xFF);
        try {
            fromHost = new PipedInputStream(input, 4096);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stream the app writes to. */
    public PipedOutputStream input() {
        return input;
    }

    /** Starts answering on its own thread; replies are written to toHost. */
    public synchronized void start(OutputStream toHost) {
        thread = new Thread(() -> {
            try {
                DataInputStream host = new DataInputStream(fromHost);
                while (true) session(host, toHost);
            } catch (IOException e) {
                // link closed or board stopped
            }
        }, "LPT board");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) thread.interrupt();
    }

    /** The next n identifications ("LPT") are answered with 'E'. */
    public void rejectIdentification(int n) {
        identificationErrors = n;
    }

    /** The next n blocks are answered with a wrong checksum. */
    public void corruptChecksums(int n) {
        checksumErrors = n;
    }

    /** Sessions ended with "OK". */
    public int sessionsDone() {
        return sessionsDone;
    }

    public synchronized byte[] flash(int address, int length) {
        return Arrays.copyOfRange(flash, address, address + length);
    }

    public synchronized byte[] eeprom(int address, int length) {
        return Arrays.copyOfRange(eeprom, address, address + length);
    }

    /** Every command received, one array per command ('H' with its size, 'P' with its address, a half block). */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    private void session(DataInputStream host, OutputStream toHost) throws IOException {
        while (log(read(host, 1))[0] != '.') reply(toHost, 'E');
        reply(toHost, 'I');
        while (true) {
            byte[] id = log(read(host, 3));
            if (Arrays.equals(id, "LPT".getBytes()) && identificationErrors <= 0) break;
            identificationErrors--;
            reply(toHost, 'E');
        }
        reply(toHost, 'A');
        while (log(read(host, 1))[0] != 'R') reply(toHost, 'E');
        reply(toHost, 'B');
        while (true) {
            byte command = read(host, 1)[0];
            if (command != 'H') log(new byte[]{command});
            if (command == 'S') {
                sessionsDone++;
                reply(toHost, 'O', 'K');
                return;
            }
            if (command != 'H') {
                reply(toHost, 'E');
                continue;
            }
            int words = read(host, 1)[0] & 0xFF;
            log(new byte[]{'H', (byte) words});
            reply(toHost, 'C');
            while (log(read(host, 1))[0] != 'D') reply(toHost, 'E');
            reply(toHost, 'S');
            byte[] block = new byte[2 * words];
            int address;
            while (true) {
                System.arraycopy(log(read(host, words)), 0, block, 0, words);
                reply(toHost, 'O');
                System.arraycopy(log(read(host, words)), 0, block, words, words);
                byte sum = checksum(block);
                if (checksumErrors > 0) {
                    checksumErrors--;
                    sum ^= 0x5A;
                }
                reply(toHost, 'V', sum);
                byte next = read(host, 1)[0];
                if (next == 'P') {
                    byte[] a = read(host, 3);
                    log(new byte[]{'P', a[0], a[1], a[2]});
                    address = (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16;
                    break;
                }
                log(new byte[]{next});
                reply(toHost, 'S'); // "D": the block again
            }
            reply(toHost, 'C');
            byte memory = log(read(host, 1))[0];
            synchronized (this) {
                System.arraycopy(block, 0, memory == 'W' ? flash : eeprom, address, block.length);
            }
            reply(toHost, 'B');
        }
    }

    /** Byte pairs summed with the pair's carry folded in, the running sum kept to 8 bits, inverted. */
    private static byte checksum(byte[] block) {
        int sum = 0;
        for (int i = 0; i + 1 < block.length; i += 2) {
            int pair = (block[i] & 0xFF) + (block[i + 1] & 0xFF);
            sum = (sum + (pair & 0xFF) + (pair >> 8)) & 0xFF;
        }
        return (byte) ~sum;
    }

    private static byte[] read(DataInputStream host, int n) throws IOException {
        byte[] bytes = new byte[n];
        host.readFully(bytes);
        return bytes;
    }

    private synchronized byte[] log(byte[] command) {
        received.add(command);
        return command;
    }

    private static void reply(OutputStream toHost, int... bytes) throws IOException {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = (byte) bytes[i];
        toHost.write(out);
        toHost.flush();
    }
}
