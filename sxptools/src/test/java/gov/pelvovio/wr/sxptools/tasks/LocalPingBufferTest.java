package gov.pelvovio.wr.sxptools.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalPingBufferTest {

    @TempDir
    File dir;

    /** A ping of side txNo whose samples have the given bodyY and amplitude. */
    private Ping ping(int txNo, double[] bodyY, int[] amp) throws Exception {
        Ping empty = SxpTestFiles.readBack(new File(dir, "p" + txNo + ".sxp"),
                SxpTestFiles.swathPing(1, 1.0e9, txNo, 0.0, 0, 1.0, 20.0, 0));
        List<Sample> samples = new ArrayList<Sample>();
        for (int i = 0; i < bodyY.length; i++) {
            samples.add(new Sample.Builder(i, 0.0, 0.0, 20.0, amp[i], 0, 1).bodyY(bodyY[i]).build());
        }
        return empty.newWithSamples(samples);
    }

    @Test
    void eachSampleBlendsWithTheStoredSampleBesideIt() throws Exception {
        // Starboard samples run from 1 m across nadir outward, port ones the mirror way.
        double[] stbdY = {-1.0, -0.5, 0.0, 0.5, 1.0, 1.5};
        double[] portY = {1.0, 0.5, 0.0, -0.5, -1.0, -1.5};
        int[] stored = {100, 200, 300, 400, 500, 600};
        int[] in = {1000, 1000, 1000, 1000, 1000, 1000};
        // The weight of the incoming sample grows from 0 at its own first sample to 1 at the
        // stored one's; beyond that it is kept as it is.
        int[] want = {400, 550, 650, 800, 1000, 1000};

        Ping port = new LocalPingBuffer(ping(2, stbdY, stored)).smooth(ping(1, portY, in));
        Ping stbd = new LocalPingBuffer(ping(1, portY, stored)).smooth(ping(2, stbdY, in));
        for (int i = 0; i < want.length; i++) {
            assertEquals(want[i], port.samples().get(i).amp());
            assertEquals(want[i], stbd.samples().get(i).amp());
        }
    }
}
