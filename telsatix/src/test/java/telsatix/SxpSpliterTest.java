/*
 * Checks SxpSpliter.split, which writes survey_partNN.sxp files next to its input. input writes a
 * header, ten pings that alternate between Ping and Ping2, and an unknown block. blocks lists a
 * file's blocks as short words so that parts can be compared with the input. One test splits by
 * size and joins the parts back together, and the other keeps only a range of pings.
 */
package telsatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import gov.pelvovio.wr.sxptools.SxpTestFiles;
import gov.pelvovio.wr.sxptools.blocks.BinaryBlock;
import gov.pelvovio.wr.sxptools.blocks.FileHeader;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Ping2;
import gov.pelvovio.wr.sxptools.blocks.SxpFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SxpSpliterTest {

	@TempDir
	File dir;

	/** Header, pings 1..10 (odd as Ping, even as Ping2, no samples) and an unknown block after ping 5. */
	private File input() throws Exception {
		File f = new File(dir, "survey.raw.sxp");
		try (SxpTestFiles.Writer w = new SxpTestFiles.Writer(f)) {
			w.header(3, 4);
			for (int i = 1; i <= 10; i++) {
				SxpTestFiles.PingData p = SxpTestFiles.swathPing(i, 1.0e9 + i, 1, 0.0, 0, 0.5, 20.0, 100);
				// Even-numbered pings are written as Ping2, so both ping block types pass through
				// the splitter.
				if (i % 2 == 0) {
					w.ping2(p);
				} else {
					w.ping(p);
				}
				if (i == 5) {
					w.unknown(99, new byte[] {1, 2, 3});
				}
			}
		}
		return f;
	}

	/** One word per block: H for the header, P or Q with the ping number, U with the block id. */
	private static List<String> blocks(File f) throws Exception {
		SxpFile sxp = new SxpFile(f);
		sxp.open();
		List<String> out = new ArrayList<String>();
		for (BinaryBlock b : sxp) {
			if (b instanceof FileHeader) {
				out.add("H");
			} else if (b instanceof Ping) {
				out.add("P" + ((Ping) b).pingNum());
			} else if (b instanceof Ping2) {
				out.add("Q" + ((Ping2) b).pingNum());
			} else {
				out.add("U" + b.blockId());
			}
		}
		sxp.close();
		return out;
	}

	private File part(int n) {
		// %02d pads the part number, so part 1 is survey_part01.sxp.
		return new File(dir, String.format("survey_part%02d.sxp", n));
	}

	@Test
	void partsHoldEveryBlockOnceInOrderEachOpeningWithTheHeader() throws Exception {
		File in = input();
		// A ping block is 264 bytes, a Ping2 272: parts pass 1000 bytes after four pings.
		new SxpSpliter(1000, 0, Long.MAX_VALUE).split(in);

		// At 1000 bytes per part the ten pings fill exactly three parts.
		assertFalse(part(4).exists());
		List<String> joined = new ArrayList<String>();
		for (int n = 1; n <= 3; n++) {
			List<String> got = blocks(part(n));
			assertEquals("H", got.get(0), "part " + n);
			// Every part after the first drops its repeated header before joining, so each input
			// block should appear once, in order.
			joined.addAll(n == 1 ? got : got.subList(1, got.size()));
		}
		assertEquals(blocks(in), joined);
		// The unknown block stays right after ping 5, inside the same part.
		assertEquals(List.of("H", "P5", "U99", "Q6", "P7", "Q8"), blocks(part(2)));
	}

	@Test
	void pingsOutsideTheInclusiveRangeAreLeftOut() throws Exception {
		// The range 4 to 7 includes both ends, and the default size fits everything in one part.
		new SxpSpliter(500000000, 4, 7).split(input());

		// The header and the unknown block are kept even though they are not pings.
		assertEquals(List.of("H", "Q4", "P5", "U99", "Q6", "P7"), blocks(part(1)));
		assertFalse(part(2).exists());
	}
}
