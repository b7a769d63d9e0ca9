/*
 * Sits between two queues and trims the samples of each Ping block with a SwathFilter. Blocks with
 * the Ping id are replaced by their filtered result; all other blocks pass through in the same
 * order. On the poison pill it counts the pill down, forwards it so the next stage also sees the
 * end, and returns.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

public class TrimSwathFilterTask implements Runnable {

    /**
     * The SwathFilter.Builder defaults.
     */
    public static final double MIN_DEPTH = 0.0;
    public static final double MAX_DEPTH = 300.0;
    public static final double MIN_RANGE = 0.0;
    public static final double MAX_RANGE = 300.0;
    public static final double MIN_MULT = 0.0;
    public static final double MAX_MULT = 10.0;
    /**
     * The running-mean window that SwathFilter.Builder creates.
     */
    public static final int NUM_SAMPS_RUNNING_MEAN = 4000;

    private final BlockingQueue<BinaryBlock> inQueue;
    private final BlockingQueue<BinaryBlock> outQueue;
    private final CLIProgressIndicatorTask progress;
    private final SwathFilter swathFilter;

    public TrimSwathFilterTask(BlockingQueue<BinaryBlock> inQueue,
                               BlockingQueue<BinaryBlock> outQueue,
                               CLIProgressIndicatorTask progress,
                               double minDepth,
                               double maxDepth,
                               double minRange,
                               double maxRange,
                               double minMult,
                               double maxMult) {

        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.progress = progress;

        // All six bounds are set here, so the Builder's own defaults only decide the running-mean
        // window size.
        final SwathFilter.Builder builder = new SwathFilter.Builder(progress);
        builder.minDepth(minDepth);
        builder.maxDepth(maxDepth);
        builder.minRange(minRange);
        builder.maxRange(maxRange);
        builder.minMult(minMult);
        builder.maxMult(maxMult);

        // With assertions enabled, this throws AssertionError if any minimum is not below its
        // maximum.
        this.swathFilter = builder.build();

    }

    @Override
    public void run() {
        try {
            progress.messageQueue().put(Thread.currentThread() + " :: TrimSwathFilterTask (Launch)");

            // One SwathFilter serves every ping in this loop, so its running mean spans the whole
            // stream that reaches this task.
            while (!Thread.interrupted()) {
                BinaryBlock block = inQueue.take();

                switch (block.blockId()) {
                case PoisonPill.BLOCKID:
                    progress.messageQueue().put(Thread.currentThread() + " :: TrimSwathFilterTask (Terminate)");
                    ((PoisonPill) block).countDown();
                    // The pill is forwarded after its countdown so the writer also receives it and
                    // closes its file.
                    outQueue.put(block);
                    return;
                // Only blocks with exactly the Ping id are filtered; every other id goes to the
                // default branch unchanged.
                case Ping.BLOCKID:
                    outQueue.put(this.swathFilter.filter((Ping) block));

                    break;
                default:
                    outQueue.put(block);
                    break;
                }
            }
        } catch (InterruptedException e) {
            System.err.println(Thread.currentThread() + " :: TrimSwathFilterTask interrupted.");
        } catch (Exception e) {
            System.err.println(Thread.currentThread() + " :: TrimSwathFilterTask: Error: " + e);
            System.exit(1);
        }
    }
}
