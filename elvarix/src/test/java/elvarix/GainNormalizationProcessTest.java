/*
 * Runs the scan and normalize processes in turn on a generated sxp file of equal amplitudes. The
 * scan fills a fresh table, which is saved under a basename; the normalize run then rebuilds a
 * table from that basename and writes a new sxp file. The test then checks the saved per-side
 * count grids and the samples of the output. A second test checks that saved tables are refused
 * when the table is rebuilt with a different last argument.
 */
package elvarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import gov.pelvovio.wr.raster.Raster;
import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.SxpTestFiles.PingData;
import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;
import gov.pelvovio.wr.sxptools.util.GainNormalizationTable;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GainNormalizationProcessTest {

	@TempDir
	File dir;

	private static final SEAVertex MRU = new SEAVertex(0.0, 0.0, 0.0);
	private static final SEAVertex PORT = new SEAVertex(0.0, -0.055, 0.06);
	private static final SEAVertex STBD = new SEAVertex(0.0, 0.055, 0.06);

	/**
	 * A null basename gives an empty table; any other basename builds the table from what was
	 * saved under that name, which the refusal test depends on.
	 */
	private GainNormalizationTable table(String basename) throws Exception {
		return basename == null ? new GainNormalizationTable(0.0, 60.0, -40.0, 40.0, 0.5)
				: new GainNormalizationTable(0.0, 60.0, -40.0, 40.0, 0.5, basename);
	}

	@Test
	void equalAmplitudesNormalizeToTheMiddleOfTheHistogram() throws Exception {
		// 20 pings alternating port and starboard, 50 samples a side, all with amplitude 1000,
		// two rejected at each end.
		File in = new File(dir, "line.sxp");
		try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(in)) {
			w.header(1, 2);
			for (int k = 0; k < 20; k++) {
				// The transmitter number k % 2 + 1 alternates between 1 and 2, and the ping times
				// step by 0.2 from 1.0e9.
				PingData p = SxpTestFiles.swathPing(k, 1.0e9 + 0.2 * k, k % 2 + 1, 1.0, 50, 0.5, 20.0, 1000);
				for (SxpTestFiles.SampleData s : p.samples) {
					s.amp = 1000;
				}
				// Status 0 on the first and last samples is what drops them, leaving 48 samples
				// per ping.
				p.samples.get(0).status = 0;
				p.samples.get(49).status = 0;
				w.ping(p);
			}
		}
		CLIProgressIndicatorTask progress = new CLIProgressIndicatorTask(false);
		// The progress task runs on its own thread and is stopped by the cancel call once both
		// processes have finished.
		new Thread(progress).start();

		GainNormalizationTable scanned = table(null);
		// Each run is expected to count the latch down once, so the later zero check shows that
		// both completed.
		CountDownLatch finished = new CountDownLatch(2);
		new ScanSxpProcess(finished, progress, new SxpFile(in), MRU, PORT, STBD,
				0.0, 300.0, 0.0, 300.0, 0.0, 10.0, scanned).run();
		// The scan's table is saved under this basename, and its grids are read back as basename +
		// "_port_gain_count.grd" and "_stbd_gain_count.grd".
		String basename = new File(dir, "ampstats").getPath();
		scanned.save(basename);

		File out = new File(dir, "out.sxp");
		new NormalizeSxpProcess(finished, progress, new SxpFile(in.getAbsolutePath()), out, MRU, PORT, STBD,
				0.0, 300.0, 0.0, 300.0, 0.0, 10.0, 0.25, false, 0.8, 1.2, 65535, table(basename)).run();
		progress.cancel();
		assertEquals(0, finished.getCount());

		// every sample of the 12 pings the attitude buffer lets through was counted once
		double count = 0.0;
		for (String side : new String[] {"port", "stbd"}) {
			Raster r = Raster.loadSurferASCII(new File(basename + "_" + side + "_gain_count.grd"));
			for (int row = 0; row < r.nRows(); row++) {
				for (int col = 0; col < r.nCols(); col++) {
					count += r.get(row, col);
				}
			}
		}
		// Both sides together should hold 12 × 48 = 576 counts.
		assertEquals(12 * 48, count);

		SxpFile sxp = new SxpFile(out);
		sxp.open();
		int pings = 0;
		for (BinaryBlock b : sxp) {
			if (b instanceof Ping) {
				pings++;
				assertEquals(48, ((Ping) b).samples().size());
				for (Sample s : ((Ping) b).samples()) {
					assertEquals(1000, s.amp());
					// With every amplitude equal, each sample should land on the same processed
					// value, 32768, about half of the 65535 passed to the normalizer.
					assertEquals(32768, s.procAmp());
				}
			}
		}
		sxp.close();
		assertEquals(12, pings);
	}

	@Test
	void savedTablesOfAnotherSizeAreRefused() throws Exception {
		String basename = new File(dir, "ampstats").getPath();
		// The table is saved with 0.5 as its last argument, and rebuilding it with 0.25 must
		// throw.
		table(null).save(basename);
		assertThrows(IllegalStateException.class,
				() -> new GainNormalizationTable(0.0, 60.0, -40.0, 40.0, 0.25, basename));
	}
}
