/*
 * Round-trips a raster through a Surfer grid file and checks its layout and values. It also checks
 * nearest-cell and bilinear lookups against hand-worked coordinates.
 */
package gov.pelvovio.wr.raster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RasterTest {

	@TempDir
	File dir;

	private static Raster grid() {
		// The blank value is Surfer's, so a blank cell reads back as the same value.
		return new Raster(4, 6, 0.0, -150.0, 0.25, 0.25, 1.70141E38);
	}

	@Test
	void savedAndLoadedRasterKeepsValuesAndLayout() throws Exception {
		Raster r = grid();
		r.setAll(0.0);
		r.set(0, 0, 12.5);
		r.set(3, 5, 1234567.25);
		r.setBlank(2, 1);
		File f = new File(dir, "t.grd");
		r.saveSurferASCII(f);

		Raster back = Raster.loadSurferASCII(f);
		assertTrue(back.sameButValues(grid()));
		// This layout differs only in dx, 0.5 instead of 0.25.
		assertFalse(back.sameButValues(new Raster(4, 6, 0.0, -150.0, 0.5, 0.25, 0.0)));
		assertEquals(12.5, back.get(0, 0));
		assertEquals(1234567.25, back.get(3, 5));
		assertEquals(1.70141E38, back.get(2, 1));
		assertEquals(0.0, back.get(1, 1));
	}

	@Test
	void nearestAndBilinearFindTheirCells() {
		Raster r = grid();
		r.setAll(0.0);
		r.setNearest(0.3, -149.9, 8.0); // row 0, col 1
		assertEquals(8.0, r.get(0, 1));
		// (0.49 - 0) / 0.25 floors to column 1, and (-149.76 + 150) / 0.25 = 0.96 floors to row 0.
		assertEquals(8.0, r.getNearest(0.49, -149.76));
		// halfway between the centres of cells (0, 0) and (0, 1)
		assertEquals(4.0, r.getBilinear(0.25, -149.875), 1e-9);
		r.setBlank(0, 0);
		assertEquals(1.70141E38, r.getBilinear(0.25, -149.875));
		// Row 4 is one past the last of the 4 rows.
		assertThrows(RasterException.class, () -> r.get(4, 0));
	}
}
