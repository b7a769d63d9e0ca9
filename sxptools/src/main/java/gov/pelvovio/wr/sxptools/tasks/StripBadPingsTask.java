/*
 * Pipeline stage that removes rejected samples from every ping and forwards the remaining samples,
 * in their original order, as a new ping. Other blocks pass through as they are. Pings themselves
 * are never dropped, even when all of their samples are rejected. Status messages go through the
 * progress indicator's message queue. The poison pill is counted down and forwarded before the
 * thread returns.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Rips rejected samples from Pings
 */
public class StripBadPingsTask implements Runnable {	
	private final BlockingQueue<BinaryBlock> inQueue;
	private final BlockingQueue<BinaryBlock> outQueue;
	private final CLIProgressIndicatorTask progress;

	public StripBadPingsTask(BlockingQueue<BinaryBlock> inQueue,
			BlockingQueue<BinaryBlock> outQueue, 
			CLIProgressIndicatorTask progress) {
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.progress = progress;
	}

	public void run() {
		try {
            this.progress.messageQueue().put(Thread.currentThread() + " :: StripBadPingsTask (Launch)");
            while (!Thread.interrupted()) {
	        	// Just pass through everything but pings
	        	BinaryBlock block = this.inQueue.take();
	        	switch (block.blockId()) {
	        	case PoisonPill.BLOCKID:
		            this.progress.messageQueue().put(Thread.currentThread() + " :: StripBadPingsTask (Terminate)");
		        	((PoisonPill) block).countDown();
		        	this.outQueue.put(block); // Put Poison pill downstream to kill consumers
		        	// Bring down thread
		        	return;
	        	case Ping.BLOCKID:
	        		Ping ping = (Ping) block;
	        		
	        		List<Sample> samples = 
	        				new ArrayList<Sample>(ping.noSampsFile());
	        		
	        		// Filtering is per sample. Each rejected sample is left out and charged to the
	        		// progress indicator with removeBytes of one sample block size, so a ping of
	        		// 200 samples with 50 rejected goes out with 150 and removes 50 block sizes.
	        		for (Sample sample : ping.samples()) {
	        			if (sample.isRejected()) {
	        				this.progress.removeBytes(Sample.blockSize());
	        			} else {
	        				samples.add(sample);
	        			}
	        		}

	        		this.outQueue.put(ping.newWithSamples(samples));
	        		break;
	        	default:
	        		this.outQueue.put(block);
	        		break;
	        	}
            }
		} catch (InterruptedException e) {
			System.err.println(Thread.currentThread() + " :: BlockPrinterTask interrupted.");
			return;
		} catch (Exception e) {
			System.err.println(Thread.currentThread() + " :: BlockPrinter: Error: " + e);
			System.exit(1);
		}
	}
	
}
