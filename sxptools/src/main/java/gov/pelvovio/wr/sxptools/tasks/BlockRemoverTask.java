/*
 * Acts as the last stage of the pipeline. It drains its queue and discards every block, reporting
 * each block's size to the progress indicator, until a PoisonPill arrives.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

/**
 * Class that takes a Block Stream and discards it.
 * Simply acts as a dead end for the stream.
 */
public class BlockRemoverTask implements Runnable {

    private BlockingQueue<BinaryBlock> queue;
    private final CLIProgressIndicatorTask progress;

    public BlockRemoverTask(BlockingQueue<BinaryBlock> queue,
            CLIProgressIndicatorTask progress) {

        this.queue = queue;
        this.progress = progress;
    }

    @Override
    public void run() {

        try {
            progress.messageQueue().put(Thread.currentThread()
                    + " :: BlockRemoverTask (Launch)");
            while (!Thread.interrupted()) {
                BinaryBlock block = queue.take();

                // The extra 8 bytes are the two 4-byte int fields, id and size, that precede each
                // block's data in writeTo. A PoisonPill, with size 0, therefore counts as 8.
                progress.removeBytes(block.blockSize() + 8);

                if (block.blockId() == PoisonPill.BLOCKID) {
                    progress.messageQueue().put(Thread.currentThread()
                            + " :: BlockRemoverTask (Terminate)");
                    ((PoisonPill) block).countDown();
                    // The pill's latch is counted down, but the pill is not put on any queue,
                    // since this stage has no output queue.
                    return;
                }
            }
        } catch (InterruptedException e) {
            System.err.println(Thread.currentThread()
                    + " :: BlockRemoverTask interupted.");
        } catch (Exception e) {
            System.err.println(Thread.currentThread()
                    + " :: BlockRemover: Error: " + e);
            System.exit(1);
        }
    }
}
