/*
 * Parses command-line arguments with GNU Getopt, accepting the flags h, H, V and v plus one
 * positional input path. The help and version flags print their text and end the JVM with status
 * 0, while an unknown flag or a missing path ends it with status 1. Parsed values are kept in
 * fields and read back through inFile() and verbose(). The version text takes its build string
 * from the BUILD key of a version.properties resource on the class path.
 */
package welledor;

import gnu.getopt.Getopt;

import java.io.IOException;
import java.util.Properties;

/** Command-line parameters */
final class Options {
  
  /**
   * Loaded only by printVersion(), from the version.properties resource.
   */
  Properties versionProp = new Properties();

  // Buffered options from the CLI, set by parseCLI()
  private String inFile;
  /**
   * Stays false unless -v appears among the options.
   */
  private boolean verbose = false;

  public Options(String[] args) {
    parseCLI(args);
  }

  public void parseCLI( String[] args ) {
    // The option string "hHVv" has no colons, so none of the four flags takes an argument, and any
    // other letter comes back as '?' and reaches the default branch.
    Getopt                    g = new Getopt("welledor", args, "hHVv");
    int c;
    
    // getopt() returns -1 at the first non-option argument or after "--", leaving getOptind()
    // pointing at the next unparsed argument.
    while ((c = g.getopt()) != -1) {
      switch(c) {
      case 'H':
      case 'h':
        printLongHelp();
        System.exit(0);
        continue;
      case 'V':
        printVersion();
        System.exit(0);
        continue;
      case 'v':
        verbose = true;
        continue;
      default:
        System.err.println("Invalid option parsed!");
        System.exit(1);
      }
    }

    try {
      // Only the first argument left after the options is kept, and any later ones are ignored.
      // For args {"-v","data.sxp"}, getOptind() is 1 and inFile becomes data.sxp. With nothing
      // left, the index equals args.length and the lookup throws.
      inFile = args[g.getOptind()];
    }
    catch( ArrayIndexOutOfBoundsException ex ) {
      printShortHelp();
      System.exit( 1 );
    }
    catch( Exception e ) {
      System.err.println( "welledor.jar: error: "+e );
      System.exit( 1 );
    }
  }

  private void  printShortHelp() {
    System.out.println( "Usage: java -jar welledor.jar [OPTIONS] infile" );
    System.out.println( "Try 'java -jar welledor.jar -h' for more information." );
  }
  
  
  private void printLongHelp() {
    System.out.println( "Usage: java -jar welledor.jar [OPTIONS] infile" );
    System.out.println( "Convert binary SXP data to ascii format" );
    System.out.println();
    System.out.println( "Arguments:" );
    System.out.println( "    infile      unprocessed source sxp file" );
    System.out.println();
    System.out.println( "Options:" );
    System.out.println( "   -H           display this help message and exit" );
    System.out.println( "   -h           display this help message and exit" );
    System.out.println( "   -V           print the version information and exit" );
    System.out.println( "   -v           verbose output mode" );
    System.out.println();
    System.out.println( "Report bugs to Jane Doe <jdoe@sxptools.example>" );
  }
  
  private void printVersion() {
    String build;

    try {
      // getResourceAsStream returns null when the resource is absent, and load(null) then throws
      // NullPointerException, which the catch turns into the fallback text. If the BUILD key is
      // absent, build is null and printf prints it as "null".
      versionProp.load(Main.class.getResourceAsStream("/version.properties"));
      build =  versionProp.getProperty("BUILD");
    }
    catch (IOException | NullPointerException e) {
      // A missing file or a read failure prints this message in place of the build string.
      build = "missing version.properties file!";
    }
    
    System.out.printf( "welledor.jar (build: %s)%n", build );
    System.out.println();
    System.out.println( "                             DISCLAIMER" );
    System.out.println();
    System.out.println( "This program and supporting information is furnished by the government" );
    System.out.println( "of the United States of America, and is accepted and used by the recipient" );
    System.out.println( "with the understanding that the United States government makes no" );
    System.out.println( "warranties, express or implied, concerning the accuracy, completeness," );
    System.out.println( "reliability, or suitability of this program, of its constituent parts," );
    System.out.println( "or of any supporting data." );
    System.out.println( "" );
    System.out.println( "The government of the United States of America shall be under no" );
    System.out.println( "liability whatsoever resulting from any use of this program. This program" );
    System.out.println( "should not be relied upon as the sole basis for solving a problem whose" );
    System.out.println( "incorrect solution could result in injury to person or property." );
    System.out.println();
    System.out.println( "This program is property of the government of the United States of" );
    System.out.println( "America. Therefore, the recipient further agrees not to assert proprietary" );
    System.out.println( "rights therein and not to represent this program to anyone as being other" );
    System.out.println( "than a government program." );
    System.out.println();
    System.out.println( "                       FOR MORE INFORMATION:" );
    System.out.println();
    System.out.println( "Jane Doe, Ph.D. <jdoe@sxptools.example>" );
    System.out.println( "Geologist/EDGE" );
    System.out.println( "Pacific Coastal and Marine Geology" );
    System.out.println( "United States Geological Survey" );
    System.out.println( "100 Sample Road" );
    System.out.println( "Anytown, ST  00000" );
    System.out.println();
  }

  /** Return inFile */
  public String inFile() {
    // Set by parseCLI(), which the constructor already runs, so a constructed object holds the
    // path unless parsing ended the JVM.
    return inFile;
  }
  
  public boolean verbose() {
    return verbose;
  }

}
