/*
 * Provides fixed-point sine and cosine from one quarter-wave table, plus clamping. The table holds
 * 257 entries, one per 1/1024 of a turn from 0 to 256, scaled by 1024 and rounded.
 */
package core.math;

/**
 * Fixed point helpers: a full turn is 1024, sin and cos are scaled by 1024.
 */
public final class MathUtil {
    private static final short[] SINES = new short[257];

    static {
        for (int i = 0; i <= 256; i++) {
            SINES[i] = (short) Math.floor(Math.sin(i * Math.PI / 512) * 1024 + 0.5);
        }
    }

    public static int sin(int angle) {
        // Masking wraps any angle into 0..1023, including negative ones: -1 becomes 1023.
        angle &= 1023;
        if (angle < 256) {
            return SINES[angle];
        } else if (angle < 512) {
            return SINES[512 - angle];
        } else if (angle < 768) {
            return -SINES[angle - 512];
        }
        return -SINES[1024 - angle];
    }

    public static int cos(int angle) {
        // A quarter turn (256) ahead of sine gives cosine.
        return sin(angle + 256);
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
