package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

/**
 * Class that takes a block Stream and filters it by averaging and then sending
 * on the resulting block Stream to an output queue based on the desired minimum
 * distance between samples.
 */
public final class AcrossTrackDownSampleTask implements Runnable {

    private final BlockingQueue<BinaryBlock> inQueue;
    private final BlockingQueue<BinaryBlock> outQueue;
    private final CLIProgressIndicatorTask progress;
    public static final double MIN_DISTANCE = 0.25;
    private final AcrossTrackDownSampler downSampler;

    /**
     * Constructor.
     * 
     * @param inQueue Block Queue for input.
     * @param outQueue Block Queue for output.
     * @param progress
     * @param distance
     */
    public AcrossTrackDownSampleTask(BlockingQueue<BinaryBlock> inQueue,
            BlockingQueue<BinaryBlock> outQueue,
            CLIProgressIndicatorTask progress,
            double distance) {

        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.progress = progress;
        // Each task gets its own sampler because the sampler keeps running sums between calls.
        this.downSampler = new AcrossTrackDownSampler(distance, this.progress);
    }

    @Override
    public void run() {

        try {
            progress.messageQueue().put(Thread.currentThread()
                    + " :: AcrossTrackDownSamplerTask (Launch)");

            // The loop ends only on an interrupt or on reaching a pill.
            while (!Thread.interrupted()) {
                BinaryBlock block = inQueue.take();

                switch (block.blockId()) {
                    // The task counts down its latch share, then forwards the pill so that the
                    // next stage stops too.
                    case PoisonPill.BLOCKID:
                        progress.messageQueue().put(Thread.currentThread()
                                + " :: AcrossTrackDownSampler (Terminate)");
                        ((PoisonPill) block).countDown();
                        outQueue.put(block);
                        return;
                    // Only pings are downsampled. Ping2 and every other block pass through
                    // unchanged.
                    case Ping.BLOCKID:
                        outQueue.put(downSampler.filter((Ping) block));
                        break;
                    default:
                        outQueue.put(block);
                        break;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the task without forwarding a pill or counting down the latch.
            System.err.println(Thread.currentThread()
                    + " :: AcrossTrackDownSampleTask interrupted.");
        } catch (Exception e) {
            System.err.println(Thread.currentThread()
                    + " :: AcrossTrackDownSampleTask Error: " + e);
            // Any other exception ends the whole process with status 1.
            System.exit(1);
        }
    }
}
