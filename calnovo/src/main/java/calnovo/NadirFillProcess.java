/*
 * Processes one sxp file as a chain of eight concurrent tasks joined by seven bounded queues. A
 * reader feeds blocks through sample stripping, georeferencing, attitude interpolation, coordinate
 * transformation, trim filtering and nadir filling, and a writer produces the output file. The
 * constructor only stores the settings that Main takes from Options and the properties file. run
 * builds the queues, starts the tasks on a cached pool and waits on the latch held by the
 * PoisonPill. It then counts down the caller's latch once.
 */
package calnovo;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.PoisonPill;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.AttitudeInterpolatorTask;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.tasks.CoordinateTransformerTask;
import gov.pelvovio.wr.sxptools.tasks.FillNadirTask;
import gov.pelvovio.wr.sxptools.tasks.GeoreferenceAmplitudeSamplesTask;
import gov.pelvovio.wr.sxptools.tasks.StripBeyondBathySamplesTask;
import gov.pelvovio.wr.sxptools.tasks.SxpFileReaderTask;
import gov.pelvovio.wr.sxptools.tasks.SxpFileWriterTask;
import gov.pelvovio.wr.sxptools.tasks.TrimSwathFilterTask;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class NadirFillProcess implements Runnable {

	/**
	 * Capacity of each hand-off queue. At most five blocks can sit between two neighbouring
	 * stages, which caps the number of blocks held in memory per file.
	 */
	private static final int QUEUE_SIZE = 5;
	/**
	 * Shared with Main. run counts it down once, after the whole pipeline for this file has
	 * finished.
	 */
	private final CountDownLatch taskCompleted;
	private final CLIProgressIndicatorTask progress;
	private final SxpFile sxpIn; 
	private final File sxpOut;
	/**
	 * The three vertices are passed only to CoordinateTransformerTask.
	 */
	private final SEAVertex crpToMru; 
	private final SEAVertex crpToPortTxer;
	private final SEAVertex crpToStbdTxer;
	/**
	 * The six depth, range and multiplier limits go only to TrimSwathFilterTask. The three factors
	 * declared after them go only to FillNadirTask.
	 */
	private final double minDepth;
	private final double maxDepth;
	private final double minRange;
	private final double maxRange;
	private final double minMult;
	private final double maxMult;
	private final double startClipFactor;
	private final double endClipFactor;
	private final double overlapFactor;
	
	public NadirFillProcess(
			CountDownLatch taskCompleted, CLIProgressIndicatorTask progress,
			SxpFile sxpIn, File sxpOut,
			SEAVertex crpToMru, SEAVertex crpToPortTxer, SEAVertex crpToStbdTxer,
			double minDepth, double maxDepth,
			double minRange, double maxRange, 
			double minMult, double maxMult,
			double startClipFactor, double endClipFactor, double overlapFactor) {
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
		this.startClipFactor = startClipFactor;
		this.endClipFactor = endClipFactor;
		this.overlapFactor = overlapFactor;
	}

	public void run() {
		try {
			// Task queues between tasks
			BlockingQueue<BinaryBlock> unprocessedBlocks = 
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			BlockingQueue<BinaryBlock> strippedBlocks =
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			BlockingQueue<BinaryBlock> attitudeBlocks =
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			BlockingQueue<BinaryBlock> transformedBlocks =
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			BlockingQueue<BinaryBlock> trimmedBlocks = 
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			BlockingQueue<BinaryBlock> georefBlocks =
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			BlockingQueue<BinaryBlock> filledBlocks =
				new LinkedBlockingQueue<BinaryBlock>(QUEUE_SIZE);
			
			// Poison pill notification
			CountDownLatch latch = new CountDownLatch(8);
			// Each queue is the output of one stage and the input of the next. For example,
			// strippedBlocks carries blocks from the stripping task to the georeferencing task.
			PoisonPill poisonPill = new PoisonPill(latch);
			
			// Executor
			ExecutorService exec = Executors.newCachedThreadPool();
			
			// Launch tasks
			
			// SxpFileWriter writes the blocks to the sxp file...
			exec.execute(new SxpFileWriterTask(filledBlocks, sxpOut, progress));
			
			// FillNadirTask interpolates where needed around the nadir
			exec.execute(new FillNadirTask(trimmedBlocks, filledBlocks, progress,
					startClipFactor, endClipFactor, overlapFactor));
			
			// TrimSwathFilterTask calculates stats and performs filtering
			exec.execute(new TrimSwathFilterTask(transformedBlocks, trimmedBlocks,
					progress, 
					minDepth, maxDepth, minRange, maxRange, minMult, maxMult));
			
			// coordinate transformer transforms to srp for each block
			exec.execute(new CoordinateTransformerTask(
					attitudeBlocks, transformedBlocks,
					progress.messageQueue(),
					crpToMru, crpToPortTxer, crpToStbdTxer));
			
			// AttitudeInterpolatorTask normalizes attitude data for each block
			exec.execute(new AttitudeInterpolatorTask(georefBlocks, attitudeBlocks,
					progress.messageQueue()));
			
			// GeoreferenceAmplitudeSamples creates the xyz for each sounding
			exec.execute(new GeoreferenceAmplitudeSamplesTask(
					strippedBlocks, georefBlocks,
					progress.messageQueue()));
			
			// StripBeyondBathySamples strips samples that don't reach seafloor
			exec.execute(new StripBeyondBathySamplesTask(
					unprocessedBlocks, strippedBlocks, progress));
			
			// SxpFileReader reads an sxp file
			exec.execute(new SxpFileReaderTask(unprocessedBlocks, progress, 
					sxpIn, poisonPill));
			
			// The tasks above are submitted from the writer back to the reader, so each consumer
			// is already submitted before the reader starts producing blocks. shutdown refuses new
			// submissions but lets the eight running tasks finish.
			exec.shutdown();
			latch.await();
			// Reached only after the pipeline latch opens, so Main's count drops exactly once for
			// this file.
			taskCompleted.countDown();
		}
		catch (InterruptedException e) {
			// An interrupt while waiting only prints a message. The method then returns without
			// rethrowing.
			System.err.println("NadirFillProcess interupted.");
		}
	}
}
