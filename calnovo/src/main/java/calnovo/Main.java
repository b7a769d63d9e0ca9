/*
 * Runs the batch from the command line. It parses the options and pairs each sxp file in the input
 * directory with a file of the same name in the output directory. Each pair is processed by one
 * NadirFillProcess on a fixed pool of opts.jobs() threads. A shared CLIProgressIndicatorTask is
 * loaded with the total input size and runs on its own thread. A latch counted down once per file
 * lets main wait for all pipelines before it cancels the progress task.
 */
package calnovo;

import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.util.SXPToolsPropertiesFile;
import gov.pelvovio.wr.sxptools.util.DirFilter;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main {

	
	public static void main(String[] args) {
		try {
			Options opts = new Options(args);
			
			// listFiles returns null when the input path is not a readable directory. The next
			// check treats that the same as finding no matching files.
			File[] inFiles = opts.dirIn().listFiles(new DirFilter(".*sxp"));
			
			if (inFiles == null || inFiles.length < 1) {
				System.err.printf("calnovo.jar: error: input directory %s contains no sxp files!%n", 
						opts.dirIn());
				System.exit(1);
			}
			
			File[] outFiles = new File[inFiles.length];
			
			// Every output path is checked before any work starts. A single existing file stops
			// the run with status 1 before any file is processed.
			for (int i = 0; i < inFiles.length; i++) {
				File outFile = new File(opts.dirOut(), inFiles[i].getName());
				if (outFile.exists()) {
					System.err.printf(
							"calnovo.jar: error: output file %s already exists.%n", 
								outFile);
					System.exit(1);
				}
				outFiles[i] = outFile;
			}
			
			SXPToolsPropertiesFile properties = new SXPToolsPropertiesFile();
			CLIProgressIndicatorTask progress = 
				new CLIProgressIndicatorTask(opts.isVerbose());
			for (File f : inFiles)
				progress.addBytes(f.length());
			ExecutorService progressExec = Executors.newCachedThreadPool();
			progressExec.execute(progress);
			progressExec.shutdown();
			
			ExecutorService scannerExecutor = 
				Executors.newFixedThreadPool(opts.jobs());
			
			// Sized to the file count. Each NadirFillProcess counts it down once, so await returns
			// only after every file's pipeline has finished.
			CountDownLatch finished = new CountDownLatch(inFiles.length);
			
			// Tasks get submitted for processing through the 
			// NadirFillProcess.
			for (int i = 0; i < inFiles.length; i++) {
				NadirFillProcess nadirFiller = new NadirFillProcess(
					finished, progress,
					new SxpFile(inFiles[i].getAbsolutePath()), 
					outFiles[i],
					properties.getCrpToMru(),
					properties.getCrpToPortTxer(),
					properties.getCrpToStbdTxer(),
					opts.minDepth(), opts.maxDepth(),
					opts.minRange(), opts.maxRange(), 
					opts.minMult(), opts.maxMult(),
					opts.startClipFactor(), opts.endClipFactor(), 
					opts.overlapFactor());
				scannerExecutor.execute(nadirFiller);
			}
			scannerExecutor.shutdown();
			finished.await();
			progress.messageQueue().add(String.format("Finished!%n"));
			progress.cancel();
		}
		catch (Exception e) {
			System.err.println("\ncalnovo.jar: error: " + e);
			System.exit(1);
		}
	}

}
