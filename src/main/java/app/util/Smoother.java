package app.util;

/**
 * Smooths a block of PCM samples before it is played.
 */
public final class Smoother {
    private Smoother() {
    }

    /**
     * Three-point moving average; the result has the same length as the input.
     */
    public static short[] smooth(short[] samples) {
        short[] out = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            int sum = samples[i], n = 1;
            if (i > 0) { sum += samples[i - 1]; n++; }
            if (i < samples.length - 1) { sum += samples[i + 1]; n++; }
            out[i] = (short) (sum / n);
        }
        return out;
    }
}
