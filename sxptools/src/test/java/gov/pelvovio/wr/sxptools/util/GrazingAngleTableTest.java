/*
 * Checks that a GrazingAngleTable saved under a base path and loaded again through its path
 * constructor gives cell averages. Eight samples are added through one port ping before the save.
 */
package gov.pelvovio.wr.sxptools.util;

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

class GrazingAngleTableTest {

    @TempDir
    File dir;

    @Test
    void aLoadedTableAveragesItsSavedSums() throws Exception {
        Ping port = SxpTestFiles.readBack(new File(dir, "p.sxp"),
                SxpTestFiles.swathPing(1, 1.0e9, 1, 0.0, 0, 1.0, 20.0, 0));
        // two samples in each of the four cells around (11, 21)
        List<Sample> samples = new ArrayList<Sample>();
        for (int i = 0; i < 8; i++) {
            // i % 2 picks x 10.5 or 11.5 and (i / 2) % 2 picks z 20.5 or 21.5, so samples i and
            // i+4 share a cell. Their amp is 400 for i below 4 and 600 from 4 on.
            samples.add(new Sample.Builder(i, 0.0, 0.0, 20.0, 400 + 200 * (i / 4), 0, 1)
                    .txerAxis(new SEAVertex(10.5 + i % 2, 0.0, 20.5 + (i / 2) % 2)).build());
        }
        GrazingAngleTable table = new GrazingAngleTable();
        table.addPing(port.newWithSamples(samples));
        String base = new File(dir, "t").getPath();
        table.save(base);

        // Each cell holds one 400 and one 600, so every cell averages 500 and any blend of the
        // four also gives 500.
        assertEquals(500.0, new GrazingAngleTable(base).getPort(11.0, 21.0), 1e-9);
    }
}
