/*
 * Stores a grid of doubles with bounds-checked access, lookup by cell or by coordinate,
 * nearest-cell and bilinear sampling, and a test of whether two grids share a layout. Values are
 * read and written in the Surfer ASCII (DSAA) format. Saving turns cell edges into the node
 * positions at cell centres, and loading turns them back into edges. A blank cell in memory is
 * marked by the raster's own blank value, and in a file by Surfer's.
 */
package gov.pelvovio.wr.raster;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Arrays;

/**
 * A grid of nRows by nCols cells. Cell (row, col) covers x from xMin + col * dx and y from
 * yMin + row * dy, one cell wide, and its value stands at the cell's centre. A cell holding the
 * blank value has no data.
 */
public class Raster {

	/**
	 * Surfer's blank value.
	 */
	public final static double SURFER_BLANK = 1.70141e38;

	private final int nRows;
	private final int nCols;
	private final double xMin;
	private final double yMin;
	private final double dx;
	private final double dy;
	/**
	 * This can be changed later; cells already holding the old blank value are not rewritten, so
	 * they then count as data.
	 */
	private double blankValue;
	private final double[][] values;

	public Raster(int nRows, int nCols, double xMin, double yMin, double dx, double dy,
			double blankValue) {
		if (nRows < 1 || nCols < 1) {
			throw new RasterException(RasterException.INVALID_DIMENSIONS + ": " + nRows + " x " + nCols);
		}
		// Written as a negation, so a NaN cell size is rejected as well.
		if (!(dx > 0) || !(dy > 0)) {
			throw new RasterException(RasterException.INVALID_CELLSIZE + ": " + dx + ", " + dy);
		}
		this.nRows = nRows;
		this.nCols = nCols;
		this.xMin = xMin;
		this.yMin = yMin;
		this.dx = dx;
		this.dy = dy;
		this.blankValue = blankValue;
		// A new raster holds 0.0 in every cell, not the blank value.
		this.values = new double[nRows][nCols];
	}

	public int nRows() {
		return nRows;
	}

	public int nCols() {
		return nCols;
	}

	public void setAll(double value) {
		for (double[] row : values) {
			Arrays.fill(row, value);
		}
	}

	public void setBlankValue(double blankValue) {
		this.blankValue = blankValue;
	}

	public double get(int row, int col) {
		checkIndex(row, col);
		return values[row][col];
	}

	public void set(int row, int col, double value) {
		checkIndex(row, col);
		values[row][col] = value;
	}

	public void setBlank(int row, int col) {
		set(row, col, blankValue);
	}

	/**
	 * Points outside the grid give an index out of range, and checkIndex throws for them. For
	 * example, x = 0.49 with xMin 0 and dx 0.25 gives floor(1.96) = column 1.
	 */
	public double getNearest(double x, double y) {
		return get(row(y), col(x));
	}

	public void setNearest(double x, double y, double value) {
		set(row(y), col(x), value);
	}

	/**
	 * Interpolates between the four cell centres around (x, y), held to the grid's edge.
	 *
	 * @return the blank value when one of the four cells is blank.
	 */
	public double getBilinear(double x, double y) {
		// Subtracting half a cell makes whole numbers fall on cell centres. Clamping to 0 through
		// n - 1 makes points beyond the outer centres take the edge values. For example, x = 0.25
		// with dx 0.25 gives u = 0.5, which is halfway between columns 0 and 1.
		final double u = clamp((x - xMin) / dx - 0.5, nCols);
		final double v = clamp((y - yMin) / dy - 0.5, nRows);
		final int col0 = (int) Math.floor(u);
		final int row0 = (int) Math.floor(v);
		// At the upper clamp, u is n - 1, so col1 equals col0 and fu is 0; a single-column grid
		// always behaves this way.
		final int col1 = Math.min(col0 + 1, nCols - 1);
		final int row1 = Math.min(row0 + 1, nRows - 1);
		final double fu = u - col0;
		final double fv = v - row0;
		final double z00 = get(row0, col0);
		final double z01 = get(row0, col1);
		final double z10 = get(row1, col0);
		final double z11 = get(row1, col1);
		// A blank corner blanks the result even when that corner's weight is zero.
		if (z00 == blankValue || z01 == blankValue || z10 == blankValue || z11 == blankValue) {
			return blankValue;
		}
		return (z00 * (1 - fu) + z01 * fu) * (1 - fv) + (z10 * (1 - fu) + z11 * fu) * fv;
	}

	/**
	 * @return true when the other raster has the same layout, whatever its values.
	 */
	public boolean sameButValues(Raster other) {
		// The tolerance scales with this raster's cell size: with dx 0.25, values agree when they
		// differ by at most 2.5e-7.
		return nRows == other.nRows && nCols == other.nCols
				&& close(xMin, other.xMin, dx) && close(yMin, other.yMin, dy)
				&& close(dx, other.dx, dx) && close(dy, other.dy, dy);
	}

