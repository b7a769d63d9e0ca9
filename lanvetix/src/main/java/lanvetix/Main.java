/*
 * Reads the sxp file named on the command line and prints a space-separated row of transmitter
 * easting, northing, time, sound speed and height for each port-transmitter ping in the requested
 * range, skipping blocks that are neither Ping nor Ping2.
 */
package lanvetix;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Ping2;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

public class Main {

    public static void main (String[] args) throws Exception {
        Options opts = new Options (args);
        // parse arguments
        opts.parseCLI (args);

        SxpFile sxp = new SxpFile (opts.inFile());
        if (sxp.exists()) {
            sxp.open();
            System.out.println ("easting northing time velocity heave");
            for (BinaryBlock block : sxp) {
                // get either Ping or Ping2 as Ping, and identify port tx
                Ping ping;
                // Ping2 blocks are rebuilt as Ping through its Builder so one code path reads both
                // kinds.
                if (Ping.isPing (block) || Ping2.isPing2 (block)) {
                    if (Ping2.isPing2 (block)) {
                        ping = new Ping.Builder ((Ping2) block).build();
                    } else {
                        ping = (Ping) block;
                    }
                    // process only pings >= start, <= end
                    if (ping.pingNum() < opts.startPing()) {
                        continue;
                    }
                    // Stops reading at the first ping past the end number, so later blocks are
                    // never examined; with -b 10 -e 20 only pings 10 through 20 inclusive are
                    // candidates for output.
                    if (opts.endPing() < ping.pingNum()) {
                        break;
                    }

                    // print necessary ping info
                    if (ping.isPortTxer()) {
                        // Each value is rounded to two decimals.
                        System.out.printf ("%.2f %.2f %.2f %.2f %.2f%n",
                            ping.txPosnE(),
                            ping.txPosnN(),
                            ping.time(),
                            ping.sos(),
                            ping.height()
                        );
                    }
                }
            }
        } else {
            System.err.println ("lanvetix.jar: error: cannot open " + opts.inFile());
            System.exit (1);
        }
        sxp.close();
    }

}
