/*
 * Drains a block queue into a file, writing each block in little-endian order through a buffered
 * stream until the poison pill arrives. Every block taken, the pill included, takes its size plus
 * eight bytes off the progress count and adds one to the ping count. The pill closes the file,
 * counts down and ends the task; no other block stops the loop.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.io.BinaryOutputStream;
import gov.pelvovio.wr.io.LittleEndianOutputStream;
import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;

public class SxpFileWriterTask implements Runnable {

    private final File file;
    private final BlockingQueue<BinaryBlock> inQueue;
    private final CLIProgressIndicatorTask progress;

    public SxpFileWriterTask(BlockingQueue<BinaryBlock> queue, File file, CLIProgressIndicatorTask progress) {
        this.file = file;
        this.inQueue = queue;
        this.progress = progress;
    }

    public void run() {

        try {

            this.progress.messageQueue().put(Thread.currentThread() + " :: SxpFileWriterTask (Launch)");
            this.progress.messageQueue().put(Thread.currentThread() + String.format(" :: Opening output file: %s", this.file.getName()));

            // Opened once for the whole run; only the poison pill path closes it, and closing is
            // what flushes the buffer.
            BinaryOutputStream out = new LittleEndianOutputStream(new BufferedOutputStream(new FileOutputStream(this.file)));

            // Thread.interrupted clears the flag as it checks, and take() below throws
            // InterruptedException if the thread is interrupted while it waits.
            while (!Thread.interrupted()) {

                BinaryBlock block = inQueue.take();

                progress.removeBytes(block.blockSize() + 8); // Add back the
                                                             // book-ended block
                                                             // lengths.
                progress.addPing();

                // Dispatch is on the block id, so any block carrying the pill's id ends the run.
                switch (block.blockId()) {

                // On the poison pill, the output is closed before the pill is counted
                // down.
                case PoisonPill.BLOCKID:
                    out.close();
                    this.progress.messageQueue().put(Thread.currentThread() + String.format(" :: Closing output file: %s", this.file.getName()));
                    this.progress.messageQueue().put(Thread.currentThread() + " :: BlockWriter (Terminate)");
                    ((PoisonPill) block).countDown();
                    return;
                default:
                    // Each other block writes itself, so blocks reach the file in the order they
                    // were taken from the queue.
                    block.writeTo(out);
                    break;
                }
            }
        } catch (InterruptedException e) {
            System.err.println(Thread.currentThread() + " :: SxpFileWriterTask interrupted");
        } catch (Exception e) {
            System.err.println(Thread.currentThread() + " :: SxpFileWriter: Error: " + e);
            System.exit(1);
        }
    }
}
