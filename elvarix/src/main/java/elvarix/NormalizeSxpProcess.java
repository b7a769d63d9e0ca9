/*
 * Normalizes one sxp file by running it through ten concurrent tasks linked by bounded queues. A
 * reader fills unprocessedBlocks; samples beyond the bathymetry are then stripped, and the rest
 * are georeferenced, given interpolated attitude, transformed with the CRP offsets and trimmed by
 * the depth, range and multiplier limits. They are then normalized against the gain table,
 * stripped of rejected samples, down-sampled across track and written to sxpOut. run waits until
 * its ten-count latch opens and only then counts down taskCompleted, which tells Main this file is
 * done. Several instances run at once and share the same egnTable.
 */
package elvarix;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.AcrossTrackDownSampleTask;
import gov.pelvovio.wr.sxptools.tasks.AttitudeInterpolatorTask;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.tasks.CoordinateTransformerTask;
import gov.pelvovio.wr.sxptools.tasks.GeoreferenceAmplitudeSamplesTask;
import gov.pelvovio.wr.sxptools.tasks.NormalizeAmplitudeTask;
import gov.pelvovio.wr.sxptools.tasks.StripAllRejectedSamplesTask;
import gov.pelvovio.wr.sxptools.tasks.StripBeyondBathySamplesTask;
import gov.pelvovio.wr.sxptools.tasks.SxpFileReaderTask;
import gov.pelvovio.wr.sxptools.tasks.SxpFileWriterTask;
import gov.pelvovio.wr.sxptools.tasks.TrimSwathFilterTask;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;
import gov.pelvovio.wr.sxptools.util.GainNormalizationTable;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class NormalizeSxpProcess implements Runnable {

  // constants
  private static final int QUEUE_SIZE = 5;

  // variables
  private final CountDownLatch taskCompleted;
  /**
   * Some stages receive the whole progress task for byte counts, while others get only its message
   * queue.
   */
  private final CLIProgressIndicatorTask progress;
  private final SxpFile sxpIn;
  private final File sxpOut;

  // SXP parameters from CRP
  private final SEAVertex crpToMru;
  private final SEAVertex crpToPortTxer;
  private final SEAVertex crpToStbdTxer;

  // Processing parameters
  private final double minDepth;
  private final double maxDepth;
  private final double minRange;
  private final double maxRange;
  private final double minMult;
  private final double maxMult;

  private final double outputResolution;
  /**
   * Passed to NormalizeAmplitudeTask, where it decides whether the processed amplitude replaces
   * the raw value in the output.
   */
  private boolean overwriteRawAmp;

  /**
   * The three ampHist values go to NormalizeAmplitudeTask unchanged; Main reads them from the
   * properties file.
   */
  private final double ampHistMinIn;
  private final double ampHistMaxIn;
  private final int    ampHistMaxOut;
  
  // shared gain normalization table
  private final GainNormalizationTable egnTable;

  /**
   * outputResolution is the downsampling step.
   */
  public NormalizeSxpProcess(CountDownLatch taskCompleted,
    CLIProgressIndicatorTask progress, SxpFile sxpIn, File sxpOut, 
    SEAVertex crpToMru, SEAVertex crpToPortTxer, SEAVertex crpToStbdTxer,
    double minDepth, double maxDepth, double minRange, double maxRange, 
    double minMult, double maxMult, double outputResolution, 
    boolean overwriteRawAmp, double ampHistMinIn, double ampHistMaxIn, 
    int ampHistMaxOut, GainNormalizationTable egnTable) {
    this.taskCompleted = taskCompleted;
    this.progress = progress;
    this.sxpIn = sxpIn;
    this.sxpOut = sxpOut;
    this.crpToMru = crpToMru;
    this.crpToPortTxer = crpToPortTxer;
    this.crpToStbdTxer = crpToStbdTxer;
    this.minDepth = minDepth;
    this.maxDepth = maxDepth;
    this.minRange = minRange;
    this.maxRange = maxRange;
    this.minMult = minMult;
    this.maxMult = maxMult;
    this.outputResolution = outputResolution;
    this.overwriteRawAmp = overwriteRawAmp;
    this.ampHistMinIn = ampHistMinIn;
    this.ampHistMaxIn = ampHistMaxIn;
    this.ampHistMaxOut = ampHistMaxOut;
    this.egnTable = egnTable;
  }

  @Override
  public void run() {
    // Every queue below is bounded by QUEUE_SIZE, so a producer blocks when its output holds 5
    // blocks. One file therefore keeps at most 45 blocks waiting across the nine queues.
    try { 

      // init blocking queues
      BlockingQueue<BinaryBlock> unprocessedBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> strippedBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> attitudeBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> transformedBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> trimmedBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> georefBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> normalizedBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> downsampledBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
      BlockingQueue<BinaryBlock> finishedBlocks = new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);

      // initialize tasks
      CountDownLatch latch = new CountDownLatch(10);
      // The latch count of 10 equals the number of tasks started below. The latch reaches those
      // tasks only through this PoisonPill, which is handed to the reader.
      PoisonPill poisonPill = new PoisonPill(latch);
      // A cached pool gives each of the ten tasks its own thread. The chain needs that, because
      // every stage blocks on its input queue while the others run; a pool with fewer threads
      // could leave the reader never started.
      ExecutorService exec = Executors.newCachedThreadPool();
      // Tasks are submitted from the writer back to the reader, so each consumer is submitted
      // before the stage that feeds it.
      exec.execute(new SxpFileWriterTask(
        downsampledBlocks, 
        sxpOut, 
        progress
      ));
      // finishedBlocks, despite its name, holds blocks before down-sampling; the writer reads
      // downsampledBlocks.
      exec.execute(new AcrossTrackDownSampleTask(
        finishedBlocks, 
        downsampledBlocks, 
        progress, 
        outputResolution
      ));
      exec.execute(new StripAllRejectedSamplesTask(
        normalizedBlocks, 
        finishedBlocks, 
        progress
      ));
      exec.execute(new NormalizeAmplitudeTask(
        trimmedBlocks, 
        normalizedBlocks, 
        progress.messageQueue(), 
        overwriteRawAmp, 
        ampHistMinIn, 
        ampHistMaxIn, 
        ampHistMaxOut, 
        egnTable
      ));
      exec.execute(new TrimSwathFilterTask(
        transformedBlocks, 
        trimmedBlocks, 
        progress, 
        minDepth, 
        maxDepth, 
        minRange, 
        maxRange, 
        minMult, 
        maxMult
      ));
      exec.execute(new CoordinateTransformerTask(
        attitudeBlocks, 
        transformedBlocks, 
        progress.messageQueue(), 
        crpToMru, 
        crpToPortTxer, 
        crpToStbdTxer
      ));
      exec.execute(new AttitudeInterpolatorTask(
        georefBlocks, 
        attitudeBlocks, 
        progress.messageQueue()
      ));
      exec.execute(new GeoreferenceAmplitudeSamplesTask(
        strippedBlocks, 
        georefBlocks, 
        progress.messageQueue()
      ));
      exec.execute(new StripBeyondBathySamplesTask(
        unprocessedBlocks, 
        strippedBlocks, 
        progress
      ));
      exec.execute(new SxpFileReaderTask(
        unprocessedBlocks, 
        progress, 
        sxpIn, 
        poisonPill
      ));

      // run the tasks
      exec.shutdown();
      // The earlier shutdown lets the pool's threads end once their tasks finish, and this await
      // is what makes run wait for the pipeline.
      latch.await();
      // Reached only after latch.await returns, so Main's own latch opens only when every file's
      // pipeline has passed this point.
      taskCompleted.countDown();
    }
    catch (InterruptedException e) {
      System.err.println("NormalizeSxpProcess interupted.");
    }
  }
}
