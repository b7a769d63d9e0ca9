/*
 * Parses the telletix command line with GNU getopt into fields that Main reads through accessors.
 * -b and -e set an inclusive ping range, -o selects an output file, and -v sets a verbose flag.
 * The first argument left over after the options becomes the required input path. Help, version
 * and every parsing error print a message and end the JVM from inside parseCLI instead of
 * returning, so callers only see a fully parsed object.
 */
package telletix;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.util.Properties;

/**
 * Command-line settings for telletix; the defaults export every ping to standard output.
 */
final class Options {

    /**
     * Filled only when printVersion loads the bundled version resource.
     */
    Properties versionProp = new Properties();
    
    // mandatory input and optional output files
    private String inFile;    // path to input sxp file
    /**
     * Only meaningful when isOutFile is true; the outFile accessor enforces this.
     */
    private String outFile;   // path to output file (optional)

    // is there an output file defined
    private boolean isOutFile = false;
    
    // optional arguments
    private int maxSize = 500000000;
    /**
     * These defaults (0 and Long.MAX_VALUE) place every ping number inside the export range when
     * -b and -e are omitted.
     */
    private long startPing = 0;
    private long endPing = Long.MAX_VALUE;
    private boolean verbose = false;
    
    /**
     * Parsing runs inside the constructor, so a help request, version request or bad option exits
     * the program before construction returns.
     */
    public Options(String[] args) {
        parseCLI(args);
    }

    /*-------------
     * PUBLIC API
     *-------------
     */
    
    public void parseCLI(String[] args) {
        // In the option string a letter followed by a colon takes an argument, so b, e and o read
        // a value while h, H, V and v are bare flags.
        Getopt g = new Getopt("telletix", args, "hHVvb:e:o:");
        int c;
        String arg;
        while ((c = g.getopt()) != -1) {
            switch (c) {
                // System.exit never returns, so these cases do not fall through into the next
                // label despite having no break.
                case 'H':
                case 'h':
                    printLongHelp();
                    System.exit(0);
                case 'V':
                    printVersion();
                    System.exit(0);
                case 'v':
                    verbose = true;
                    break;
                case 'b':
                    try {
                        arg = g.getOptarg();
                        // The value is parsed as a long, so -b 10 gives startPing 10, while -b ten
                        // prints an error and exits with status 1.
                        startPing = Long.parseLong(arg);
                    } catch (NumberFormatException e) {
                        System.err.println("telletix.jar: error: option \"-b\" must be an integer.");
                        System.exit(1);
                    }
                    break;
                case 'e':
                    try {
                        arg = g.getOptarg();
                        // Same handling as -b; this value becomes the inclusive upper bound
                        // checked in Main.
                        endPing = Long.parseLong(arg);
                    } catch (NumberFormatException e) {
                        System.err.println("telletix.jar: error: option \"-e\" must be an integer.");
                        System.exit(1);
                    }
                    break;
                case 'o':
                    // Setting the flag together with the path is what lets the outFile accessor
                    // return it instead of throwing.
                    outFile = g.getOptarg();
                    isOutFile = true;
                    break;
                // Any other return from getopt, such as the one for an unknown letter or a missing
                // option value, ends the program with status 1.
                default:
                    System.err.println("Invalid option parsed!");
                    System.exit(1);
                    break;
            }
        }
        // mandatory arguments
        try {
            // getOptind points just past the parsed options, so for the arguments -b 10 data.sxp
            // it is 2 and inFile becomes data.sxp; arguments after that are ignored.
            inFile = args[g.getOptind()];
        } catch (ArrayIndexOutOfBoundsException ex) {
            // No argument left after the options means the input file is missing, so usage is
            // shown and the exit status is 1.
            printShortHelp();
            System.exit(1);
        } catch (Exception e) {
            System.err.println("telletix.jar: error: " + e);
            System.exit(1);
        }
    }
    
    /**
     * Usage help messages
     */
    private void printShortHelp() {
        System.out.println("Usage: java -jar telletix.jar [OPTIONS] inFile");
        System.out.println("Try 'java -jar telletix.jar -h' for more information.");
    }

    private void printLongHelp() {
        System.out.println("Usage: java -jar telletix.jar [OPTIONS] infile");
        System.out.println("Export samples in an SXP file in tabular format");
        System.out.println();
        System.out.println("Arguments:");
        System.out.println("    infile      unprocessed source sxp file");
        System.out.println();
        System.out.println("Options:");
        System.out.println("   -H           display this help message and exit");
        System.out.println("   -h           display this help message and exit");
        System.out.println("   -V           print the version information and exit");
        System.out.println("   -v           verbose output mode");
        System.out.println("   -bNUMBER     begin extracting pings at ping NUNBER.");
        System.out.println("   -eNUMBER     end extracting pings at ping NUMBER.");
        System.out.println();
        System.out.println("By default, the program prints x,y,z,amp");
        System.out.println("Report bugs to Jordan Example <maintainer@sxptools.example>");
    }
    
    /**
     * Print version information
     */
    private void printVersion() {
        String build;
        try {
            // getResourceAsStream returns null when the resource is not on the classpath, and load
            // then throws the NullPointerException caught below.
            versionProp.load(Main.class.getResourceAsStream("/version.properties"));
            // If the file loads but has no BUILD key, this is null and the version line prints
            // null.
            build = versionProp.getProperty("BUILD");
        } catch (IOException | NullPointerException e) {
            build = "missing version.properties file!";
        }
        System.out.printf("telletix.jar (build: %s)%n", build);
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
        System.out.println("Jordan Example, Ph.D. <maintainer@sxptools.example>");
        System.out.println("Geologist/EDGE");
        System.out.println("Pacific Coastal and Marine Geology");
        System.out.println("United States Geological Survey");
        System.out.println("100 Example Street");
        System.out.println("Exampleville, ST  00000");
        System.out.println();
    }
    
    /*-----------------
     * ACCESSOR METHODS
     *-----------------
     */
    
    /** SXP file path */
    public String inFile() { return inFile; }
    // is verbose output on?
    public boolean verbose() { return verbose; }    
    public int maxSize() { return maxSize; }
    // first ping desired for export
    public long startPing() { return startPing; }
    // end ping desired for export
    public long endPing() { return endPing; }
    // is there an output file defined
    public boolean isOutFile() { return isOutFile; }
    // output file
    public String outFile() {
        // Main asks for the path only after checking isOutFile, so this exception marks a call
        // made without -o.
        if (!isOutFile) {
            throw new IllegalStateException("no output file set");
        }
        return outFile;
    }
    
}
