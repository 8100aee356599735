/*
 * Part of the stand-in mail server (see MailServer): writes the small PNG images it serves
 * (avatars, image attachments of the seed, captcha codes drawn as seven-segment digits).
 */
package mailserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Builds 24-bit RGB PNG images in memory from int arrays of 0xRRGGBB pixels. encode writes each
 * row with filter byte 0, deflates all rows into one IDAT chunk, and frames the IHDR, IDAT and
 * IEND chunks, each with a big-endian length and a CRC32 over type and data. digits fills one
 * rectangle for each set bit of a digit's SEGMENTS mask.
 */
final class Png {
    /** Segments a..g of the digits 0-9, bit 0 = top, then clockwise, bit 6 = middle. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private Png() {
    }

    static byte[] solid(int w, int h, int rgb) {
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        return encode(w, h, pixels);
    }

    /** Dark digits on a light ground, 20x32 pixels per digit. */
    static byte[] digits(String code) {
        int w = 8 + code.length() * 20, h = 40;
        int[] p = new int[w * h];
        Arrays.fill(p, 0xF2EFD8);
        for (int n = 0; n < code.length(); n++) {
            int seg = SEGMENTS[code.charAt(n) - '0'], x = 8 + n * 20, y = 4, s = 3;
            int[][] rects = {{x, y, 14, s}, {x + 11, y, s, 16}, {x + 11, y + 16, s, 16},
                    {x, y + 29, 14, s}, {x, y + 16, s, 16}, {x, y, s, 16}, {x, y + 15, 14, s}};
            for (int k = 0; k < 7; k++) {
                if ((seg >> k & 1) != 0) {
                    for (int yy = rects[k][1]; yy < rects[k][1] + rects[k][3]; yy++) {
                        Arrays.fill(p, yy * w + rects[k][0], yy * w + rects[k][0] + rects[k][2], 0x202040);
                    }
                }
            }
        }
        return encode(w, h, p);
    }

    static byte[] encode(int w, int h, int[] rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        int c = rgb[y * w + x];
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }
}
