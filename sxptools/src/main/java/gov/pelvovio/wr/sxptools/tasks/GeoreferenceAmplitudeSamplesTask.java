/*
 * Runs one pipeline thread that hands each ping to Interpolator.interpPing and forwards the
 * result, while every other block passes through unchanged and in order. A poison pill is counted
 * down and passed on, then the thread returns. Launch and terminate notices go to messageQueue, an
 * interrupt ends the thread quietly, and any other exception ends the program.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;

import java.util.concurrent.BlockingQueue;

/**
 * Interpolates the coordinates of rejected samples in each ping
 * from the neighbouring accepted samples.
 */
public class GeoreferenceAmplitudeSamplesTask implements Runnable {

  private final BlockingQueue<BinaryBlock> inQueue;
  private final BlockingQueue<BinaryBlock> outQueue;
  private final BlockingQueue<String> messageQueue;

  /**
   * Constructor.
   *
   * @param inQueue
   * @param outQueue
   * @param messageQueue
   */
  public GeoreferenceAmplitudeSamplesTask(final BlockingQueue<BinaryBlock> inQueue,
                                          final BlockingQueue<BinaryBlock> outQueue,
                                          final BlockingQueue<String> messageQueue) {
    this.inQueue = inQueue;
    this.outQueue = outQueue;
    this.messageQueue = messageQueue;
  }

  /**
   * run.
   */
  @Override
  public void run() {
    try {
      messageQueue.put(Thread.currentThread() + " :: GeoreferenceAmplitudeSamplesTask (Launch)");
      while (! Thread.interrupted()) {
        BinaryBlock block = inQueue.take();
        switch (block.blockId()) {
          // Forwarding the pill after counting it down lets downstream stages stop too.
          case PoisonPill.BLOCKID:
            messageQueue.put(Thread.currentThread() + " :: GeoreferenceAmplitudeSamplesTask (Terminate)");
            ((PoisonPill) block).countDown();
            outQueue.put(block);
            return;

          case Ping.BLOCKID:
            // Rejected samples lying between two accepted ones get x, y and z interpolated
            // linearly by sample number and status 1. For example, accepted samples 10 (x=0) and
            // 14 (x=8) give rejected sample 12 the value x=4. Rejected samples before the first
            // accepted one stay unchanged.
            outQueue.put(Interpolator.interpPing((Ping) block));
            break;

          default:
            outQueue.put(block);
            break;
        }
      }
    } catch(InterruptedException e) {
      System.err.println(Thread.currentThread() + " :: GeoreferenceAmplitudeSamplesTask interrupted.");
      return;
    } catch(Exception e) {
      System.err.println(Thread.currentThread() + " :: GeoreferenceAmplitudeSamplesTask: Error: " + e);
      System.exit(1);
    }
  }

}
