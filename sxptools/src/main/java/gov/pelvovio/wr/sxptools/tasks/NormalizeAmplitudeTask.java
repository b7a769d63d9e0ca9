/*
 * Runs as one stage of a queue pipeline. Blocks are taken from the input queue one at a time, each
 * ping is replaced by the result of the gain normalization table's normalizePing, and the output
 * goes to outQueue. Launch and terminate notes go to the message queue. A poison pill ends the
 * loop only after it has been passed downstream, so stages chained on outQueue shut down in turn.
 * An interrupt stops the thread without passing anything on, and any other exception ends the
 * whole process with status 1.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.util.GainNormalizationTable;

import java.util.concurrent.BlockingQueue;

/**
 * Performs simple gain normalization on incoming sensor backscatter amplitude data.
 */
public class NormalizeAmplitudeTask implements Runnable {	
	private final BlockingQueue<BinaryBlock> inQueue;
	private final BlockingQueue<BinaryBlock> outQueue;
	private final BlockingQueue<String> messageQueue;
	private final boolean overwriteRawAmp;
	
	// Desired behavior, for dataSet (does not have to match input)
	private final double ampHistMinIn;
	private final double ampHistMaxIn;
	private final int ampHistMaxOut;
	
	/**
	 * Does the actual normalization; this task only supplies the settings held in the fields
	 * above.
	 */
	private final GainNormalizationTable egnTable;

	public NormalizeAmplitudeTask(BlockingQueue<BinaryBlock> inQueue,
			BlockingQueue<BinaryBlock> outQueue, 
			BlockingQueue<String> messageQueue,
			boolean overwriteRawAmp,
			double ampHistMinIn, double ampHistMaxIn, int ampHistMaxOut,
			GainNormalizationTable egnTable) { 
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.messageQueue = messageQueue;
		this.overwriteRawAmp = overwriteRawAmp;
		this.ampHistMinIn = ampHistMinIn;
		this.ampHistMaxIn = ampHistMaxIn;
		this.ampHistMaxOut = ampHistMaxOut;
		this.egnTable = egnTable;
	}

	public void run() {
		try {
            this.messageQueue.put(Thread.currentThread() + " :: NormalizedAmplitudeTask (Launch)");
            while (!Thread.interrupted()) {
	        	// Just pass through everything but pings
	        	BinaryBlock block = this.inQueue.take();
	        	// Only pings are normalized. Every other block is forwarded
	        	// unchanged and in order.
	        	switch (block.blockId()) {
	        	case PoisonPill.BLOCKID:
		            this.messageQueue.put(Thread.currentThread() + " :: NormalizedAmplitudeTask (Terminate)");
		        	((PoisonPill) block).countDown();
		        	this.outQueue.put(block); // Put Poison pill downstream to kill consumers
		        	// Bring down thread
		        	return;
	        	case Ping.BLOCKID:
		        	// The overwrite flag and the three amplitude limits travel unchanged with
		        	// every ping, so every ping in a run is normalized with the same settings.
		        	this.outQueue.put(this.egnTable.normalizePing((Ping) block, this.overwriteRawAmp,
	        					this.ampHistMinIn, this.ampHistMaxIn, this.ampHistMaxOut));
	        		break;
	        	default:
	        		this.outQueue.put(block);
	        		break;
	        	}
            }
		} catch (InterruptedException e) {
			System.err.println(Thread.currentThread() 
					+ " :: NormalizedAmplitudeTask interrupted.");
			return;
		} catch (Exception e) {
			System.err.println(Thread.currentThread() 
					+ " :: NormalizedAmplitudeTask: Error: " + e);
			System.exit(1);
		}
	}
	
}
