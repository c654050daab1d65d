package me.ele.util;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a PNG chunk by chunk: the 8-byte signature, then chunks of 4-byte length, 4-byte type,
 * data and 4-byte CRC.
 */
public class MTPngReader implements Closeable {

    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    private final DataInputStream in;
    private boolean signatureRead;

    public MTPngReader(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Returns the next chunk, or null at the end of the stream.
     */
    public ChunkBlock readBlock() throws IOException {
        if (!signatureRead) {
            final byte[] signature = new byte[SIGNATURE.length];
            in.readFully(signature);
            if (!Arrays.equals(signature, SIGNATURE)) {
                throw new IOException("not a PNG");
            }
            signatureRead = true;
        }
        final int length;
        try {
            length = in.readInt();
        } catch (EOFException end) {
            return null;
        }
        final int type = in.readInt();
        final byte[] data = new byte[length];
        in.readFully(data);
        in.readInt(); // CRC
        return new ChunkBlock(type, data);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    public static class ChunkBlock {
        /**
         * The 4 type bytes, big-endian.
         */
        public final int type;
        public final byte[] data;

        ChunkBlock(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
