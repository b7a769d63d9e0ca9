package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryOutputStream;

import java.io.IOException;

/**
 * Interface for a single binary data block from an SXP file.
 */
public interface BinaryBlock {

    /**
     * @return this block's identification number.
     */
    public int blockId();

    /**
     * @return the size of this blocks data section in bytes.
     */
    public int blockSize();

    /**
     * Writes this block's data to an output stream.
     * 
     * @param out
     * 
     * @throws IOException 
     */
    public void writeTo(BinaryOutputStream out) throws IOException;

}
