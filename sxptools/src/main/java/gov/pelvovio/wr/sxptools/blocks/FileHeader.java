package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;

/**
 * Class that represents a file header binary data block within an SXP file.
 */
public final class FileHeader implements BinaryBlock {

    /**
     * This is the payload size only: two int32 fields, 4 + 4 = 8. The 8-byte ID/size header is not
     * included.
     */
    private final static int blockSize = 8; // Bytes

    /**
     * <code>BLOCKID</code> represents the block ID for a file header block.
     */
    public final static int BLOCKID = 31392223;

    private final int swVer;
    private final int fmtVer;

    /**
     * Constructor and file parser.
     * 
     * @param in
     * 
     * @throws IOException 
     */
    public FileHeader(BinaryInputStream in) throws IOException {

        // The caller has already consumed the ID and size. The read order here must match writeTo:
        // software version first, then format version.
        swVer = in.readInt32();
        fmtVer = in.readInt32();
    }

    @Override
    public int blockId() {
        return BLOCKID;
    }

    /**
     * @return the blockSize
     */
    @Override
    public int blockSize() {
        return blockSize;
    }

    /**
     * The value is widened from a signed int32, so a negative stored value stays negative.
     */
    public long softwareVersion() {
        return swVer;
    }

    public long fileFormatVersion() {
        return fmtVer;
    }

    /**
     * Writes this block's data to a output stream.
     * 
     * @param out
     * 
     * @throws IOException
     */
    @Override
    public void writeTo(BinaryOutputStream out) throws IOException {

        // This writes 16 bytes in total: the ID, the size, and the two version fields.
        out.writeInt32(BLOCKID);
        out.writeInt32(blockSize);
        out.writeInt32(swVer);
        out.writeInt32(fmtVer);
    }

    /**
     * Converts this object to a meaningful string representation.
     * 
     * @return 
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        String nl = System.getProperty("line.separator");

        sb.append("%% SXP_HEADER_DATA (");
        sb.append(blockSize);
        sb.append(" bytes)");
        sb.append(nl);
        sb.append("SoftwareVersion: ");
        sb.append(swVer);
        sb.append(nl);
        sb.append("FileFormatVersion: ");
        sb.append(fmtVer);
        sb.append(nl);

        return sb.toString();
    }
}
