/*
 * Parses the command line into the input file name and the inclusive ping range used by Main,
 * exiting the JVM directly on help, version, bad numbers, unknown options or a missing file
 * argument. Parsing runs from the constructor, so the getters hold final values once construction
 * returns. The file name is the first argument left after the options.
 */
package lanvetix;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.util.Properties;

final class Options {

    // -- MEMBERS ------------------------------------------------------------
    // -----------------------------------------------------------------------
    Properties versionProp = new Properties();

    // Storage for commandline options and arguments
    private String inFile;
    private int maxSize = 500000000;
    /**
     * Defaults make the range cover every ping, from 0 up to Long.MAX_VALUE, inclusive at both
     * ends.
     */
    private long startPing = 0;
    private long endPing = Long.MAX_VALUE;
    private boolean verbose = false;


    // -- CONSTRUCTORS -------------------------------------------------------
    // -----------------------------------------------------------------------
    public Options (String[] args) {
        // A constructed instance already reflects the arguments; Main calls parseCLI again on the
        // same array, which repeats the same assignments.
        parseCLI (args);
    }


    // -- METHODS ------------------------------------------------------------
    // -----------------------------------------------------------------------
    /* Parses commandline arguments. */
    public void parseCLI (String[] args) {
        // Command line parsing
        Getopt getopt = new Getopt ("lanvetix", args, "hHvVb:e:");
        int opt;

        String arg;
        // In the option string a letter followed by a colon takes a value, so -b and -e need a
        // number (as -b100 or -b 100) while h, H, v and V are flags; getopt returns -1 once the
        // options end.
        while ((opt = getopt.getopt()) != -1) {
            switch (opt) {
                // System.exit never returns, so these cases need no break and cannot fall through.
                case 'V':
                    printVersion();
                    System.exit (0);
                case 'h':
                case 'H':
                    printLongHelp();
                    System.exit (0);
                case 'b':
                    try {
                        arg = getopt.getOptarg();
                        // A value outside the long range also throws NumberFormatException and
                        // ends here.
                        startPing = Long.parseLong (arg);
                    } catch (NumberFormatException e) {
                        System.err.println ("lanvetix.jar: error: option \"-b\" must be an integer.");
                        System.exit (1);
                    }
                    break;
                // No check ties -e to -b; an end below the start makes Main break on the first
                // ping at or above the start, printing nothing.
                case 'e':
                    try {
                        arg = getopt.getOptarg();
                        endPing = Long.parseLong (arg);
                    } catch (NumberFormatException e) {
                        System.err.println ("lanvetix.jar: error: option \"-e\" must be an integer.");
                        System.exit (1);
                    }
                    break;
                case 'v':
                    verbose = true;
                    break;
                // Invalid options
                default:
                    // Getopt reports unknown letters and a -b or -e without a value as '?', which
                    // lands here after its own error message.
                    System.err.println ("Invalid option parsed!");
                    System.exit (1);
                    break;
            }
        }
        // Process standard arguments
        try {
            // getOptind gives the index of the first argument that is not an option; when none is
            // left the index equals args.length, the array access throws, and the short usage is
            // shown with exit status 1. Arguments after the first are ignored.
            inFile = args[getopt.getOptind()];
        } catch (ArrayIndexOutOfBoundsException ex) {
            printShortHelp();
            System.exit (1);
        } catch (Exception e) {
            System.err.println ("lanvetix.jar: error: " + e);
            System.exit (1);
        }
    }
    // -----------------------------------------------------------------------


    // Print short summary
    private void printShortHelp() {
        // Printed on standard output even though the caller then exits with status 1.
        System.out.println ("Usage: java -jar lanvetix.jar [OPTIONS] inFile");
        System.out.println ("Try 'java -jar lanvetix.jar -h' for more information.");
    }


    // Print the helpfile to the command-line
    private void printLongHelp() {
        // Lists the same flags that the option string passed to Getopt accepts.
        System.out.println ("Usage: java -jar lanvetix.jar [OPTIONS] infile");
        System.out.println ("Export surface sound velocity into tabular format");
        System.out.println ("");
        System.out.println ("Arguments:");
        System.out.println ("    infile      source sxp file");
        System.out.println ("");
        System.out.println ("Options:");
        System.out.println ("   -H           display this help message and exit");
        System.out.println ("   -h           display this help message and exit");
        System.out.println ("   -V           print the version information and exit");
        System.out.println ("   -v           verbose output mode");
        System.out.println ("   -bNUMBER     begin extracting pings at ping NUNBER.");
        System.out.println ("   -eNUMBER     end extracting pings at ping NUMBER.");
        System.out.println ("");
        System.out.println ("By default, the program prints x (m), y (m), time (unix s), velocity (m/s)");
        System.out.println ("Report bugs to Alex Sample <asample@mail.example>");
    }


    // Print contents of version.properties file
    private void printVersion() {

        String build;
        try {
            // getResourceAsStream returns null when the resource is absent, so load then throws
            // NullPointerException and falls to the catch below; a file without a BUILD key
            // instead yields null, which printf shows as the text null.
            versionProp.load (Main.class.getResourceAsStream ("/version.properties"));
            // Fetch properties
            build = versionProp.getProperty ("BUILD");
        } catch (IOException | NullPointerException e) {
            build = "missing version.properties file!";
        }

        // Print version banner
        System.out.printf ("lanvetix.jar (build: %s)%n", build);
        System.out.println ("");
        System.out.println ("                             DISCLAIMER");
        System.out.println ("");
        System.out.println ("This program and supporting information is furnished by the government");
        System.out.println ("of the United States of America, and is accepted and used by the recipient");
        System.out.println ("with the understanding that the United States government makes no");
        System.out.println ("warranties, express or implied, concerning the accuracy, completeness,");
        System.out.println ("reliability, or suitability of this program, of its constituent parts,");
        System.out.println ("or of any supporting data.");
        System.out.println ("");
        System.out.println ("The government of the United States of America shall be under no");
        System.out.println ("liability whatsoever resulting from any use of this program. This program");
        System.out.println ("should not be relied upon as the sole basis for solving a problem whose");
        System.out.println ("incorrect solution could result in injury to person or property.");
        System.out.println ("");
        System.out.println ("This program is property of the government of the United States of");
        System.out.println ("America. Therefore, the recipient further agrees not to assert proprietary");
        System.out.println ("rights therein and not to represent this program to anyone as being other");
        System.out.println ("than a government program.");
        System.out.println ("");
        System.out.println ("                       FOR MORE INFORMATION:");
        System.out.println ("");
        System.out.println ("Alex Sample, Ph.D. <asample@mail.example>");
        System.out.println ("Geologist/EDGE");
        System.out.println ("Pacific Coastal and Marine Geology");
        System.out.println ("United States Geological Survey");
        System.out.println ("100 Example Street");
        System.out.println ("Sampletown, CA  00000");
        System.out.println ("");
    }


    public String inFile() {
        return inFile;
    }

    public boolean verbose() {
        return verbose;
    }

    /**
     * Stays at its initial value, since parseCLI accepts no option that changes it.
     */
    public int maxSize() {
        return maxSize;
    }

    public long startPing() {
        return startPing;
    }

    public long endPing() {
        return endPing;
    }

}
