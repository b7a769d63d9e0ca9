/*
 * Parses the command line into option values that Main reads through plain getters. The
 * constructor calls parseCLI, which walks the flags with Getopt and overwrites defaults taken from
 * TrimSwathFilterTask, AcrossTrackDownSampleTask and the processor count. It then takes the two
 * directory arguments that follow the flags. A malformed value, an unknown flag or a missing
 * directory prints a message and exits with status 1, while help and version print and exit with
 * 0, so a constructed Options always has both directories set.
 */
package elvarix;

import gnu.getopt.Getopt;
import gov.pelvovio.wr.sxptools.tasks.AcrossTrackDownSampleTask;
import gov.pelvovio.wr.sxptools.tasks.TrimSwathFilterTask;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

final class Options {
  // program info
  Properties versionProp = new Properties();

  // options
  private File dirIn;
  private File dirOut;
  private boolean skipPreProcessing = false;
  /**
   * The default is one job per processor the JVM reports, for example 8 on an eight-core machine;
   * -j replaces it.
   */
  private int jobs = Runtime.getRuntime().availableProcessors();
  private double maxDepth = TrimSwathFilterTask.MAX_DEPTH;
  private double minDepth = TrimSwathFilterTask.MIN_DEPTH;
  private double maxMult = TrimSwathFilterTask.MAX_MULT;
  private double minMult = TrimSwathFilterTask.MIN_MULT;
  private double maxRange = TrimSwathFilterTask.MAX_RANGE;
  private double minRange = TrimSwathFilterTask.MIN_RANGE;
  /**
   * The default output resolution is the down-sample task's MIN_DISTANCE constant; -r replaces it.
   */
  private double outResolution = AcrossTrackDownSampleTask.MIN_DISTANCE;
  private boolean verbose = false;
  private boolean overwriteRawAmp = false;

  public Options(String[] args) {
    parseCLI(args);
  }

  public void parseCLI(String[] args) {
    // populate "g" with the list of command line options.
    // the first parameter of getOpt() is the array of arguments from the command line.
    // the second parameter is a string containing all valid command line options.
    // if an option requires a value, its letter is delimited with a colon.
    Getopt g = new Getopt("elvarix", args, "hHVvsd:e:m:n:p:q:j:r:c");

    // loop through all valid command line args
    int c;
    String arg;
    // Letters without a colon (h, H, V, v, s, c) are plain flags, while d, e, m, n, p, q, j and r
    // take the next word as their value, so "-d 200" gives getOptarg "200". getopt returns -1 once
    // the flags are used up, leaving getOptind at the first word that is not an option.
    while ((c = g.getopt()) != -1) {
      switch(c) {
        // skip pre-processing and use the existing gain table
        case 's':
        // When this is set, Main also counts each file's bytes once rather than twice for
        // progress.
        skipPreProcessing = true;
        break;

        // set the verbose mode on
        case 'v':
        verbose = true;
        break;

        // maximum accepted depth
        case 'd':
        try {
          arg = g.getOptarg();
          // Any text Double.parseDouble accepts is taken, such as "250" or "2.5e2", and no range
          // or ordering check is made against the other limits.
          maxDepth = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-d\" must be a number.");
          // Exits at once, so options after the bad one are never parsed.
          System.exit(1);
        }
        break;

        // minimum accepted depth
        case 'e':
        try {
          arg = g.getOptarg();
          minDepth = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-e\" must be a number.");
          System.exit(1);
        }
        break;

        // maximum accepted depth multiplier
        case 'm':
        try {
          arg = g.getOptarg();
          maxMult = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-m\" must be a number.");
          System.exit(1);
        }
        break;

