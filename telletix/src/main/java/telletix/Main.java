/*
 * Exports the samples of an SXP file as space-separated text rows, one row per sample, to a file
 * or to standard output. The command line is read through Options, then SxpFile is opened and
 * iterated block by block. Blocks recognised as Ping or Ping2 are filtered by the inclusive
 * ping-number range from Options, and their non-rejected samples are formatted as easting,
 * northing, depth, tpu, amp and procAmp. Blocks of any other kind are passed over without output.
 */
package telletix;

import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Ping2;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.blocks.Sample2;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Main {

    public static void main(String[] args) throws Exception {
        Options opts = new Options(args);
        opts.parseCLI(args);
        // set up an output writer if necessary
        BufferedWriter out = null;
        // The writer is only created when -o was given; every later write checks isOutFile first,
        // so the null writer is never touched when output goes to standard output.
        if (opts.isOutFile()) {
            out = new BufferedWriter(new FileWriter(new File(opts.outFile())));
        }
        // platform line ending
        String nl = System.getProperty("line.separator");
        SxpFile sxp = new SxpFile(opts.inFile());
        // When the input file is absent the program reports it and exits with status 1, so the
        // close calls below are reached only after a successful export.
        if (sxp.exists()) {
            sxp.open();
            // print header
            if (opts.isOutFile()) {
                out.write("easting northing depth tpu amp procAmp");
                out.write(nl);
            } else {
                System.out.println("easting northing depth tpu amp procAmp");
            }
            // Blocks arrive in file order, which is why the range checks below can stop the whole
            // scan early.
            for (BinaryBlock block : sxp) {
                if (Ping.isPing(block)) {
                    Ping ping = (Ping) block;
                    // skip if we are before the starting ping
                    if (ping.pingNum() < opts.startPing()) {
                        continue;
                    }
                    // if we reach the end of our specified ping range, we can quit
                    if (opts.endPing() < ping.pingNum()) {
                        break;
                    }
                    for (Sample samp : ping.samples()) {
                        // Rejected samples produce no row at all, not a row of blanks.
                        if (samp.isRejected()) {
                            continue;
                        }
                        StringBuilder sb = new StringBuilder();
                        // The sample's y goes in the easting column and its x in the northing
                        // column, in the order the header names them.
                        sb.append(samp.y()).append(" "); // easting
                        sb.append(samp.x()).append(" "); // northing
                        sb.append(samp.z()).append(" "); // depth
                        // These samples carry no tpu value, so the literal NA keeps every row at
                        // six columns.
                        sb.append("NA ");               // tpu
                        sb.append(samp.amp()).append(" ");
                        sb.append(samp.procAmp()).append(nl);
                        if (opts.isOutFile()) {
                            out.write(sb.toString());
                        } else {
                            System.out.print(sb.toString());
                        }
                    }
                } else if (Ping2.isPing2(block)) {
                    Ping2 ping = (Ping2) block;
                    // skip if we are before the starting ping
                    if (ping.pingNum() < opts.startPing()) {
                        continue;
                    }
                    // if we reach the end of our specified ping range, we can quit
                    if (opts.endPing() < ping.pingNum()) {
                        break;
                    }
                    for (Sample2 samp : ping.samples()) {
                        if (samp.isRejected()) {
                            continue;
                        }
                        StringBuilder sb = new StringBuilder();
                        sb.append(samp.y()).append(" "); // easting
                        sb.append(samp.x()).append(" "); // northing
                        sb.append(samp.z()).append(" "); // depth
                        // Unlike the Ping branch, these samples supply a real tpu value.
                        sb.append(samp.tpu()).append(" "); // tpu
                        sb.append(samp.amp()).append(" ");
                        sb.append(samp.procAmp()).append(nl);
                        if (opts.isOutFile()) {
                            out.write(sb.toString());
                        } else {
                            System.out.print(sb.toString());
                        }
                    }
                }
            }
        } else {
            System.err.println("telletix.jar: error: cannot open " + opts.inFile());
            System.exit(1);
        }
        // The output writer is buffered, so closing it is what flushes the last rows to disk; it
        // is closed only when it was created.
        sxp.close();
        if (opts.isOutFile()) {
            out.close();
        }
    }
}