	/**
	 * Writes the raster as a Surfer ASCII grid (DSAA), whose nodes are the cell centres. Blank
	 * cells are written as Surfer's blank value.
	 */
	public void saveSurferASCII(File file) throws IOException {
		double zMin = Double.POSITIVE_INFINITY;
		double zMax = Double.NEGATIVE_INFINITY;
		for (double[] row : values) {
			for (double z : row) {
				if (z != blankValue) {
					zMin = Math.min(zMin, z);
					zMax = Math.max(zMax, z);
				}
			}
		}
		// When every cell is blank, zMin stays above zMax, and the header gets a range of 0 to 0.
		if (zMin > zMax) {
			zMin = 0;
			zMax = 0;
		}
		// The header gives the first and last node centres. For 6 columns from xMin 0 with dx
		// 0.25, that is 0.125 to 1.375.
		final double xLo = xMin + dx / 2;
		final double yLo = yMin + dy / 2;
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
			out.write("DSAA\n");
			out.write(nCols + " " + nRows + "\n");
			out.write(xLo + " " + (xLo + (nCols - 1) * dx) + "\n");
			out.write(yLo + " " + (yLo + (nRows - 1) * dy) + "\n");
			out.write(zMin + " " + zMax + "\n");
			// Row 0 is written first, matching the DSAA order, which begins at the lowest y.
			for (double[] row : values) {
				for (int col = 0; col < nCols; col++) {
					if (col > 0) {
						out.write(' ');
					}
					final double z = row[col] == blankValue ? SURFER_BLANK : row[col];
					out.write(Double.toString(z));
				}
				out.write('\n');
			}
		}
	}

	/**
	 * Reads a Surfer ASCII grid (DSAA). Its blank value is Surfer's.
	 */
	public static Raster loadSurferASCII(File file) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			final StreamTokenizer tokens = new StreamTokenizer(in);
			// Every run of printable non-space characters becomes one word, so numbers go through
			// Double.parseDouble. That keeps exponent forms such as 1.70141E38 intact, which the
			// tokenizer's own number parsing would break.
			tokens.resetSyntax();
			tokens.wordChars(33, 126);
			tokens.whitespaceChars(0, 32);
			if (!"DSAA".equals(next(tokens, file))) {
				throw new IOException(RasterException.INCOMPATIBLE_RASTER + ": " + file);
			}
			final int nCols = (int) number(tokens, file);
			final int nRows = (int) number(tokens, file);
			final double xLo = number(tokens, file);
			final double xHi = number(tokens, file);
			final double yLo = number(tokens, file);
			final double yHi = number(tokens, file);
			// The stored z range is read and then discarded.
			number(tokens, file);
			number(tokens, file);
			// A one-node axis has no span to divide, so its spacing falls back to 1.0. Otherwise
			// 0.125 to 1.375 over 5 steps gives 0.25, and xLo - dx / 2 gives back xMin 0.
			final double dx = nCols > 1 ? (xHi - xLo) / (nCols - 1) : 1.0;
			final double dy = nRows > 1 ? (yHi - yLo) / (nRows - 1) : 1.0;
			final Raster raster = new Raster(nRows, nCols, xLo - dx / 2, yLo - dy / 2, dx, dy,
					SURFER_BLANK);
			for (int row = 0; row < nRows; row++) {
				for (int col = 0; col < nCols; col++) {
					// File values equal to Surfer's blank become blank cells, since the blank
					// value is SURFER_BLANK. A file with too few values ends in an IOException
					// from next.
					raster.values[row][col] = number(tokens, file);
				}
			}
			return raster;
		}
	}

	private static String next(StreamTokenizer tokens, File file) throws IOException {
		// End of file is not a word token, so running short also throws here.
		if (tokens.nextToken() != StreamTokenizer.TT_WORD) {
			throw new IOException(RasterException.INCOMPATIBLE_RASTER + ": " + file);
		}
		return tokens.sval;
	}

	private static double number(StreamTokenizer tokens, File file) throws IOException {
		try {
			return Double.parseDouble(next(tokens, file));
		} catch (NumberFormatException e) {
			throw new IOException(RasterException.INCOMPATIBLE_RASTER + ": " + file + ": " + e);
		}
	}

	private int row(double y) {
		// Using floor instead of an int cast makes a y just below yMin give -1, which is rejected,
		// instead of 0.
		return (int) Math.floor((y - yMin) / dy);
	}

	private int col(double x) {
		return (int) Math.floor((x - xMin) / dx);
	}

	private static double clamp(double index, int n) {
		return Math.max(0.0, Math.min(index, n - 1));
	}

	private static boolean close(double a, double b, double scale) {
		return Math.abs(a - b) <= 1e-6 * Math.abs(scale);
	}

	private void checkIndex(int row, int col) {
		if (row < 0 || row >= nRows || col < 0 || col >= nCols) {
			throw new RasterException(RasterException.INVALID_INDEX + ": (" + row + ", " + col
					+ ")");
		}
	}
}
