/*
 * Prints, one per line, each binary block read from the SXP file named on the command line, then
 * closes the file.
 */
package welledor;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

import java.io.IOException;

public class Main {
  public static void main( String[] args ) throws IOException {

    Options opts = new Options( args );
    opts.parseCLI( args );

    SxpFile p = new SxpFile( opts.inFile() );

    // A missing file ends the program with status 1 before open() is called.
    if( p.exists() )
      p.open();
    else {
      System.err.println( "welledor.jar: Error: cannot open "+opts.inFile() );
      System.exit(1);
    }
    
    for( BinaryBlock b: p ) {
      System.out.println(b);
    }
    
    p.close();

  }
}
