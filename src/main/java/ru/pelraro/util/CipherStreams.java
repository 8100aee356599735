/*
 * Wraps a stream so that what is written is stored Blowfish-encrypted and what is read is
 * decrypted, each using the whole key array. Both sides hold the entire content in memory. Nothing
 * reaches the wrapped output before close(), and the input is read to its end at the first read
 * call.
 */
package ru.pelraro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.pelraro.mailbox.security.crypto.Blowfish;

/**
 * Streams that keep their data Blowfish-encrypted under a byte key. The writer encrypts the whole
 * content on close, zero-padded to the 8-byte block size; the reader decrypts it on first read,
 * padding included.
 */
public class CipherStreams {

    public static class CipherInputStream extends InputStream {

        private final InputStream mIn;
        private final byte[] mKey;
        private InputStream mPlain;

        public CipherInputStream(InputStream in, byte[] key) {
            mIn = in;
            mKey = key;
        }

        /**
         * Built once on the first read. Later reads serve the decrypted copy.
         */
        private InputStream plain() throws IOException {
            if (mPlain == null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Reads until the wrapped stream returns -1 or 0.
                for (int n; (n = mIn.read(buf)) > 0; ) {
                    content.write(buf, 0, n);
                }
                byte[] data = content.toByteArray();
                // Decrypts the whole buffer in place.
                Blowfish.decrypt(mKey, mKey.length, data, data.length);
                mPlain = new ByteArrayInputStream(data);
            }
            return mPlain;
        }

        @Override
        public int read() throws IOException {
            return plain().read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return plain().read(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Only the wrapped stream is closed, because the decrypted copy needs no closing.
            mIn.close();
        }
    }

    public static class CipherOutputStream extends OutputStream {

        private final OutputStream mOut;
        private final byte[] mKey;
        private final ByteArrayOutputStream mPlain = new ByteArrayOutputStream();

        public CipherOutputStream(OutputStream out, byte[] key) {
            mOut = out;
            mKey = key;
        }

        @Override
        public void write(int b) {
            mPlain.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            mPlain.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Rounds the length up to a multiple of 8 with zero bytes. 13 bytes give (13 + 7) & ~7
            // = 16, 16 bytes stay 16, and an empty stream stays empty.
            byte[] data = Arrays.copyOf(mPlain.toByteArray(), (mPlain.size() + 7) & ~7);
            Blowfish.encrypt(mKey, mKey.length, data, data.length);
            mOut.write(data);
            // Closing this stream also closes the wrapped one.
            mOut.close();
        }
    }
}
