/*
 * Encodes SXP fields in little-endian order. Each multi-byte write puts its value into one 8-byte
 * ByteBuffer, and flushBuffer sends just the filled bytes; single bytes, strings and padding go to
 * the stream directly.
 */
package gov.pelvovio.wr.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Little-endian writer over any output stream.
 */
public class LittleEndianOutputStream implements BinaryOutputStream {

    private final OutputStream out;
    private final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

    public LittleEndianOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Sends bytes 0 up to position, then clear resets position to 0. Each put must be followed by
     * this call, or the next value would be appended after it and overflow the 8 bytes.
     */
    private void flushBuffer() throws IOException {
        out.write(buffer.array(), 0, buffer.position());
        buffer.clear();
    }

    @Override
    public void writeInt32(int value) throws IOException {
        buffer.putInt(value);
        flushBuffer();
    }

    @Override
    public void writeUInt32(long value) throws IOException {
        // Keeps the low 32 bits: 4294967295 goes out as FF FF FF FF.
        writeInt32((int) value);
    }

    @Override
    public void writeInt16(int value) throws IOException {
        buffer.putShort((short) value);
        flushBuffer();
    }

    @Override
    public void writeUInt8(int value) throws IOException {
        out.write(value);
    }

    @Override
    public void writeReal64(double value) throws IOException {
        buffer.putDouble(value);
        flushBuffer();
    }

    @Override
    public void writeString(String s, int n) throws IOException {
        // copyOf truncates to n bytes or pads with zero bytes, so "line" in 40 becomes 4
        // characters followed by 36 NULs.
        out.write(Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), n));
    }

    @Override
    public void writePadding(int n) throws IOException {
        out.write(new byte[n]);
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
