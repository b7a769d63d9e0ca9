/*
 * Pass-through pipeline stage that prints a table of sample coordinates to standard output for a
 * fixed window of ping numbers. Every block, pings included, is forwarded unchanged to the output
 * queue. It shares the poison-pill shutdown of the other tasks: the pill is counted down,
 * forwarded, and then the thread returns.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.util.concurrent.BlockingQueue;

/**
 * Writes sample values from selected Pings to stdout.
 */
public class PingPrintTableTask implements Runnable {	
	private final BlockingQueue<BinaryBlock> inQueue;
	private final BlockingQueue<BinaryBlock> outQueue;
	private final BlockingQueue<String> messageQueue;

	public PingPrintTableTask(BlockingQueue<BinaryBlock> inQueue,
			BlockingQueue<BinaryBlock> outQueue, 
			BlockingQueue<String> messageQueue) {
		this.inQueue = inQueue;
		this.outQueue = outQueue;
		this.messageQueue = messageQueue;
	}

	public void run() {
		try {
            this.messageQueue.put(Thread.currentThread() + " :: PingPrintTableTask (Launch)");
            while (!Thread.interrupted()) {
	        	// Just pass through everything but pings
	        	BinaryBlock block = this.inQueue.take();
	        	switch (block.blockId()) {
	        	case PoisonPill.BLOCKID:
		            this.messageQueue.put(Thread.currentThread() + " :: PingPrintTableTask (Terminate)");
		        	((PoisonPill) block).countDown();
		        	this.outQueue.put(block); // Put Poison pill downstream to kill consumers
		        	// Bring down thread
		        	return;
	        	case Ping.BLOCKID:
	    		    Ping ping = (Ping) block;
	        		// Both bounds are exclusive, so pings 117800 and 117900 themselves are not
	        		// printed. Each row holds one sample's x, y and z, then its geo, body and
	        		// transmitter coordinates, at two decimals each.
	        		if (117800 < ping.pingNum() && ping.pingNum() < 117900) {
	        			for (Sample sample : ping.samples()) {
	        				System.out.printf("%.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f %.2f  %.2f %.2f %.2f%n",
	        						sample.x(), sample.y(), sample.z(),
	        						sample.geoX(), sample.geoY(), sample.geoZ(),
	        						sample.bodyX(), sample.bodyY(), sample.bodyZ(),
	        						sample.txerX(), sample.txerY(), sample.txerZ());
	        			}
	        		}
	        		// The first ping numbered above 117900 ends the whole JVM with status 0 before
	        		// it is forwarded, so downstream stages never see it or a poison pill.
	        		if (ping.pingNum() > 117900) {
	        			System.exit(0);
	        		}
	        		break;
	        	default:
	        		break;
	        	}
        		this.outQueue.put(block); // send to the next handler
	        	Thread.yield();
            }
		} catch (InterruptedException e) {
			System.err.println(Thread.currentThread() 
					+ " :: PingPrintTableTask Interrupted.");
			return;
		} catch (Exception e) {
			System.err.println(Thread.currentThread()
					+ " :: PingPrintTableTask: Error: " + e);
			System.exit(1);
		}
	}
	
}
