/*
 * Runs telletix Main on small sxp files and compares the standard output it prints. The first test
 * mixes Ping, Ping2 and an unknown block, and the second selects one ping by number.
 */
package telletix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.SxpTestFiles.PingData;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    File dir;

    private static PingData ping(long num, int nSamples, int amp) {
        return SxpTestFiles.swathPing(num, 1.0e9, 1, 0.0, nSamples, 1.0, 10.0, amp);
    }

    private static String run(String... args) throws Exception {
        return SxpTestFiles.printedBy(() -> Main.main(args));
    }

    @Test
    void printsAcceptedSamplesOfBothKinds() throws Exception {
        PingData p = ping(1, 2, 100);
        // Going by the expected output, a status-0 sample prints no row, so p keeps its second
        // sample and p2 keeps its first.
        p.samples.get(0).status = 0;
        PingData p2 = ping(2, 2, 200);
        p2.samples.get(0).tpu = 0.25;
        p2.samples.get(0).procAmp = 7;
        p2.samples.get(1).status = 0;
        File f = new File(dir, "a.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            // The unknown block with id 99 between the two pings adds no row. The Ping row prints
            // NA in the tpu column.
            w.header(3, 4).ping(p).unknown(99, new byte[3]).ping2(p2);
        }

        assertEquals(String.format("easting northing depth tpu amp procAmp%n"
                + "499998.0 4000000.0 10.0 NA 101 0%n"
                + "499999.0 4000000.0 10.0 0.25 200 7%n"), run(f.getPath()));
    }

    @Test
    void keepsOnlyPingsInsideTheRange() throws Exception {
        File f = new File(dir, "b.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            // These ping numbers exceed Integer.MAX_VALUE, so -b and -e must be parsed as long.
            w.ping(ping(3000000000L, 1, 100)).ping2(ping(3000000001L, 1, 200))
                    .ping(ping(3000000002L, 1, 300));
        }

        // Equal -b and -e keep only ping 3000000001, the Ping2 with amp 200.
        assertEquals(String.format("easting northing depth tpu amp procAmp%n"
                + "499999.0 4000000.0 10.0 0.0 200 0%n"),
                run("-b3000000001", "-e3000000001", f.getPath()));
    }
}
