/*
 * Drives the app's ProgrammerProtocol, through a PrintClient, against the bootloader exchange and
 * checks each command it answers with. Every test first hands printIfIdle an image, then feeds
 * replies to the private processReceived, which returns the next command to send.
 * flashThroughBoard pumps those commands into a board running on its own thread over pipes until
 * the exchange ends, then inspects what the board logged and wrote. The scripted tests call
 * reply() by hand and compare each returned command.
 */
package com.example.fastindustrialdevelopment.bootloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.bluetooth.printer.PrintClient;
import app.bluetooth.printer.ProgrammerProtocol;
import app.board.LptBootloaderBoard;
import app.connection.callback.ConnectionCallback;
import app.connection.type.Edition;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules ProgrammerProtocol speaks: 128-byte blocks with an even, zero-padded last one, the
 * inverted checksum, the three little-endian pointer bytes from 0x800, what each error reply makes
 * it send again, and the progress per written block. Replies come from the board stand-in over
 * pipes, or are scripted by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BootloaderProtocolTest {
    private final List<Integer> levels = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    /**
     * Only secondary text and levels are kept, each in arrival order, so a test can check the
     * whole progress sequence or the latest error line.
     */
    private final PrintClient host = new PrintClient(new ConnectionCallback() {
        public void onPrimaryText(String text) { }
        public void onSecondaryText(String text) { messages.add(text); }
        public void onLevel(int level) { levels.add(level); }
    });
    private final LptBootloaderBoard board = new LptBootloaderBoard();

    @After
    public void boardOff() {
        board.stop();
    }

    @Test
    public void blocksAre128BytesAndTheLastIsPaddedToAnEvenLength() throws Exception {
        byte[] image = image(301);
        flashThroughBoard(image);
        // 301 bytes split as 128, 128 and 45, the 45 padded to 46; 'H' carries words, half the
        // byte count, so 64, 64, 23.
        assertEquals(Arrays.asList(64, 64, 23), sizesSent());
        assertArrayEquals(image, board.flash(0x800, 301));
        // One pad byte, zero, lands at 0x800 + 301 and the next byte is still erased 0xFF, so
        // exactly one byte was added.
        assertArrayEquals(new byte[]{0, (byte) 0xFF}, board.flash(0x800 + 301, 2));

        levels.clear();
        // A fresh board, since flashThroughBoard expects exactly one finished session and the
        // shared board already has one, along with the first image's logged commands.
        LptBootloaderBoard second = new LptBootloaderBoard();
        try {
            flashThroughBoard(second, image(256));
            assertEquals("no empty block after two full ones", Arrays.asList(64, 64), sizes(second));
        } finally {
            second.stop();
        }
    }

    @Test
    public void pointerIsThreeLittleEndianBytesFrom0x800() throws Exception {
        // 0xF800 bytes fill 0x1F0 full blocks and the 2 left over make one more, 0x1F1 in all;
        // that last block starts at 0x800 + 0xF800 = 0x10000, which needs the third pointer byte.
        byte[] image = image(0xF800 + 2);
        flashThroughBoard(image);
        List<Integer> pointers = new ArrayList<>();
        for (byte[] command : board.received()) {
            if (command.length == 4 && command[0] == 'P') {
                pointers.add((command[1] & 0xFF) | (command[2] & 0xFF) << 8 | (command[3] & 0xFF) << 16);
            }
        }
        assertEquals(0x1F1, pointers.size());
        for (int i = 0; i < pointers.size(); i++) assertEquals(0x800 + 128 * i, (int) pointers.get(i));
        assertArrayEquals(Arrays.copyOfRange(image, 0xF800, 0xF802), board.flash(0x10000, 2));
    }

    @Test
    public void checksumFoldsEachPairsCarryAndIsInverted() throws Exception {
        // 0xFF+0x02 = 0x101 → 0x02; 0x90+0x90 = 0x120 → 0x21; 0x23 inverted is 0xDC.
        toSecondHalf(new byte[]{(byte) 0xFF, 0x02, (byte) 0x90, (byte) 0x90});
        // 0xDD is one off the right 0xDC, so the client answers 'D' and asks for the block again
        // before sending any pointer.
        assertArrayEquals(bytes('D'), reply('V', 0xDD));
        reply('S');
        reply('O');
        assertArrayEquals(bytes('P', 0x00, 0x08, 0x00), reply('V', 0xDC));
        reply('C');
        reply('B');
        reply('O', 'K');

        // The running sum keeps 8 bits: 0x80+0x80 twice is 0x00 (+1+1) = 0x02, inverted 0xFD.
        toSecondHalf(new byte[]{(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80});
        assertArrayEquals(bytes('P', 0x00, 0x08, 0x00), reply('V', 0xFD));
    }

    @Test
    public void eachErrorReplyResendsWhatWasLastAsked() throws Exception {
        byte[] image = new byte[128];
        for (int i = 0; i < 128; i++) image[i] = (byte) i;
        host.printIfIdle(image, null, Edition.PIC18F67K22);
        assertArrayEquals("LPT".getBytes(), reply('I'));
        // Every 'E' makes the client resend its last command unchanged; after an identification
        // error it also reports a line starting with that text.
        assertArrayEquals("LPT".getBytes(), reply('E'));
        assertTrue(messages.toString(), messages.get(messages.size() - 1).startsWith("Identification error"));
        assertArrayEquals(bytes('R'), reply('A'));
        assertArrayEquals(bytes('R'), reply('E'));
        assertArrayEquals(bytes('H', 64), reply('B'));
        assertArrayEquals(bytes('H', 64), reply('E'));
        assertArrayEquals(bytes('D'), reply('C'));
        assertArrayEquals(bytes('D'), reply('E'));
        assertArrayEquals(Arrays.copyOfRange(image, 0, 64), reply('S'));
        // With an offset, only the rest of the half from that byte on is resent, here bytes 10 to
        // 63.
        assertArrayEquals("'E', n skips n bytes", Arrays.copyOfRange(image, 10, 64), reply('E', 10));
        assertArrayEquals(Arrays.copyOfRange(image, 64, 128), reply('O'));
        assertArrayEquals(Arrays.copyOfRange(image, 64, 128), reply('E'));
        assertArrayEquals("a wrong checksum asks again for the block", bytes('D'), reply('V', 0x00));
        assertArrayEquals(Arrays.copyOfRange(image, 0, 64), reply('S'));
        assertArrayEquals(Arrays.copyOfRange(image, 64, 128), reply('O'));
        // bytes 0..127: the pairs sum to 0x1FC0, kept as 0xC0, inverted 0x3F
        assertArrayEquals(bytes('P', 0x00, 0x08, 0x00), reply('V', 0x3F));
        assertArrayEquals(bytes('P', 0x00, 0x08, 0x00), reply('E'));
        assertArrayEquals(bytes('W'), reply('C'));
        assertArrayEquals(bytes('W'), reply('E'));
        assertArrayEquals(bytes('S'), reply('B'));
    }

    @Test
    public void anErrorOffsetInTheSecondHalfResendsTheRestOfThatHalf() throws Exception {
        byte[] image = new byte[128];
        for (int i = 0; i < 128; i++) image[i] = (byte) i;
        host.printIfIdle(image, null, Edition.PIC18F67K22);
        reply('I');
        reply('A');
        reply('B');
        reply('C');
        reply('S');
        assertArrayEquals(Arrays.copyOfRange(image, 64, 128), reply('O'));
        // The offset counts from the start of the second half, so 10 there means image byte 64 +
        // 10 = 74.
        assertArrayEquals(Arrays.copyOfRange(image, 74, 128), reply('E', 10));
    }

    @Test
    public void progressGrowsByTheBlockJustWritten() throws Exception {
        flashThroughBoard(image(300));
        // Each written block adds one level between the opening 0 and the closing 100, so three
        // blocks give five values and two blocks give four.
        assertEquals(Arrays.asList(0, 41, 83, 97, 100), levels);

        levels.clear();
        LptBootloaderBoard second = new LptBootloaderBoard();
        try {
            flashThroughBoard(second, image(256));
            assertEquals("a full last block", Arrays.asList(0, 49, 98, 100), levels);
        } finally {
            second.stop();
        }
    }

    /**
     * Runs a scripted session until both halves have gone out, so the next reply a caller feeds is
     * the 'V' checksum; a 4-byte image is one block of two words.
     */
    private void toSecondHalf(byte[] image) throws Exception {
        host.printIfIdle(image, null, Edition.PIC18F67K22);
        reply('I');
        reply('A');
        reply('B');
        reply('C');
        assertArrayEquals(Arrays.copyOfRange(image, 0, 2), reply('S'));
        assertArrayEquals(Arrays.copyOfRange(image, 2, 4), reply('O'));
    }

    private void flashThroughBoard(byte[] image) throws Exception {
        flashThroughBoard(board, image);
    }

    /** The app's side of the exchange, one board reply at a time, until "OK". */
    private void flashThroughBoard(LptBootloaderBoard to, byte[] image) throws Exception {
        PipedInputStream fromBoard = new PipedInputStream(4096);
        to.start(new PipedOutputStream(fromBoard));
        host.printIfIdle(image, null, Edition.PIC18F67K22);
        byte[] command = ".".getBytes();
        byte[] buffer = new byte[1024];
        while (command != null) {
            to.input().write(command);
            // Each reply is read as whatever the board has written by then; the board sends each
            // reply in one flushed write.
            int n = fromBoard.read(buffer);
            command = processReceived(Arrays.copyOf(buffer, n));
        }
        // Exactly one session must have reached 'S' and 'O','K', which also fails if the same
        // board is flashed twice.
        assertEquals(1, to.sessionsDone());
    }

    private List<Integer> sizesSent() {
        return sizes(board);
    }

    private static List<Integer> sizes(LptBootloaderBoard board) {
        List<Integer> sizes = new ArrayList<>();
        for (byte[] command : board.received()) {
            if (command.length == 2 && command[0] == 'H') sizes.add((int) command[1]);
        }
        return sizes;
    }

    private byte[] reply(int... bytes) throws Exception {
        return processReceived(bytes(bytes));
    }

    private byte[] processReceived(byte[] reply) throws Exception {
        // processReceived is not public, so it is opened by reflection; host must be a
        // ProgrammerProtocol for invoke to accept it.
        Method process = ProgrammerProtocol.class.getDeclaredMethod("processReceived", byte[].class, int.class);
        process.setAccessible(true);
        return (byte[]) process.invoke(host, reply, reply.length);
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static byte[] image(int length) {
        byte[] image = new byte[length];
        // The i >> 7 term adds the block index, so equal offsets in different blocks differ: byte
        // 128 is 0x380 + 1, kept as 0x81.
        for (int i = 0; i < length; i++) image[i] = (byte) (i * 7 + (i >> 7));
        return image;
    }
}
