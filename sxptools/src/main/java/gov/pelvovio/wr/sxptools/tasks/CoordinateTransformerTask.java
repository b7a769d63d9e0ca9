/*
 * Runs as one stage of a thread pipeline: it takes blocks from inQueue in order, replaces each
 * ping with a copy whose samples carry geographic, body and transducer coordinates, and passes
 * every other block to outQueue unchanged. The CoordinateTransformer is built once in the
 * constructor, and all pings go through it. Launch and terminate notices go to messageQueue. The
 * loop ends on a poison pill or an interrupt; any other exception ends the whole program.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.util.concurrent.BlockingQueue;

/**
 * Transform the sample coordinates of each ping
 * into geographic, body and transducer frames.
 */
public class CoordinateTransformerTask implements Runnable {

  private final BlockingQueue<BinaryBlock> inQueue;
  private final BlockingQueue<BinaryBlock> outQueue;
  private final BlockingQueue<String> messageQueue;
  private final CoordinateTransformer coordTrans;

  /**
   * Constructor.
   */
  public CoordinateTransformerTask(final BlockingQueue<BinaryBlock> inQueue,
                                   final BlockingQueue<BinaryBlock> outQueue,
                                   final BlockingQueue<String> messageQueue,
                                   final SEAVertex crpToMru,
                                   final SEAVertex crpToPortTxer,
                                   final SEAVertex crpToStbdTxer) {
    this.inQueue = inQueue;
    this.outQueue = outQueue;
    this.messageQueue = messageQueue;
    // The transformer works out the MRU-to-port and MRU-to-starboard lever arms here by
    // subtracting crpToMru from each transducer arm, so every ping reuses them; e.g. crpToMru
    // (1,0,0) and crpToPortTxer (3,-1,2) give (2,-1,2).
    this.coordTrans = new CoordinateTransformer(crpToMru, crpToPortTxer, crpToStbdTxer);
  }

  /**
   * run.
   */
  @Override
  public void run() {
    try {
      messageQueue.put(Thread.currentThread() + " :: CoordinateTransformerTask (Launch)");
      while (! Thread.interrupted()) {
        // take() waits while the queue is empty; an interrupt during that wait goes to the
        // InterruptedException handler.
        BinaryBlock block = inQueue.take();

        switch (block.blockId()) {
          case PoisonPill.BLOCKID:
            // The poison pill is counted down, then forwarded so downstream
            // stages stop too, and this thread ends.
            messageQueue.put(Thread.currentThread() + " :: CoordinateTransformerTask (Terminate)");
            ((PoisonPill) block).countDown();
            outQueue.put(block);
            return;

          case Ping.BLOCKID:
            // Only pings are transformed; the output ping replaces the
            // input one downstream.
            outQueue.put(coordTrans.transformSamples((Ping) block));
            break;

          default:
            outQueue.put(block);
            break;
        }
      }
    } catch(InterruptedException e) {
      System.err.println(Thread.currentThread() + " :: CoordinateTransformerTask interrupted.");
      return;
    } catch(Exception e) {
      // Samples whose builder rejects their values are already turned into rejected samples inside
      // transformSamples, so only other failures get here and stop the program with status 1.
      System.err.println(Thread.currentThread() + " :: CoordinateTransformerTask: Error: " + e);
      System.exit(1);
    }
   }

}
