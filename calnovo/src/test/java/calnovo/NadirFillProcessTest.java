package calnovo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.SxpTestFiles.PingData;
import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.FileHeader;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;
import gov.pelvovio.wr.sxptools.tasks.CLIProgressIndicatorTask;
import gov.pelvovio.wr.sxptools.transform.SEAVertex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NadirFillProcessTest {

	@TempDir
	File dir;

	@Test
	void nadirBandIsDroppedFilledAndKept() throws Exception {
		// Heading north, 100 samples a side every 0.45 m at 20 m depth, three rejected at each end.
		File in = new File(dir, "line.sxp");
		try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(in)) {
			w.header(1, 2);
			for (int k = 0; k < 20; k++) {
				PingData p = SxpTestFiles.swathPing(k, 1.0e9 + 0.2 * k, k % 2 + 1, 0.0, 100, 0.45, 20.0, 1000);
				for (int i = 0; i < 3; i++) {
					p.samples.get(i).status = 0;
					p.samples.get(99 - i).status = 0;
				}
				w.ping(p);
			}
		}
		File out = new File(dir, "out.sxp");

		// As Main joins it, with the default offsets of sxptools.properties.
		CLIProgressIndicatorTask progress = new CLIProgressIndicatorTask(false);
		new Thread(progress).start();
		CountDownLatch finished = new CountDownLatch(1);
		new NadirFillProcess(finished, progress, new SxpFile(in), out,
				new SEAVertex(0.0, 0.0, 0.0), new SEAVertex(0.0, -0.055, 0.06), new SEAVertex(0.0, 0.055, 0.06),
				0.0, 300.0, 0.0, 300.0, 0.0, 10.0, 0.25, 1.0, 0.25).run();
		progress.cancel();
		assertEquals(0, finished.getCount());

		SxpFile sxp = new SxpFile(out);
		sxp.open();
		List<Ping> pings = new ArrayList<Ping>();
		for (BinaryBlock b : sxp) {
			if (b instanceof Ping) {
				pings.add((Ping) b);
			} else {
				assertTrue(b instanceof FileHeader);
			}
		}
		sxp.close();
		// the attitude buffer keeps the first two and last two pings of each side
		assertEquals(12, pings.size());
		assertEquals(4, pings.get(0).pingNum());
		assertEquals(15, pings.get(11).pingNum());

		// Port ping: bodyY = -(0.45 (i + 1) + 0.055). Mean depth 20: |bodyY| < 5 is dropped
		// (i = 3..9), 5..20 is filled (i = 10..43, 34 samples), the rest keep their place.
		Ping port = pings.get(0);
		assertTrue(port.isPortTxer());
		List<Sample> s = port.samples();
		assertEquals(34 + 53, s.size());
		double step = (0.45 * 45 + 5.0) / 34;
		for (int i = 0; i < 34; i++) {
			assertEquals(500005.0 - step * i, s.get(i).y(), 1e-6);
			assertEquals(4000000.0, s.get(i).x(), 1e-6);
		}
		for (int i = 34; i < s.size(); i++) {
			assertEquals(i + 10, s.get(i).sampNum());
			assertEquals(500000.0 - 0.45 * (i + 11), s.get(i).y(), 1e-9);
		}
	}
}
