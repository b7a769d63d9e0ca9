package gov.pelvovio.wr.io;

import java.io.IOException;

/**
 * Reads the fixed-width binary fields of an SXP file.
 */
public interface BinaryInputStream {

    public int readInt32() throws IOException;

    public long readUInt32() throws IOException;

    public int readInt16() throws IOException;

    public int readUInt8() throws IOException;

    public double readReal64() throws IOException;

    /**
     * Reads n bytes as characters; trailing padding is left for the caller to trim.
     */
    public String readString(int n) throws IOException;

    public void skipPadding(int n) throws IOException;

    /**
     * Fills the whole array.
     *
     * @return the number of bytes read, always b.length.
     */
    public int read(byte[] b) throws IOException;

    public void mark(int readLimit);

    public void reset() throws IOException;

    public void close() throws IOException;
}
