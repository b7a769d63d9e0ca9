/*
 * Turns the command-line array into settings for the export. The constructor runs parseCLI at
 * once: its Getopt loop stores each option in a field that starts with a default, and then the
 * first two operands left after the options become the input directory and the output file name.
 * Help, version and each error print and then exit the JVM inside that call, so a constructor that
 * returns has set every field. Callers then read the settings only through the getters, which do
 * no further checks.
 */
package tordalix;

import gnu.getopt.Getopt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Parses the command line into settings. Help, version, a bad -t value, an unknown option or
 * missing positional arguments each end the process here.
 */
final class Options {

        /**
         * Filled only when the version is printed.
         */
        Properties versionProp = new Properties();
        /**
         * inDir and outFile have no default; they are set only by the operand step at the end of
         * parseCLI.
         */
        private File inDir;
        private String outFile;
        /**
         * Seconds between navigation points, as the long help describes it; the -t option replaces
         * it.
         */
        private double delT = 1.0;
        /**
         * projFile and projName hold the defaults that -p and -n replace, and the long help prints
         * whatever they hold at that moment.
         */
        private String projFile = "esri";
        private String projName = "32610";
        private boolean verbose = false;

        /**
         * Parsing runs inside the constructor, so the object never reaches a caller half-filled:
         * it is either complete or the process has already exited.
         */
        public Options(String[] args) {
            this.parseCLI(args);
        }

        /**
         * Each option overwrites only its own field, so when an option is repeated the last one
         * wins, and a second call on the same object keeps any values it does not override.
         */
        public void parseCLI(String[] argv) {
            // t, p and n each take an argument; the other letters are flags.
            Getopt g = new Getopt("tordalix", argv, "hHVvt:p:n:");

            int c;
            String arg;

            // getopt returns -1 once no options remain, and getOptind then holds the index of the
            // first operand, which the step after the loop uses.
            while ((c = g.getopt()) != -1) {
                switch (c) {

                    case 'H':
                    case 'h':
                        printLongHelp();
                        System.exit(0);
                        break;
                        
                    // Options that come after -V on the command line are never parsed, because the
                    // process exits here.
                    case 'V':
                        printVersion();
                        System.exit(0);
                        break;
                        
                    // Any number Double accepts is kept, including zero or negative values; no
                    // range is checked.
                    case 't':
                        try {
                            // getOptarg gives the text after -t, whether it is attached as in
                            // "-t5" or passed as the next argument as in "-t 5".
                            arg = g.getOptarg();
                            // For example, "-t 0.5" stores 0.5 and "-t 1e1" stores 10.0, while "-t
                            // abc" throws and ends in the error below.
                            delT = Double.parseDouble(arg);
                        } catch (NumberFormatException e) {
                            System.err.println("tordalix.jar: error: option \"-t\" must be a number.");
                            System.exit(1);
                        }
                        break;

                    case 'p':
                        // The value is stored as given; nothing here checks that the named file
                        // exists.
                        projFile = g.getOptarg();
                        break;

                    case 'n':
                        projName = g.getOptarg();
                        break;

                    case 'v':
                        // No option sets verbose back to false, so once -v is seen it stays on.
                        verbose = true;
                        break;
                        
                    // Getopt returns '?' for an unknown option or a missing argument, which ends
                    // here with status 1.
                    default:
                        System.err.println("Invalid option parsed!");
                        System.exit(1);
                }
            }

            // The first two arguments after the options are the input directory and the output
            // file name. Fewer than two prints short usage and exits 1; extra ones are ignored.
            try {
                // Example: for argv {"-v", "in", "out"}, getOptind is 1, so inDir becomes the File
                // "in" and outFile becomes "out".
                inDir = new File(argv[g.getOptind()]);
                // If only one operand is given, inDir is already set when this index runs past the
                // array, and the catch below then exits.
                outFile = argv[g.getOptind() + 1];
            } catch (ArrayIndexOutOfBoundsException ex) {
                printShortHelp();
                System.exit(1);
            } catch (Exception e) {
                System.err.println("tordalix.jar: error: " + e);
                System.exit(1);
            }
        }

