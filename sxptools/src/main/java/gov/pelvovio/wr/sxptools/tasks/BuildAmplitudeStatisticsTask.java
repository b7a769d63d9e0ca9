package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.util.GainNormalizationTable;

import java.util.concurrent.BlockingQueue;

/**
 * Construct a table of amplitude statistics used to normalize
 * raw gain levels across the swath.
 */
public class BuildAmplitudeStatisticsTask implements Runnable {

  private final BlockingQueue<BinaryBlock> inQueue;
  private final BlockingQueue<BinaryBlock> outQueue;
  private final BlockingQueue<String> messageQueue;

  private final GainNormalizationTable egnTable;

  /**
   * Constructor.
   *
   * @param inQueue
   * @param outQueue
   * @param messageQueue
   * @param egnTable
   */
  public BuildAmplitudeStatisticsTask(final BlockingQueue<BinaryBlock> inQueue,
                                      final BlockingQueue<BinaryBlock> outQueue,
                                      final BlockingQueue<String> messageQueue,
                                      final GainNormalizationTable egnTable) {
    this.inQueue = inQueue;
    this.outQueue = outQueue;
    this.messageQueue = messageQueue;
    this.egnTable = egnTable;
  }

  /**
   * run.
   */
  @Override
  public void run() {
    try {
      // put blocks while the message queue is at capacity, so a stalled reader of messages also
      // stalls this stage.
      messageQueue.put(Thread.currentThread() + " :: BuildAmplitudeStatisticsTableTask (Launch)");
      while (! Thread.interrupted()) {
        BinaryBlock block = inQueue.take();
        switch (block.blockId()) {
          // The poison pill is counted down, then forwarded so the stages
          // downstream also see it, and this thread ends.
          case PoisonPill.BLOCKID:
            messageQueue.put(Thread.currentThread() + " :: BuildAmplitudeStatisticsTableTask (Terminate)");
            ((PoisonPill) block).countDown();
            outQueue.put(block);
            return;

          case Ping.BLOCKID:
            // The ping is added to the shared table before it is forwarded unchanged; this stage
            // only accumulates statistics.
            egnTable.addPing((Ping) block);
            outQueue.put(block);
            break;

          default:
            outQueue.put(block);
            break;
        }
      }
    } catch(InterruptedException e) {
      // An interrupt ends the stage without counting down or forwarding a poison pill.
      System.err.println(Thread.currentThread() + " :: BuildAmplitudeStatisticsTableTask interrupted.");
      return;
    } catch(Exception e) {
      // Any other failure terminates the whole JVM, not only this stage.
      System.err.println(Thread.currentThread() + " :: BuildAmplitudeStatisticsTask: Error: " + e);
      System.exit(1);
    }
  }

}
