package gov.pelvovio.wr.sxptools.blocks;

import gov.pelvovio.wr.io.BinaryInputStream;
import gov.pelvovio.wr.io.LittleEndianInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

/**
 * Class that represents an SXP file.
 */
public class SxpFile implements Iterable<BinaryBlock> {

    private final File file;
    /**
     * This is null until open() is called. close() and the iterator both need it.
     */
    private BinaryInputStream in;
    /**
     * This running count lives on the file object, not on the iterator. open() never resets it.
     */
    private long bytesRead;

    /**
     * Constructor.
     * 
     * @param file file to open.
     */
    public SxpFile(File file) {

        this.file = file;
    }

    /**
     * Constructor.
     * 
     * @param filename path of file to open.
     */
    public SxpFile(String filename) {

        this.file = new File(filename);
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public String toString() {
        return file.toString();
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * @return the number of bytes read
     */
    public long bytesRead() {
        return bytesRead;
    }

    /**
     * @return the file length
     */
    public long length() {
        return file.length();
    }

    /**
     * Open the file to read.
     * 
     * @throws IOException 
     */
    public void open() throws IOException {
        in = new LittleEndianInputStream(
                new BufferedInputStream(
                new FileInputStream(file)));
    }

    /**
     * Close the file.
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        in.close();
    }

    /**
     * Get an SXP block iterator.
     * 
     * @return the iterator
     */
    @Override
    public Iterator<BinaryBlock> iterator() {
        // Every iterator shares the one stream and byte count. A second iterator continues from
        // where the first stopped; it does not start over.
        return new SxpFileIterator();
    }

    /**
     * Class that implements an Iterator over an opened SXP file.
     */
    class SxpFileIterator implements Iterator<BinaryBlock> {

        @Override
        public boolean hasNext() {

            // The file length is checked again on each call. Iteration ends once bytesRead reaches
            // it. Even 1 remaining byte counts as a next block.
            return (file.length() - bytesRead) > 0;
        }

        @Override
        public BinaryBlock next() {
            BinaryBlock block = null;

            try {
                int blockId = in.readInt32();
                int blockSize = in.readInt32();
                // The header is two int32 fields: 4 + 4 = 8 bytes.
                bytesRead += Integer.SIZE / Byte.SIZE + Integer.SIZE
                        / Byte.SIZE;

                // The declared size must fit in what is left after the header. For example, with
                // length 100 and bytesRead 8, at most 92 is allowed. Otherwise next() throws.
                if (blockSize < 0 || blockSize > file.length() - bytesRead) {
                    throw new IOException(String.format(
                            "Invalid block size %d for block %d in sxp file %s",
                            blockSize, blockId, getName()));
                }

                // Do not put more than this many bytes into the buffer.
                // This should really only ever need to be as big as the
                // largest struct.
                in.mark(blockSize);

                // The mark above lets a failed parse rewind to the start of the payload.
                switch (blockId) {
                    case FileHeader.BLOCKID:
                        try {
                            block = new FileHeader(in);
                            // bytesRead advances by the declared size, not by the number of bytes
                            // the parser consumed.
                            bytesRead += blockSize;
                        } catch (IllegalStateException e) {
                            System.err.println("SxpFileIterator.next(): "
                                    + "Warning: Invalid FileHeader detected: "
                                    + e);
                            System.err.println("Attempting to skip.");

                            // This rewinds to the mark, so the corrupt block captures the whole
                            // payload, including bytes the failed parse had already read.
                            in.reset();
                            block = new CorruptBlock(blockSize, in);
                            bytesRead += blockSize;
                        }
                        break;
                    case Ping.BLOCKID:
                        try {
                            block = Ping.newFromStream(in);
                            bytesRead += blockSize;
                        } catch (IllegalStateException e) {
                            System.err.printf(
                                    "SxpFileIterator.next(): "
                                    + "Warning: Invalid Ping detected in sxp file %s: %s%n",
                                    getName(),
                                    e);
                            System.err
                                    .println("Attempting to skip.");

                            in.reset();
                            block = new CorruptBlock(blockSize, in);
                            bytesRead += blockSize;
                        }
                        break;
                    case Ping2.BLOCKID:
                        try {
                            block = Ping2.newFromStream(in);
                            bytesRead += blockSize;
                        } catch (IllegalStateException e) {
                            System.err.printf("SxpFileIterator.next(): "
                                    + "Warning: Invalid Ping2 detected in sxp file %s: %s%n",
                                    getName(),
                                    e);
                            System.err.println("Attempting to skip.");

                            in.reset();
                            block = new CorruptBlock(blockSize, in);
                            bytesRead += blockSize;
                        }
                        break;
                    default:
                        // Unrecognised IDs keep their raw bytes so they can be written back out.
                        block = new UnknownBlock(blockId, blockSize, in);
                        bytesRead += blockSize;
                }

            } catch (IOException e) {
                // A read error reaches the caller unchecked, so a caller never receives a null
                // block from an I/O failure.
                throw new UncheckedIOException(e);
            }

            return block;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported.");
        }
    }
}