        // minimum accepted depth multiplier
        case 'n':
        try {
          arg = g.getOptarg();
          minMult = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-n\" must be a number.");
          System.exit(1);
        }
        break;

        // maximum accepted accross track range
        case 'p':
        try {
          arg = g.getOptarg();
          maxRange = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-p\" must be a number.");
          System.exit(1);
        }
        break;

        // minimum accepted accross track range
        case 'q':
        try {
          arg = g.getOptarg();
          minRange = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-q\" must be a number.");
          System.exit(1);
        }
        break;
        
        // output across-track sample resolution
        case 'r':
        try {
          arg = g.getOptarg();
          // The value is the across-track spacing in meters that AcrossTrackDownSampleTask uses
          // for its output.
          outResolution = Double.parseDouble(arg);
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-r\" must be a number.");
          System.exit(1);
        }
        break;

        // overwrite the raw amplitude with the processed value
        case 'c':
        overwriteRawAmp = true;
        break;

        // maximum number of concurrent jobs
        case 'j':
        try {
          arg = g.getOptarg();
          jobs = Integer.parseInt(arg);
          // Zero or negative counts are sent through the same catch as unparseable text, so "-j 0"
          // and "-j x" both exit with the same message.
          if (jobs < 1) throw new NumberFormatException();
        }
        catch (NumberFormatException e) {
          System.err.println("elvarix.jar: error: option \"-j\" must be a positive number.");
          System.exit(1);
        }
        break;

        // print long help and bail out
        case 'h':
        // Falls through so that -H shares the help output with -h.
        case 'H':
        // The defaults shown are the fields' current values, so flags parsed before -h appear as
        // defaults; for example "-d 200 -h" lists 200.0 for -d.
        printLongHelp();
        System.exit(0);
        break;

        // print version help and bail out
        case 'V':
        printVersion();
        System.exit(0);
        break;

        // unknown option
        default:
        // Unknown letters, and flags missing their required value, match no case and arrive here.
        System.err.println("Invalid option parsed!");
        System.exit(1);
        break;
      }
    }

    // pick up the required positional arguments. use a try/catch block in
    // order to trap the index out of bounds exception if the two
    // arguments are not supplied.
    try {
      // For "-v -j 4 in out", getOptind is 3, so dirIn is "in" and dirOut is "out"; any words
      // after the second directory are ignored.
      dirIn = new File(args[g.getOptind()]);
      // With only one directory given, this index falls past the end of args, and the short help
      // is shown instead.
      dirOut = new File(args[g.getOptind() + 1]);
    } 
    // not enough args so give short usage and bail out
    catch (ArrayIndexOutOfBoundsException ex) {
      printShortHelp();
      System.exit(1);
    }
    // catch all other exceptions just in case
    catch (Exception e) {
      System.err.println("elvarix.jar: error: " + e);
      System.exit(1);
    }
  }

  private void printShortHelp() {
    System.out.println("Usage: java -jar elvarix.jar [OPTIONS] indir outdir");
    System.out.println("Try 'java -jar elvarix.jar -h' for more information.");
  }

  private void printLongHelp() {
    System.out.println("Usage: java -jar elvarix.jar [OPTIONS] indir outdir");
    System.out.println("Empirical Gain Normalization processing for SWATHplus backscatter data");
    System.out.println();
    System.out.println("Arguments:");
    System.out.println("    indir      source directory of unprocessed sxp files");
    System.out.println("    outdir     destination directory where processed sxp ");
    System.out.println("               files will be placed.");
    System.out.println();
    System.out.println("Options:");
    System.out.println("   -H           display this help message and exit");
    System.out.println("   -h           display this help message and exit");
    System.out.println("   -j JOBS      number of JOBS to run concurrently [default: " + jobs + "]");
    System.out.println("   -V           print the version information and exit");
    System.out.println("   -v           verbose output mode on [default: off]");
    System.out.println();
    System.out.println("Pre-Processing Filter Options:");
    System.out.println("   -s           Skip pre-processing and use existing gain tables");
    System.out.println("                [default: " + skipPreProcessing + "]");
    System.out.println("   -d DEPTH     maximum accepted sample DEPTH [default: " + maxDepth + "]");
    System.out.println("   -e DEPTH     minimum accepted sample DEPTH [default: " + minDepth + "]");
    System.out.println("   -m MULT      reject samples that are greater than MULT");
    System.out.println("                times the mean water depth [default: " + maxMult + "]");
    System.out.println("   -n MULT      reject samples that are less than MULT");
    System.out.println("                times the mean water depth [default: " + minMult + "]");
    System.out.println("   -p RANGE     maximum horizontal sample RANGE [default: " + maxRange + "]");
    System.out.println("   -q RANGE     minimum horizontal sample RANGE [default: " + minRange + "]");
    System.out.println();
    System.out.println("Post-Processing Filter Options:");
    System.out.println("   -r RESOLUTION output across-track sample RESOLUTION in meters");
    System.out.println("                 default: [" + outResolution + "]");
    System.out.println("   -c            Overwrite raw amplitude value with processed");
    System.out.println("                 value (CARIS SIPS requires this) [default: " + overwriteRawAmp + "]");
    System.out.println();
    System.out.println("Report bugs to Jane Doe <jdoe@maintainer.example>");
  }

  /**
   * Reads BUILD from the version.properties classpath resource into versionProp, then prints it
   * above the disclaimer and contact block.
   */
  private void printVersion() {
    String build;
    // getResourceAsStream returns null when the resource is absent, and Properties.load then
    // throws NullPointerException, which the catch turns into the printed message.
    try {
      // load the version file
      versionProp.load(Main.class.getResourceAsStream("/version.properties"));
      // A file without a BUILD key gives null, which prints as "build: null".
      build = versionProp.getProperty("BUILD");
    } 
    catch (IOException | NullPointerException e) {
      build = "missing version.properties file!";
    }

    System.out.println("elvarix.jar (build: " + build + ")");
    System.out.println();
    System.out.println("                             DISCLAIMER");
    System.out.println();
    System.out.println("This program and supporting information is furnished by the government");
    System.out.println("of the United States of America, and is accepted and used by the recipient");
    System.out.println("with the understanding that the United States government makes no");
    System.out.println("warranties, express or implied, concerning the accuracy, completeness,");
    System.out.println("reliability, or suitability of this program, of its constituent parts,");
    System.out.println("or of any supporting data.");
    System.out.println("");
    System.out.println("The government of the United States of America shall be under no");
    System.out.println("liability whatsoever resulting from any use of this program. This program");
    System.out.println("should not be relied upon as the sole basis for solving a problem whose");
    System.out.println("incorrect solution could result in injury to person or property.");
    System.out.println();
    System.out.println("This program is property of the government of the United States of");
    System.out.println("America. Therefore, the recipient further agrees not to assert proprietary");
    System.out.println("rights therein and not to represent this program to anyone as being other");
    System.out.println("than a government program.");
    System.out.println();
    System.out.println("                       FOR MORE INFORMATION:");
    System.out.println();
    System.out.println("Jane Doe, Ph.D. <jdoe@maintainer.example>");
    System.out.println("Geologist/EDGE");
    System.out.println("Pacific Coastal and Marine Geology");
    System.out.println("United States Geological Survey");
    System.out.println("100 Example Street");
    System.out.println("Springfield, XX  00000");
    System.out.println();
  }

  /**
   * Never null after construction, since parseCLI exits when either directory is missing.
   */
  public File dirIn() {
    return dirIn;
  }

  public File dirOut() {
    return dirOut;
  }

  /**
   * When true, Main skips scanning and loads the "ampstats" table directly.
   */
  public boolean skipPreProcessing() {
    return skipPreProcessing;
  }

  public double maxDepth() {
    return maxDepth;
  }

  public double minDepth() {
    return minDepth;
  }

  public double maxMult() {
    return maxMult;
  }

  public double minMult() {
    return minMult;
  }

  public double maxRange() {
    return maxRange;
  }

  public double minRange() {
    return minRange;
  }

  /**
   * Handed to the progress task in Main.
   */
  public boolean isVerbose() {
    return verbose;
  }

  public double outResolution() {
    return outResolution;
  }

  /**
   * Reaches NormalizeAmplitudeTask through NormalizeSxpProcess.
   */
  public boolean overwriteRawAmp() {
    return overwriteRawAmp;
  }

  /**
   * Always at least 1, both from the processor count and from the -j check; Main uses it as the
   * thread count for both fixed pools.
   */
  public int jobs() {
    return jobs;
  }
}