        /**
         * This short usage is printed only when fewer than two operands follow the options.
         */
        private void printShortHelp() {
            System.out.println("Usage: java -jar tordalix.jar [OPTIONS] inDir outFile");
            System.out.println("Try 'java -jar tordalix.jar -h' for more information.");

        }

        /**
         * Prints the current field values, not fixed defaults, so options given before -h show up,
         * e.g. "-t 5 -h" lists 5.
         */
        private void printLongHelp() {
            System.out.println("Usage: java -jar tordalix.jar [OPTIONS] infile outFile");
            System.out.println("Export navigation data from SXP files in Infobank format");
            System.out.println();
            
            System.out.println("Arguments:");
            System.out.println("    inDir      source directory of SXP files. All files in");
            System.out.println("               the directory will be processed.");
            System.out.println("    outFile    destination file for navigation data.");
            System.out.println();
            
            System.out.println("Options:");
            System.out.println("   -H           display this help message and exit");
            System.out.println("   -h           display this help message and exit");
            System.out.println("   -V           print the version information and exit");
            System.out.println("   -v           verbose output mode");
            System.out.println("   -tNUMBER     the NUMBER of seconds between navigation");
            // The default is joined from the current double, so it prints in Java's form, for
            // example "1.0".
            System.out.println("                points [default: " + delT + "]");
            System.out.println("   -pFILE       Proj4 projection definition file [default: " + projFile + "]");
            System.out.println("   -nNAME       Proj4 projection definition name [default: " + projName + "]");
            System.out.println();
            
            System.out.println("Note that the Proj4 projection definition specified by -p and -n");
            System.out.println("above specify the projection used by the SWATH Processor software");
            System.out.println("during data aquisition. Usually, this is a UTM projection. You");
            System.out.println("can find the Proj4 projection definition files in the program");
            System.out.println("directory where you can use the search feature of a text editor");
            System.out.println("to locate the specific projection used during your cruise.");
            System.out.println("For example, by default the progam uses projection number " + projName);
            System.out.println("found in the file " + projFile + ". That is, UTM Zone 10 North on the");
            System.out.println("WGS84 ellipsoid.");
            System.out.println("");
            System.out.println("The output coordinates of the Infobank format (really, the YoNav format)");
            System.out.println("are always latitude and longitude. All other values are in standard SI units.");
            System.out.println("");
            
            System.out.println("Report bugs to Jane Doe <jdoe@mail.example>");
        }
        
        /**
         * Reads BUILD from version.properties at the classpath root. A missing resource or a
         * failed read prints a placeholder instead; a file without BUILD prints "null".
         */
        private void printVersion() {
            String build;
            try {
                // The leading slash makes the lookup absolute from the classpath root instead of
                // relative to the class's package.
                InputStream versionStream = Main.class.getResourceAsStream("/version.properties");
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent, so that case needs this explicit check.
                if (versionStream == null) {
                    build = "missing version.properties file!";
                } else {
                    versionProp.load(versionStream);
                    // getProperty returns null when the BUILD key is absent.
                    build = versionProp.getProperty("BUILD");
                }
            } catch (IOException e) {
                build = "missing version.properties file!";
            }
            // %n writes the platform line separator, and a null build is formatted as "null".
            System.out.printf("tordalix.jar (build: %s)%n", build);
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
            System.out.println("Jane Doe, Ph.D. <jdoe@mail.example>");
            System.out.println("Geologist/EDGE");
            System.out.println("Pacific Coastal and Marine Geology");
            System.out.println("United States Geological Survey");
            System.out.println("123 Example Street");
            System.out.println("Exampletown, CA  00000");
            System.out.println();
        }
        
        /**
         * Returns the File made from the operand text; nothing checks that it exists or is a
         * directory.
         */
        public File inDir() {
            return inDir;
        }

        public boolean verbose() {
            return verbose;
        }

        public double delT() {
            return delT;
        }

        public String projFile() {
            return projFile;
        }

        public String projName() {
            return projName;
        }

        public String outFile() {
            return outFile;
        }
    }
