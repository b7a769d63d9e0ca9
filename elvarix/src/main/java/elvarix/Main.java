/*
 * Finds the sxp files in the input directory, pairs each with a same-named file in the output
 * directory, and stops if any output already exists. Unless -s is given, every input is scanned in
 * parallel into one shared gain normalization table, which is saved as "ampstats". That table is
 * then loaded back from the same name, and each file is normalized by its own NormalizeSxpProcess
 * on a pool of opts.jobs() threads. One progress task runs beside both phases, and any failure
 * prints a message and exits with status 1.
 */
package elvarix;

import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.util.GainNormalizationTable;
import gov.pelvovio.wr.sxptools.util.SXPToolsPropertiesFile;
import gov.pelvovio.wr.sxptools.util.DirFilter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main {

  public static void main(String[] args) {
    try {
      Options opts = new Options(args);

      // check input file list and output file list
      File[] inFiles = opts.dirIn().listFiles(new DirFilter(".*sxp"));
      // listFiles returns null when the input path is not a readable directory, so that case and
      // an empty match both end the run here.
      if ((inFiles == null) || (inFiles.length < 1)) {
        System.err.printf("elvarix.jar: error: input directory %s contains no sxp files!%n", opts.dirIn());
        System.exit(1);
      }
      File[] outFiles = new File[inFiles.length];
      // All output names are checked before any work starts, so one existing file stops the run
      // before anything is written. outFiles[i] keeps the name of inFiles[i], and the
      // normalize loop below relies on that index pairing.
      for (int i=0; i<inFiles.length; i++) {
        File outFile = new File(opts.dirOut(), inFiles[i].getName());
        if (outFile.exists()) {
          System.err.printf("elvarix.jar: error: output file %s already exists.%n", outFile);
          System.exit(1);
        }
        outFiles[i] = outFile;
      }

      // initialize shared resources
      SXPToolsPropertiesFile properties = new SXPToolsPropertiesFile();
      CLIProgressIndicatorTask progress = new CLIProgressIndicatorTask(opts.isVerbose());
      // The progress total is the number of bytes the run will read: each file is read twice when
      // it is also scanned, so a 10 MB file adds 20 MB without -s and 10 MB with it.
      for (File f: inFiles) {
        if (opts.skipPreProcessing()) progress.addBytes(f.length());
        else                          progress.addBytes(f.length() * 2);
      }
      ExecutorService progressExec = Executors.newCachedThreadPool();
      progressExec.execute(progress);
      // shutdown only stops the pool from taking new tasks; the progress task keeps running until
      // cancel is called at the end of main.
      progressExec.shutdown();
  
      // create a new table, scan the input data, and save the table
      if (!opts.skipPreProcessing()) {
        GainNormalizationTable egnTable = new GainNormalizationTable(
          properties.getMinBoresightRange(), 
          properties.getMaxBoresightRange(),
          properties.getMinBottomRange(),
          properties.getMaxBottomRange(),
          properties.getCellsize()
        );
  
        // initialize scanner executor
        ExecutorService scannerExecutor = Executors.newFixedThreadPool(opts.jobs());
        // Holds one count per input file, and each scanner is handed this latch, so await below
        // lets the table be saved only after every scan has counted down.
        CountDownLatch finished = new CountDownLatch(inFiles.length);
        for (File sxpFile : inFiles) {
          ScanSxpProcess scanner = new ScanSxpProcess(
            finished, 
            progress, 
            new SxpFile(sxpFile), 
            properties.getCrpToMru(), 
            properties.getCrpToPortTxer(), 
            properties.getCrpToStbdTxer(), 
            opts.minDepth(), 
            opts.maxDepth(), 
            opts.minRange(), 
            opts.maxRange(), 
            opts.minMult(), 
            opts.maxMult(), 
            egnTable
          );
          scannerExecutor.execute(scanner);
        }
        scannerExecutor.shutdown();
        finished.await();
        progress.messageQueue().add(String.format("Saving ampstats table.%n"));
        // The normalize phase loads the table under this same name, so a run with -s depends on an
        // "ampstats" table left by an earlier run.
        egnTable.save("ampstats");
      }
  
      // initialize normalize executor
      ExecutorService normalizeExecutor = Executors.newFixedThreadPool(opts.jobs());
      CountDownLatch finished = new CountDownLatch(inFiles.length);
      // Set to null first because the assignment sits inside try, and the compiler does not treat
      // System.exit as ending the catch path.
      GainNormalizationTable egnTable = null;
      try {
        egnTable = new GainNormalizationTable(
          properties.getMinBoresightRange(), 
          properties.getMaxBoresightRange(),
          properties.getMinBottomRange(),
          properties.getMaxBottomRange(),
          properties.getCellsize(),
          "ampstats"
        );
      }
      catch (IOException e) {
        System.err.println("\nelvarix.jar: error loading egnTable: " + e);
        System.exit(1);
      }
      // Index i is shared with outFiles, so each normalizer writes to the output name checked
      // earlier for the same input.
      for (int i=0; i<inFiles.length; i++) {
        if (egnTable != null) {
          NormalizeSxpProcess normalizer = new NormalizeSxpProcess(
            finished, 
            progress, 
            new SxpFile(inFiles[i].getAbsolutePath()), 
            outFiles[i], 
            properties.getCrpToMru(), 
            properties.getCrpToPortTxer(), 
            properties.getCrpToStbdTxer(), 
            opts.minDepth(), 
            opts.maxDepth(), 
            opts.minRange(), 
            opts.maxRange(), 
            opts.minMult(), 
            opts.maxMult(), 
            opts.outResolution(), 
            opts.overwriteRawAmp(), 
            properties.ampHistMinIn(),
            properties.ampHistMaxIn(),
            properties.ampHistMaxOut(),
            egnTable
          );
          normalizeExecutor.execute(normalizer);
        }
        else {
          System.out.println("elvarix.jar: error: EGN Table not initialized!");
          System.exit(1);
        }
      }
      normalizeExecutor.shutdown();
      finished.await();

      progress.messageQueue().add("All done.");
      progress.cancel();
    }
    catch (Exception e) {
      // Any exception from either phase lands here, including an interrupted await, and ends the
      // process with status 1.
      System.err.println("\nelvarix.jar: error: " + e);
      System.exit(1);
    }
  }
}
