/*
 * Runs one pipeline thread that sends each ping through a single NadirFiller and forwards every
 * other block unchanged, keeping the order in which blocks were taken. Status lines go to the
 * progress indicator's message queue, and the same progress object is given to the filler. A
 * poison pill is counted down and passed on before the thread returns. Launch, terminate and error
 * lines are labelled NadirDoctorTask, not with this class name.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

/**
 * Pipeline stage that passes each ping through a NadirFiller and forwards every other block
 * unchanged.
 */
public final class FillNadirTask implements Runnable {

  private final BlockingQueue<BinaryBlock> inQueue;
  private final BlockingQueue<BinaryBlock> outQueue;
  private final CLIProgressIndicatorTask progress;

  /**
   * Public defaults for callers to pass in; the constructor itself uses only the three factors it
   * is given.
   */
  public static final double DFLT_START_CLIP_FACTOR = 0.25;
  public static final double DFLT_END_CLIP_FACTOR = 1.0;
  public static final double DFLT_OVERLAP_FACTOR = 0.25;


  private final NadirFiller nadirFiller;


  /**
   * Constructor.
   */
  public FillNadirTask(final BlockingQueue<BinaryBlock> inQueue,
                       final BlockingQueue<BinaryBlock> outQueue,
                       final CLIProgressIndicatorTask progress,
                       final double startClipFactor,
                       final double endClipFactor,
                       final double overlapFactor) {
    this.inQueue = inQueue;
    this.outQueue = outQueue;
    this.progress = progress;

    // One filler serves every ping this task handles, built from the clip and overlap factors and
    // the progress object.
    nadirFiller = new NadirFiller(startClipFactor, endClipFactor, overlapFactor, progress);
  }

  /**
   * run.
   */
  @Override
  public void run() {
    try {
      progress.messageQueue().put(Thread.currentThread() + " :: NadirDoctorTask (Launch)");

      while (! Thread.interrupted()) {
        BinaryBlock block = inQueue.take();
        switch (block.blockId()) {
          // Counting down and forwarding the pill lets downstream stages stop as well, before this
          // thread returns.
          case PoisonPill.BLOCKID:
            progress.messageQueue().put(Thread.currentThread() + " :: NadirDoctorTask (Terminate)");
            ((PoisonPill) block).countDown();
            outQueue.put(block);
            return;

          case Ping.BLOCKID:
            // The filter result takes the input ping's place in the stream.
            outQueue.put(nadirFiller.filter((Ping) block));
            break;

          default:
            outQueue.put(block);
            break;
        }
      }
    } catch(InterruptedException e) {
      System.err.println(Thread.currentThread() + " :: NadirDoctorTask interrupted.");
      return;
    } catch(Exception e) {
      System.err.println(Thread.currentThread() + " :: NadirDoctorTask Error: " + e);
      System.exit(1);
    }
  }

}
