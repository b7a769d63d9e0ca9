/*
 * Drives Main.main with a command line and compares its captured printout against fixed tables
 * built from generated sxp files. The files mix both ping record kinds, a block of unknown type,
 * and pings from transmitters 1 and 2.
 */
package lanvetix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.SxpTestFiles.PingData;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    File dir;

    private static PingData ping(long num, int txNo) {
        // The time is 1.0e9 + num % 10, so ping 3 prints 1000000003.00 and ping 3000000001 prints
        // 1000000001.00.
        return SxpTestFiles.swathPing(num, 1.0e9 + num % 10, txNo, 0.0, 1, 1.0, 10.0, 100);
    }

    private static String run(String... args) throws Exception {
        return SxpTestFiles.printedBy(() -> Main.main(args));
    }

    @Test
    void printsPortPingsOfBothKinds() throws Exception {
        PingData p3 = ping(3, 1);
        p3.posnE = 500010.5;
        p3.sos = 1490.25;
        p3.height = 0.75;
        File f = new File(dir, "a.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            w.header(3, 4).ping(ping(1, 1)).ping(ping(2, 2)).unknown(99, new byte[3])
                    .ping2(p3).ping2(ping(4, 2));
        }

        // Only the transmitter 1 pings, 1 and 3, give rows: one from each record kind. The unknown
        // block and the transmitter 2 pings print nothing.
        assertEquals(String.format("easting northing time velocity heave%n"
                + "500000.00 4000000.00 1000000001.00 1500.00 0.00%n"
                + "500010.50 4000000.00 1000000003.00 1490.25 0.75%n"), run(f.getPath()));
    }

    @Test
    void keepsOnlyPingsInsideTheRange() throws Exception {
        File f = new File(dir, "b.sxp");
        try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
            w.ping(ping(3000000000L, 1)).ping2(ping(3000000001L, 1)).ping(ping(3000000002L, 1));
        }

        // Equal -b and -e values keep only the middle ping, and ping numbers past the int range
        // show that the bounds are read as longs.
        assertEquals(String.format("easting northing time velocity heave%n"
                + "500000.00 4000000.00 1000000001.00 1500.00 0.00%n"),
                run("-b3000000001", "-e3000000001", f.getPath()));
    }
}
