/*
 * Checks that AcrossTrackDownSampler merges samples lying within 0.25 of a group's first sample
 * into one averaged sample. The other samples pass through unchanged and in order, and rejected
 * samples are dropped.
 */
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

class AcrossTrackDownSamplerTest {

    @TempDir
    File dir;

    @Test
    void everySampleEndsUpInExactlyOneOutputSampleInOrder() throws Exception {
        // A zero-sample ping, written and read back, supplies real fixed fields; the samples are
        // then put in by hand.
        Ping empty = SxpTestFiles.readBack(new File(dir, "p.sxp"),
                SxpTestFiles.swathPing(1, 1.0e9, 2, 0.0, 0, 1.0, 20.0, 0));
        // With a 0.25 threshold, only 1.0 and 1.1 are close enough to merge, so four inputs give
        // three outputs.
        double[] east = {0.0, 1.0, 1.1, 2.0};
        List<Sample> samples = new ArrayList<Sample>();
        for (int i = 0; i < east.length; i++) {
            samples.add(new Sample.Builder(i, 0.0, east[i], 20.0, 100 * (i + 1), 10 * (i + 1), 1).build());
        }

        AcrossTrackDownSampler sampler = new AcrossTrackDownSampler(0.25, new CLIProgressIndicatorTask(false));
        List<Sample> out = sampler.filter(empty.newWithSamples(samples)).samples();

        assertEquals(3, out.size());
        assertEquals(0.0, out.get(0).y());
        assertEquals(100, out.get(0).amp());
        // The merged sample averages its members: y is (1.0 + 1.1) / 2 = 1.05, amp (200 + 300) / 2
        // = 250 and procAmp (20 + 30) / 2 = 25.
        assertEquals(1.05, out.get(1).y(), 1e-12);
        assertEquals(250, out.get(1).amp());
        assertEquals(25, out.get(1).procAmp());
        assertEquals(2.0, out.get(2).y());
        assertEquals(400, out.get(2).amp());
        // no group is carried into the next ping
        assertEquals(0, sampler.filter(empty).samples().size());

        // a rejected first sample anchors the group but is not its member
        samples.clear();
        samples.add(new Sample.Builder(0, 0.0, 0.0, 20.0, 100, 10, 1).build().newRejectedSample());
        samples.add(new Sample.Builder(1, 0.0, 0.1, 20.0, 200, 20, 1).build());
        samples.add(new Sample.Builder(2, 0.0, 1.0, 20.0, 300, 30, 1).build());
        out = sampler.filter(empty.newWithSamples(samples)).samples();
        assertEquals(2, out.size());
        // The sample at 0.1 falls in the rejected anchor's group, so it comes out alone with its
        // amp 200 unchanged.
        assertEquals(200, out.get(0).amp());
        assertEquals(300, out.get(1).amp());
    }
}
