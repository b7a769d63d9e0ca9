package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Class that represents a the termination marker for a stream of SXP file
 * blocks within an SXP file.
 */
public final class PoisonPill implements BinaryBlock {

    /**
     * <code>BLOCKID</code> represents the block ID for a poison pill block.
     */
    public final static int BLOCKID = -1;
    /**
     * The pill has no payload. BlockRemoverTask still counts 0 + 8 header bytes when it receives
     * one.
     */
    private final int blockSize = 0; // Bytes

    /**
     * All stages share this latch. Each stage that sees the pill counts it down before passing it
     * on, so the owner can wait for every stage to finish.
     */
    private final CountDownLatch latch;

    /**
     * Constructor.
     * @param latch 
     */
    public PoisonPill(CountDownLatch latch) {

        this.latch = latch;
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
     * Counts down the latch.
     */
    public void countDown() {
        latch.countDown();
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
        // The pill only marks the end of the stream and has no byte form, so writing one always
        // throws.
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Converts this object to a meaningful string representation.
     * 
     * @return 
     */
    @Override
    public String toString() {

        return String.format("PoisonPill(%d)", latch.getCount());
    }

}
