package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;

/**
 * Class that represents an unknown binary block data within an SXP file. This
 * class should always be used instead of throwing an exception.
 */
public final class UnknownBlock implements BinaryBlock {

    private final int blockSize;
    private final int blockId;
    private final byte[] blockData;

    /**
     * Constructor and file parser.
     * 
     * @param blockId
     * @param blockSize
     * @param in
     * 
     * @throws IOException
     */
    public UnknownBlock(int blockId, int blockSize, BinaryInputStream in)
            throws IOException {

        // Negative sizes are rejected with an IOException before they reach the allocation.
        if (blockSize < 0) {
            throw new IOException("Invalid block size: " + blockSize);
        }

        // Unlike CorruptBlock, this keeps the original ID from the file.
        this.blockId = blockId;
        this.blockSize = blockSize;
        blockData = new byte[blockSize];

        in.read(blockData);
    }

    /**
     * Writes this block's data to an output stream.
     * 
     * @param out
     * 
     * @throws IOException 
     */
    @Override
    public void writeTo(BinaryOutputStream out) throws IOException {

        // The header and payload are written back exactly as read, so an unknown block passes
        // through a read/write cycle unchanged.
        out.writeInt32(blockId);
        out.writeInt32(blockSize);
        out.write(blockData);
    }

    /**
     * Converts this object to a meaningful string representation.
     * 
     * @return
     */
    @Override
    public String toString() {

        // In the format string, each "%%" prints as one "%", so the output line starts with "%%".
        return String.format("%%%% Unknown Block: %d (%d bytes)", blockId,
                blockSize);
    }

    /**
     * @return the blockId
     */
    public int blockId() {
        return blockId;
    }

    /**
     * @return the blockSize
     */
    public int blockSize() {
        return blockSize;
    }
}
