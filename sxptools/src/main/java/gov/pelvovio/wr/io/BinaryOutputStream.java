package gov.pelvovio.wr.io;

import java.io.IOException;

/**
 * Writes the fixed-width binary fields of an SXP file.
 */
public interface BinaryOutputStream {

    public void writeInt32(int value) throws IOException;

    public void writeUInt32(long value) throws IOException;

    public void writeInt16(int value) throws IOException;

    public void writeUInt8(int value) throws IOException;

    public void writeReal64(double value) throws IOException;

    /**
     * Writes s in exactly n bytes, NUL-padded.
     */
    public void writeString(String s, int n) throws IOException;

    public void writePadding(int n) throws IOException;

    public void write(byte[] b) throws IOException;

    public void close() throws IOException;
}
