/*
 * Decodes SXP fields from a byte stream in little-endian order. Each fixed-width read fills part
 * of one shared 8-byte buffer through readBytes and views it as a little-endian ByteBuffer, while
 * strings, padding and raw arrays go straight to readFully. A stream that ends early makes the
 * read throw an EOFException rather than return a partial value.
 */
package gov.pelvovio.wr.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian reader over any input stream. mark and reset pass to the wrapped stream.
 */
public class LittleEndianInputStream implements BinaryInputStream {

    private final DataInputStream in;
    private final byte[] buffer = new byte[8];

    public LittleEndianInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * n must be at most 8. The returned view shares buffer and is overwritten by the next read, so
     * callers take their value from it at once.
     */
    private ByteBuffer readBytes(int n) throws IOException {
        in.readFully(buffer, 0, n);
        return ByteBuffer.wrap(buffer, 0, n).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public int readInt32() throws IOException {
        return readBytes(4).getInt();
    }

    @Override
    public long readUInt32() throws IOException {
        // Masks the sign away: bytes FF FF FF FF give getInt -1, which becomes 4294967295.
        return readInt32() & 0xFFFFFFFFL;
    }

    @Override
    public int readInt16() throws IOException {
        // Sign-extends, so bytes FF FF give -1; callers that want 0..65535 mask with 0xFFFF.
        return readBytes(2).getShort();
    }

    @Override
    public int readUInt8() throws IOException {
        return in.readUnsignedByte();
    }

    @Override
    public double readReal64() throws IOException {
        return readBytes(8).getDouble();
    }

    @Override
    public String readString(int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    @Override
    public void skipPadding(int n) throws IOException {
        in.readFully(new byte[n]);
    }

    @Override
    public int read(byte[] b) throws IOException {
        in.readFully(b);
        return b.length;
    }

    @Override
    public void mark(int readLimit) {
        in.mark(readLimit);
    }

    @Override
    public void reset() throws IOException {
        in.reset();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
