/*
 * Holds calnovo's command-line settings, which the constructor parses once with GNU Getopt.
 * Numeric fields start at the default constants of the library's task classes, and any matching
 * option replaces them. The first two arguments left after the options become the input and output
 * directories. Help, version, a bad number, an unknown option and missing directories all end the
 * process through System.exit. When the constructor returns, both directories are therefore set.
 * Main then reads the values through the accessors at the bottom.
 */
package calnovo;

import gnu.getopt.Getopt;
import gov.pelvovio.wr.sxptools.tasks.AcrossTrackDownSampleTask;
import gov.pelvovio.wr.sxptools.tasks.FillNadirTask;
import gov.pelvovio.wr.sxptools.tasks.TrimSwathFilterTask;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/*
 * calnovo options
 */
final class Options {
	
	/**
	 * Filled only by printVersion, from the version.properties resource on the classpath.
	 */
	Properties versionProp = new Properties();
	
	private File dirIn;
	private File dirOut;
	private boolean skipPreProcessing = false;
	/**
	 * Defaults to the processor count reported by the JVM. Main uses it as the size of its
	 * file-level thread pool.
	 */
	private int jobs = Runtime.getRuntime().availableProcessors();
	/**
	 * These defaults are static constants of the task classes. The help text prints these fields,
	 * so it shows whatever those constants hold.
	 */
	private double maxDepth = TrimSwathFilterTask.MAX_DEPTH;
	private double minDepth = TrimSwathFilterTask.MIN_DEPTH;
	private double maxMult = TrimSwathFilterTask.MAX_MULT;
	private double minMult = TrimSwathFilterTask.MIN_MULT;
	private double maxRange = TrimSwathFilterTask.MAX_RANGE;
	private double minRange = TrimSwathFilterTask.MIN_RANGE;
	private double outResolution = AcrossTrackDownSampleTask.MIN_DISTANCE;
	private double startClipFactor = FillNadirTask.DFLT_START_CLIP_FACTOR;
	private double endClipFactor = FillNadirTask.DFLT_END_CLIP_FACTOR;
	private double overlapFactor = FillNadirTask.DFLT_OVERLAP_FACTOR;
	private boolean verbose = false;
	private boolean overwriteRawAmp = false;
	
	/**
	 * constructor
	 * @param args
	 */
	public Options(String[] args) {
		parseCLI(args);
	}
		
