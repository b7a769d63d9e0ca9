/*
 * Pipeline stage that trims each ping to the span between its first and last non-rejected samples.
 * Only rejected samples at the two ends are dropped; rejected samples inside that span stay.
 * Non-ping blocks pass through unchanged. After the trimmed ping is queued, the progress indicator
 * is told how many bytes were removed.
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
 * Strips rejected samples lying outside the first and last
 * non-rejected samples of each Ping.
 */
public class StripBeyondBathySamplesTask implements Runnable {	
	private final BlockingQueue<BinaryBlock> inQueue;
	private final BlockingQueue<BinaryBlock> outQueue;
	private final CLIProgressIndicatorTask progress;

	public StripBeyondBathySamplesTask(BlockingQueue<BinaryBlock> inQueue,
			BlockingQueue<BinaryBlock> outQueue, 
			CLIProgressIndicatorTask progress) {
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.progress = progress;
	}

	public void run() {
		try {
            this.progress.messageQueue().put(Thread.currentThread() + " :: StripBeyondBathySamplesTask (Launch)");
            while (!Thread.interrupted()) {
	        	// Just pass through everything but pings
	        	BinaryBlock block = this.inQueue.take();
	        	switch (block.blockId()) {
	        	case PoisonPill.BLOCKID:
		            this.progress.messageQueue().put(Thread.currentThread() + " :: StripBeyondBathySamplesTask (Terminate)");
		        	((PoisonPill) block).countDown();
		        	this.outQueue.put(block); // Put Poison pill downstream to kill consumers
		        	// Bring down thread
		        	return;
	        	case Ping.BLOCKID:
	        		Ping ping = (Ping) block;
	        		
	        		Sample[] samples = new Sample[ping.noSampsFile()];
	        		ping.samples().toArray(samples);
	        		
	        		// Scanning from the front, start stops at the first sample that is not
	        		// rejected. If every sample is rejected, start ends on the last index.
	        		int start = 0;
	        		for (int i = 0; i < samples.length; i++) {
	        			start = i;
	        			if (! samples[i].isRejected()) {
	        				break;
	        			}
	        		}

	        		// The backward scan mirrors this, so end stops at the last sample that is not
	        		// rejected. With 100 samples where the first 10 and last 5 are rejected, start
	        		// is 10 and end is 94, so indices 10 to 94 (85 samples) are kept.
	        		int end = samples.length-1;
	        		for (int i = end; 0 <= i; i--) {
	        			end = i;
	        			if (! samples[i].isRejected()) {
	        				break;
	        			}
	        		}

	        		List<Sample> newSamples = new ArrayList<>();
	        		// If every sample of a multi-sample ping is rejected, start lies past end and
	        		// the new ping has no samples.
	        		for (int i = start; i <= end; i++) {
        				newSamples.add(samples[i]);
        			}

	        		Ping newPing = ping.newWithSamples(newSamples);
	        		this.outQueue.put(newPing);
	        		
        			// Computed from the sample counts of the two pings, so the earlier example
        			// removes 15 × Sample.blockSize() bytes.
        			int bytesRemoved = (ping.noSampsFile() - newPing.noSampsFile()) * Sample.blockSize();
        			this.progress.removeBytes(bytesRemoved);
	        		
	        		break;
	        	default:
	        		this.outQueue.put(block);
	        		break;
	        	}
            }
		} catch (InterruptedException e) {
			System.err.println(Thread.currentThread() + " :: StripBeyondBathySamplesTask interrupted.");
			return;
		} catch (Exception e) {
			System.err.println(Thread.currentThread() + " :: StripBeyondBathySamplesTask: Error: " + e);
			System.exit(1);
		}
	}
	
}
