package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

/**
 * BlockPrinterTask prints to standard out (stdout) the string representation
 * of the passed BinaryBlock.
 */
public class BlockPrinterTask implements Runnable {

    private final BlockingQueue<BinaryBlock> inQueue;
    private final BlockingQueue<BinaryBlock> outQueue;
    private final BlockingQueue<String> messageQueue;

    /**
     * Constructor.
     * @param inQueue - BinaryBlock BlockingQueue that is feeding into
     * the BlockPrinterTask.
     * @param outQueue - BinaryBlock BlockingQueue that is feeding into
     * the next task.
     * @param messageQueue - Blocking queue of messages to be printed through
     * a progress bar.
     */
    public BlockPrinterTask(BlockingQueue<BinaryBlock> inQueue, BlockingQueue<BinaryBlock> outQueue,
            BlockingQueue<String> messageQueue) {

        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.messageQueue = messageQueue;
    }

    @Override
    public void run() {

        try {
            messageQueue.put(Thread.currentThread()
                    + " :: BlockPrinterTask (Launch)");

            while (!Thread.interrupted()) {
                BinaryBlock block = inQueue.take();

                // Printing happens before the pill check, so the pill prints too. It shows the
                // latch count as it was before this stage counts down.
                System.out.println(block);

                // The pill is forwarded after the countdown so that later stages still receive it.
                if (block.blockId() == PoisonPill.BLOCKID) {
                    messageQueue.put(Thread.currentThread()
                            + " :: BlockPrinterTask (Terminate)");
                    ((PoisonPill) block).countDown();
                    outQueue.put(block);
                    return;
                }

                // Every block goes on unchanged; this stage only prints.
                outQueue.put(block);
            }
        } catch (InterruptedException e) {
            System.err.println("BlockPrinterTask interrupted.");
        } catch (Exception e) {
            System.err.println("BlockPrinter: Error: " + e);
            System.exit(1);
        }
    }

}
