/*
 * Runs one sxp file through a chain of concurrent stages: a reader puts blocks into the first
 * bounded queue, and each following task takes from one queue and feeds the next, through
 * stripping, attitude interpolation, coordinate transformation, swath trimming and amplitude
 * statistics, ending at a block remover. The run waits on a seven-count latch, which is also
 * handed to the poison pill given to the reader. Once that latch opens, it counts down the
 * caller's latch.
 */
package elvarix;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.AttitudeInterpolatorTask;
import gov.pelvovio.wr.sxptools.tasks.BlockRemoverTask;
import gov.pelvovio.wr.sxptools.tasks.BuildAmplitudeStatisticsTask;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.tasks.CoordinateTransformerTask;
import gov.pelvovio.wr.sxptools.tasks.StripAllRejectedSamplesTask;
import gov.pelvovio.wr.sxptools.tasks.SxpFileReaderTask;
import gov.pelvovio.wr.sxptools.tasks.TrimSwathFilterTask;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;
import gov.pelvovio.wr.sxptools.util.GainNormalizationTable;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public final class ScanSxpProcess implements Runnable
{
    /**
     * Capacity of every queue between stages, so at most five blocks sit between any two
     * neighbouring stages at once.
     */
    private static final int QUEUE_SIZE = 5;
    /**
     * Owned by the caller and counted down once, only after the whole chain has finished.
     */
    private final CountDownLatch         taskCompleted;
    private final CLIProgressIndicatorTask progress;
    private final SxpFile                sxpFile;
    /**
     * The three vertices go only to the coordinate transformer stage.
     */
    private final SEAVertex              crpToMru;
    private final SEAVertex              crpToPortTxer;
    private final SEAVertex              crpToStbdTxer;
    /**
     * These six limits go only to the swath trimming stage.
     */
    private final double                 minDepth, maxDepth, minRange, maxRange, minMult, maxMult;
    /**
     * Used only by the amplitude statistics stage.
     */
    private final GainNormalizationTable egnTable;

    public ScanSxpProcess(final CountDownLatch taskCompleted,
                          final CLIProgressIndicatorTask progress,
                          final SxpFile sxpFile, final SEAVertex crpToMru,
                          final SEAVertex crpToPortTxer,
                          final SEAVertex crpToStbdTxer, double minDepth,
                          double maxDepth, double minRange, double maxRange,
                          double minMult, double maxMult,
                          GainNormalizationTable egnTable)
    {
        this.taskCompleted = taskCompleted;
        this.progress = progress;
        this.sxpFile = sxpFile;
        this.crpToMru = crpToMru;
        this.crpToPortTxer = crpToPortTxer;
        this.crpToStbdTxer = crpToStbdTxer;
        this.minDepth = minDepth;
        this.maxDepth = maxDepth;
        this.minRange = minRange;
        this.maxRange = maxRange;
        this.minMult = minMult;
        this.maxMult = maxMult;
        this.egnTable = egnTable;
    }

    @Override
    public void run()
    {
        try
        {
            //@formatter:off
            final BlockingQueue<BinaryBlock> unprocessedBlocks   = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
            final BlockingQueue<BinaryBlock> strippedBlocks      = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
            final BlockingQueue<BinaryBlock> attitudeBlocks      = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
            final BlockingQueue<BinaryBlock> transformedBlocks   = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
            final BlockingQueue<BinaryBlock> trimmedBlocks       = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
            final BlockingQueue<BinaryBlock> finishedBlocks      = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
            // The count equals the seven tasks submitted below; if fewer count-downs reach it, the
            // await below blocks for good.
            final CountDownLatch             latch               = new CountDownLatch(7); // 7 tasks involved.
            final PoisonPill                 poisonPill          = new PoisonPill(latch);
            final ExecutorService            exec                = Executors.newCachedThreadPool();
            // Tasks are submitted from the last stage back to the first, so every consumer is
            // already running on the cached pool before the reader starts producing.
            exec.execute(new BlockRemoverTask(finishedBlocks, this.progress));
            exec.execute(new BuildAmplitudeStatisticsTask(trimmedBlocks, finishedBlocks, this.progress.messageQueue(), this.egnTable));
            exec.execute(new TrimSwathFilterTask(transformedBlocks, trimmedBlocks, this.progress, this.minDepth, this.maxDepth, this.minRange, this.maxRange, this.minMult, this.maxMult));
            exec.execute(new CoordinateTransformerTask(attitudeBlocks, transformedBlocks, this.progress.messageQueue(), this.crpToMru, this.crpToPortTxer, this.crpToStbdTxer));
            exec.execute(new AttitudeInterpolatorTask(strippedBlocks, attitudeBlocks, this.progress.messageQueue()));
            exec.execute(new StripAllRejectedSamplesTask(unprocessedBlocks, strippedBlocks, this.progress));
            // Only the reader gets the poison pill, which carries the latch that the await below
            // waits on.
            exec.execute(new SxpFileReaderTask(unprocessedBlocks, this.progress, this.sxpFile, poisonPill));
            // Stops new submissions but lets the seven running tasks finish; it does not wait for
            // them.
            exec.shutdown();
            latch.await();

            // Reached only after the latch opens, so the caller is told of completion only on the
            // normal path.
            this.taskCompleted.countDown();
        }
        catch (final InterruptedException e)
        {
            // On interruption only this message is printed; the caller's latch is not counted
            // down.
            System.err.println("ScanSxpProcess Interrupted.");
        }
    }
}
