/*
 * Checks that CoordinateTransformer puts port samples at negative y and starboard samples at
 * positive y in both the body and transducer frames. headingEast reads a three-sample ping back
 * from a temporary file and rebuilds it so that every sample carries the ping's heading. The same
 * transformer then runs on a port ping (txNo 1) and a starboard ping (txNo 2). The expected values
 * put sample i at 2(i+1) m across track and a depth of 20.
 */
package gov.pelvovio.wr.sxptools.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoordinateTransformerTest {

    @TempDir
    File dir;

    /** A ping of heading 90 (east): port samples lie north, starboard ones south. */
    private Ping headingEast(int txNo) throws Exception {
        Ping ping = SxpTestFiles.readBack(new File(dir, "p" + txNo + ".sxp"),
                SxpTestFiles.swathPing(1, 1.0e9, txNo, 90.0, 3, 2.0, 20.0, 100));
        List<Sample> samples = new ArrayList<Sample>();
        for (Sample s : ping.samples()) {
            // The rebuilt samples replace the read-back ones through newWithSamples, so each one
            // carries the heading of 90.
            samples.add(new Sample.Builder(s).heading(ping.heading()).build());
        }
        return ping.newWithSamples(samples);
    }

    @Test
    void portSamplesHaveNegativeAndStarboardPositiveBodyAndTransducerY() throws Exception {
        // The expected values fit the second vertex as the port transducer at y -0.055 and the
        // third as the starboard one at y 0.055, both measured from the first vertex.
        CoordinateTransformer t = new CoordinateTransformer(new SEAVertex(0.0, 0.0, 0.0),
                new SEAVertex(0.0, -0.055, 0.06), new SEAVertex(0.0, 0.055, 0.06));
        Ping port = t.transformSamples(headingEast(1));
        Ping stbd = t.transformSamples(headingEast(2));
        for (int i = 0; i < 3; i++) {
            // bodyY is measured from the MRU, 0.055 m starboard of the port transducer
            assertEquals(-2.0 * (i + 1) - 0.055, port.samples().get(i).bodyY(), 1e-9);
            // For i = 0 the starboard value is 2.0 + 0.055 = 2.055, and the port value mirrors it
            // at -2.055.
            assertEquals(2.0 * (i + 1) + 0.055, stbd.samples().get(i).bodyY(), 1e-9);
            // and the transducer frame has its origin at the transducer itself
            assertEquals(-2.0 * (i + 1), port.samples().get(i).txerY(), 1e-9);
            assertEquals(2.0 * (i + 1), stbd.samples().get(i).txerY(), 1e-9);
            // Every vertex has an x of 0, so no along-track offset appears.
            assertEquals(0.0, port.samples().get(i).bodyX(), 1e-9);
            assertEquals(20.0, stbd.samples().get(i).depth(), 1e-9);
        }
    }
}
