package ru.pelraro.util;

import java.math.BigInteger;

/**
 * The initial state of the Blowfish cipher: the four S-boxes at 0..1023, then the P-array at
 * 1024..1041. Blowfish fills them, P-array first, with the hexadecimal digits of the fractional
 * part of pi; they are computed here once, with Machin's formula pi = 16 atan(1/5) - 4 atan(1/239).
 */
public class BlowfishConstants {

    private static final int P_SIZE = 18;
    private static final int BOXES_SIZE = 4 * 256;
    /**
     * Extra binary places that soak up the truncation error of the many series divisions, which
     * builds up in the lowest bits.
     */
    private static final int GUARD_BITS = 64;

    public static final int[] INITIAL_BOXES = computeBoxes();

    private static int[] computeBoxes() {
        final int words = P_SIZE + BOXES_SIZE;
        // Here words = 18 + 1024 = 1042 and bits = 1042 * 32 + 64 = 33408.
        final int bits = words * 32 + GUARD_BITS;
        // pi as a fixed-point number with 'bits' binary places
        BigInteger pi = arctan(5, bits).shiftLeft(4).subtract(arctan(239, bits).shiftLeft(2));
        // Subtracting 3 leaves the fractional part; dropping the guard bits leaves exactly words *
        // 32 bits.
        BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(GUARD_BITS);
        int[] boxes = new int[words];
        for (int i = 0; i < words; i++) {
            // Word i is the i-th group of 32 bits after the point, most significant first;
            // intValue keeps only the low 32 bits of the shifted value.
            int word = fraction.shiftRight((words - 1 - i) * 32).intValue();
            // The first 18 words go to the P-array at 1024..1041, the rest to the S-boxes from
            // index 0.
            boxes[i < P_SIZE ? BOXES_SIZE + i : i - P_SIZE] = word;
        }
        return boxes;
    }

    /**
     * atan(1/x) with 'bits' binary places, from the series 1/x - 1/(3x^3) + 1/(5x^5) - ...
     */
    private static BigInteger arctan(int x, int bits) {
        BigInteger xSquared = BigInteger.valueOf((long) x * x);
        BigInteger power = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
        BigInteger sum = power;
        // Ends once x^-(2n+1) truncates to zero, because every later term would add nothing.
        for (int n = 1; power.signum() != 0; n++) {
            power = power.divide(xSquared);
            BigInteger term = power.divide(BigInteger.valueOf(2 * n + 1));
            sum = (n & 1) == 1 ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }
}
