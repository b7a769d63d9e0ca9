/*
 * Holds the settings for one run: the input path, a part size limit in bytes, an inclusive ping
 * range and a verbose flag. The constructor parses the arguments as soon as the object is built,
 * so the accessors return parsed values at once. Each option overwrites the default already set on
 * its field, so a repeated option keeps its last value. The input path is the first argument left
 * over once getopt has consumed the options.
 */
package telsatix;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.util.Properties;

/**
 * Parses the telsatix command line with GNU getopt. Bad option values and unknown options print an
 * error and exit with status 1. Help and version output exit with status 0.
 */
final class Options {
	Properties versionProp = new Properties();
	private String inFile;
	/**
	 * Default limit in bytes, the same value that -s 500 produces.
	 */
	private long maxSize = 500000000;
	/**
	 * With these defaults the inclusive range covers ping numbers from 0 up to the largest long.
	 */
	private long startPing = 0;
	private long endPing = Long.MAX_VALUE;
	private boolean verbose = false;
	
	public Options(String[] args) {
		parseCLI(args);
	}
	
	public void parseCLI(String[] args) {
		// Letters followed by a colon take an argument, so -s, -b and -e need a value and the
		// other letters stand alone.
		Getopt g = new Getopt("telsatix", args, "hHVvs:b:e:");
		int c;
		// getopt returns -1 once no options remain.
		while ((c = g.getopt()) != -1) {
			String arg;
			switch (c) {
				case 'h':
				case 'H':
					printLongHelp();
					System.exit(0);
					break;
				case 'V':
					printVersion();
					System.exit(0);
					break;
				case 'v':
					verbose = true;
					break;
				case 's':
					try {
						arg = g.getOptarg();
						// The value goes through Integer.parseInt, so a number outside int range
						// is rejected as not an integer and exits with status 1.
						maxSize = Integer.parseInt(arg);
						// -s counts megabytes of 1,000,000 bytes, so -s 250 gives 250,000,000. The
						// product is formed in the long field, so -s 3000 gives 3,000,000,000
						// without overflow.
						maxSize *= 1000000;
					} catch(NumberFormatException e) {
						System.err.println("telsatix.jar: error: " +
							"option \"-s\" must be an integer.");
						System.exit(1);
					}
					break;
				case 'b':
					try {
						arg = g.getOptarg();
						// Any long is accepted, including negatives. No check compares -b with -e,
						// so a start above the end selects no pings.
						startPing = Long.parseLong(arg);
					} catch(NumberFormatException e) {
						System.err.println("telsatix.jar: error: " +
							"option \"-b\" must be an integer.");
						System.exit(1);
					}
					break;
				case 'e':
					try {
						arg = g.getOptarg();
						endPing = Long.parseLong(arg);
					} catch(NumberFormatException e) {
						System.err.println("telsatix.jar: error: " +
							"option \"-e\" must be an integer.");
						System.exit(1);
					}
					break;
	 			// getopt hands back '?' for an unknown option or a missing option value, which
	 			// lands here.
	 			default:
					System.err.println("Invalid option parsed!");
					System.exit(1);
					break;
			}
				
		}
		
		try {
			// When the options use up every argument, getOptind equals args.length and the lookup
			// throws, which prints the short usage and exits with status 1. Arguments after the
			// input path are ignored.
			inFile = args[g.getOptind()];
		} catch (ArrayIndexOutOfBoundsException ex) {
			printShortHelp();
			System.exit(1);
		} catch (Exception e) {
			System.err.println("telsatix.jar: error: " + e);
			System.exit(1);
		}
	}
	
	/**
	 * Printed only when the input path is missing.
	 */
	private void printShortHelp() {
		System.out.println("Usage: java -jar telsatix.jar [OPTIONS] inFile");
		System.out.println("Try 'java -jar telsatix.jar -h' for more " +
			"information.");
	}
	
	/**
	 * Shared by -h and -H.
	 */
	private void printLongHelp() {
		System.out.println("Usage: java -jar telsatix.jar [OPTIONS] infile");
		System.out.println("Splits an sxp file into parts");
		System.out.println();
		System.out.println("Arguments:");
		System.out.println("    infile      unprocessed source sxp file");
		System.out.println();
		System.out.println("Options:");
		System.out.println("   -H           display this help message and " +
			"exit");
		System.out.println("   -h           display this help message and " +
			"exit");
		System.out.println("   -V           print the version information " +
			"and exit");
		System.out.println("   -v           verbose output mode");
		System.out.println("   -sSIZE       split files into parts no larger " +
			"than");
		System.out.println("                SIZE Mb");
		System.out.println("   -bNUMBER     begin extracting pings at ping " +
			"NUNBER.");
		System.out.println("   -eNUMBER     end extracting pings at ping " +
			"NUMBER.");
		System.out.println();
		System.out.println("Report bugs to Jane Doe " +
			"<jdoe@telsatix.example>");
	}
	
	private void printVersion() {
		// load version number stored in 'version.properties'
		String build;
		try {
			// The build label is read from version.properties on the classpath. A missing file or a
			// read failure prints a placeholder instead of stopping.
			versionProp.load(Main.class.getResourceAsStream("/version.properties"));
			// If the file loads but has no BUILD key, getProperty returns null and the printf
			// below shows "null".
			build = versionProp.getProperty("BUILD");
		} catch (IOException | NullPointerException e) {
			build = "missing version.properties file!";
		}
		System.out.printf("telsatix.jar (build: %s)", build);
		System.out.println();
		System.out.println("                             DISCLAIMER");
		System.out.println();
		System.out.println("This program and supporting information is " +
			"furnished by the government");
		System.out.println("of the United States of America, and is accepted " +
			"and used by the recipient");
		System.out.println("with the understanding that the United States " +
			"government makes no");
		System.out.println("warranties, express or implied, concerning the " +
			"accuracy, completeness,");
		System.out.println("reliability, or suitability of this program, of " +
			"its constituent parts,");
		System.out.println("or of any supporting data.");
		System.out.println("");
		System.out.println("The government of the United States of America " +
			"shall be under no");
		System.out.println("liability whatsoever resulting from any use of " +
			"this program. This program");
		System.out.println("should not be relied upon as the sole basis for " +
			"solving a problem whose");
		System.out.println("incorrect solution could result in injury to " +
			"person or property.");
		System.out.println();
		System.out.println("This program is property of the government of the " +
			"United States of");
		System.out.println("America. Therefore, the recipient further agrees " +
			"not to assert proprietary");
		System.out.println("rights therein and not to represent this program " +
			"to anyone as being other");
		System.out.println("than a government program.");
		System.out.println();
		System.out.println("                       FOR MORE INFORMATION:");
		System.out.println();
		System.out.println("Jane Doe, Ph.D. <jdoe@telsatix.example>");
		System.out.println("Research Staff");
		System.out.println("Example Research Group");
		System.out.println("United States Geological Survey");
		System.out.println("123 Example Street");
		System.out.println("Springfield, ST  00000");
		System.out.println();
	}
	
	public String inFile() {
		return inFile;
	}
	
	public boolean verbose() {
		return verbose;
	}
	
	/**
	 * Always in bytes, after the -s megabyte value has been scaled.
	 */
	public long maxSize() {
		return maxSize;
	}
	
	public long startPing() {
		return startPing;
	}
	
	public long endPing() {
		return endPing;
	}
}