	/**
	 * Parse command line arguments
	 * @param args
	 */
	public void parseCLI(String[] args) {
		
		// In the option string a letter followed by a colon takes an argument. So a, b, c, d, e,
		// j, m, n, p and q each need a value, as in -j 4 or -j4, while h, H, V and v are plain
		// flags.
		Getopt g = new Getopt("calnovo", args, "hHVva:b:c:d:e:j:m:n:p:q:");
		int c;
	    String arg;
	    
	    // getopt returns -1 once no options are left, for example at a literal -- argument.
	    // getOptind then points at the first argument it did not consume.
	    while ((c = g.getopt()) != -1) {
	        switch (c) {
	        case 'a':
	        	// Each numeric option follows the same shape: parse the text and store it, or on
	        	// NumberFormatException name the option and exit with status 1. Only the number
	        	// format is checked, and the value is stored as given.
	        	try {
	        		arg = g.getOptarg();
	        		startClipFactor = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-a\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -b sets the end clip factor, which is passed on to FillNadirTask.
	        case 'b' :
	        	try {
	        		arg = g.getOptarg();
	        		endClipFactor = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-b\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -c sets the overlap factor, also passed on to FillNadirTask.
	        case 'c' :
	        	try {
	        		arg = g.getOptarg();
	        		overlapFactor = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-c\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -d and -e set the depth limits that TrimSwathFilterTask receives.
	        case 'd':
	        	try {
	        		arg = g.getOptarg();
	        		maxDepth = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-d\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        case 'e':
	        	try {
	        		arg = g.getOptarg();
	        		minDepth = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-e\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -H and -h behave the same. The help reads the current fields, so options parsed
	        // earlier show up as defaults; for example, -j 2 -h prints default: 2 for -j.
	        case 'H' :
	        case 'h' :
	        	printLongHelp();
	        	System.exit(0);
	        	break;
	        case 'j' :
	        	try {
	        		arg = g.getOptarg();
	        		jobs = Integer.parseInt(arg);
	        		// parseInt already rejects text such as 2.5. A negative count is sent to the
	        		// same catch by throwing NumberFormatException here, so -j -1 exits with the
	        		// positive-number message.
	        		if (jobs < 0) throw new NumberFormatException();
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-j\" must be a positive number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -m and -n set the mean-depth multipliers for TrimSwathFilterTask.
	        case 'm':
	        	try {
	        		arg = g.getOptarg();
	        		maxMult = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-m\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        case 'n':
	        	try {
	        		arg = g.getOptarg();
	        		minMult = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-n\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -p and -q set the horizontal range limits for TrimSwathFilterTask.
	        case 'p' :
	        	try {
	        		arg = g.getOptarg();
	        		maxRange = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-p\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        case 'q' :
	        	try {
	        		arg = g.getOptarg();
	        		minRange = Double.parseDouble(arg);
	        	}
	        	catch (NumberFormatException e) {
	        		System.err.println("calnovo.jar: error: option \"-q\" must be a number.");
	        		System.exit(1);
	        	}
	        	break;
	        // -v only turns verbose mode on; no option turns it off again.
	        case 'v':
	        	verbose = true;
	        	break;
	        // -V prints the version and disclaimer and exits with status 0, so no directory
	        // arguments are needed with it.
	        case 'V' :
	        	printVersion();
	        	System.exit(0);
	        	break;
	        default :
	        	// Unknown option or missing option argument
	        	System.err.println("Invalid option parsed!");
	        	System.exit(1);
	        	break;
	        }
	    }

	    try {
	    	// getOptind is the index of the first argument that getopt did not consume. With -v -j
	    	// 4 in out it is 3, giving dirIn = in and dirOut = out. Any further arguments are
	    	// ignored.
	    	dirIn = new File(args[g.getOptind()]);
	    	dirOut = new File(args[g.getOptind() + 1]);
	    }
	    catch (ArrayIndexOutOfBoundsException ex) {
	    	printShortHelp();
	    	System.exit(1);
	    }
	    catch (Exception e) {
	    	System.err.println("calnovo.jar: error: " + e);
	    	System.exit(1);
	    }
	}
	
	/*
	 * Print the short help information
	 */
	private void printShortHelp() {
		// Printed only when the directory arguments are missing.
		System.out.println("Usage: java -jar calnovo.jar [OPTIONS] indir outdir");
		System.out.println("Try 'java -jar calnovo.jar -h' for more information.");
	}
	
	/*
	 * Print the long help information
	 */
	private void printLongHelp() {
		// Called on -h or -H just before the process exits with status 0.
		System.out.println("Usage: java -jar calnovo.jar [OPTIONS] indir outdir");
		System.out.println("Repair the nadir region of SWATHplus trackline data");
		System.out.println("");
		System.out.println("WARNING: This program modifies the position of elevation");
		System.out.println("data in the near-nadir region of each trackline and therefore");
		System.out.println("should not be used on data destined for hydrographic purposes.");
		System.out.println("");
		System.out.println("This program invalidates the attitude and ping-timing information");
		System.out.println("contained in the SXP file. It is intended to be the final");
		System.out.println("step in processing before gridding the data in GridProc");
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
		System.out.println("Filter options:");
		System.out.println("   -a MULT      Start of good data acrosstrack as a");
		System.out.println("                multiple of average water depth");
		System.out.println("                [default: " + startClipFactor + "]");
		System.out.println("   -b MULT      End of good data acrosstrack as a");
		System.out.println("                multiple of average water depth");
		System.out.println("                [default: " + endClipFactor + "]");
		System.out.println("   -c MULT      Acrosstrack overlap as a multiple");
		System.out.println("                of average water depth [default: " + overlapFactor + "]");
		System.out.println();
		System.out.println("Pre-Processing Filter Options:");
		System.out.println("   -d DEPTH     maximum accepted sample DEPTH [default: " + maxDepth + "]");
		System.out.println("   -e DEPTH     minimum accepted sample DEPTH [default: " + minDepth + "]");
		System.out.println("   -m MULT      reject samples that are greater than MULT");
		System.out.println("                times the mean water depth [default: " + maxMult + "]");
		System.out.println("   -n MULT      reject samples that are less than MULT");
		System.out.println("                times the mean water depth [default: " + minMult + "]");
		System.out.println("   -p RANGE     maximum horizontal sample RANGE [default: " + maxRange + "]");
		System.out.println("   -q RANGE     minimum horizontal sample RANGE [default: " + minRange + "]");
		System.out.println();
		System.out.println();
		System.out.println("Report bugs to Jane Doe <jdoe@calnovo.example>");
	}
	
	/*
	 * Print the version information
	 */
	private void printVersion() {
		// Prints the BUILD property, or the fallback text when the resource cannot be read. If the
		// file loads but has no BUILD key, getProperty returns null and null is printed as the
		// build.
		String build;
		try {
			// getResourceAsStream returns null for a missing resource. Properties.load then throws
			// the NullPointerException caught below.
			versionProp.load(Main.class.getResourceAsStream("/version.properties"));
			build = versionProp.getProperty("BUILD");
		} catch (IOException | NullPointerException e) {
			// A missing file or an IOException from load falls back to this text.
			build = "missing version.properties file!";
		}
		System.out.println("calnovo.jar (build: " + build + ")");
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
		System.out.println("Jane Doe, Ph.D. <jdoe@calnovo.example>");
		System.out.println("Geologist/EDGE");
		System.out.println("Example Science Center");
		System.out.println("Example Survey Agency");
		System.out.println("100 Example Street");
		System.out.println("Exampleton, XX  00000");
		System.out.println();
	}
	
	/**
	 * Set once by parseCLI and only read after that. Main lists the sxp files in dirIn and uses
	 * dirOut as the parent of each output file.
	 */
	public File dirIn() {
		return dirIn;
	}

	public File dirOut() {
		return dirOut;
	}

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

	public boolean isVerbose() {
		return verbose;
	}

	/**
	 * The three factors reach FillNadirTask unchanged through NadirFillProcess.
	 */
	public double startClipFactor() {
		return startClipFactor;
	}

	public double endClipFactor() {
		return endClipFactor;
	}

	public double overlapFactor() {
		return overlapFactor;
	}
	
	/**
	 * Main passes this value to Executors.newFixedThreadPool as the number of files processed at
	 * once.
	 */
	public int jobs() {
		return jobs;
	}
}
