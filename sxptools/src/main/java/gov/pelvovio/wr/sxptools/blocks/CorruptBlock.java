package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;

/**
 * Class that represents a corrupt binary block data within an SXP file. This
 * class should always be used instead of throwing an exception.
 */
public final class CorruptBlock implements BinaryBlock {

    /**
     * <code>BLOCKID</code> represents an invalid (sentinel) value for a block
     * ID.
     */
    public static final int BLOCKID = -9999;

    private final int blockSize;
    private final int blockId;
    private final byte[] blockData;

    /**
     * Constructor and file parser.
     * 
     * @param blockSize
     * @param in
     * 
     * @throws IOException 
     */
    public CorruptBlock(int blockSize, BinaryInputStream in)
            throws IOException {

        // A negative size is rejected here, before the allocation below can use it, so the caller
        // gets an IOException rather than a NegativeArraySizeException.
        if (blockSize < 0) {
            throw new IOException("Invalid block size: " + blockSize);
        }

        // Every corrupt block carries the sentinel ID, which is what isCorrupt tests. The ID read
        // from the file is not kept.
        this.blockId = BLOCKID;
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

        // The layout is the ID, then the size, then the payload. This is the same 8-byte header
        // order that SxpFile reads.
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

        return String.format("%% Corrupt Block: %d (%d bytes)", blockId,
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

    /**
     * @param block 
     * @return true if the block is a corrupt block
     */
    public static boolean isCorrupt(BinaryBlock block) {
        // Only the ID is compared, so any block that reports -9999 counts as corrupt.
        return block.blockId() == BLOCKID;
    }
}
