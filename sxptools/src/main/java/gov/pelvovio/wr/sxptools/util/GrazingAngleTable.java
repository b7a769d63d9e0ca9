/*
 * Builds per-side averages of sample amplitude over a grid of two angles, port and starboard kept
 * apart. addPing clamps each non-rejected sample's angles, adds its amplitude to the nearest cell
 * of that side's sum grid, adds one to the matching count cell and marks that side stale. getPort,
 * getStarboard and save rebuild a stale side's average grid as sum over count before using it. The
 * stale flags are the only link between the accumulation path and the lookup path. A table starts
 * either from zeroed grids or from the sum and count files that save writes.
 */
package gov.pelvovio.wr.sxptools.util;

import gov.pelvovio.wr.raster.Raster;
import gov.pelvovio.wr.raster.RasterException;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.io.File;
import java.io.IOException;

public final class GrazingAngleTable
{
	/**
	 * Both axes share this range, so a span of 360 degrees in 1-degree cells gives 360 cells on
	 * each axis.
	 */
	public static final double	MIN_ANGLE						= -180.0;
	public static final double	MAX_ANGLE						= 180.0;
	public static final double	CELLSIZE						= 1.0;
	private static final double	AMPLITUDE_SCALE_MULTIPLIER		= 1000.0;

	/**
	 * Running totals for each side; a cell's average is its sum divided by its count, computed
	 * lazily into the matching average grid.
	 */
	private final Raster	portTxerSum;
	private final Raster	portTxerCount;
	private final Raster	stbdTxerSum;
	private final Raster	stbdTxerCount;
	private final Raster	portAveTable;
	private final Raster	stbdAveTable;

	/**
	 * Set when a side gains a sample or after loading; cleared once that side's average grid has
	 * been rebuilt.
	 */
	private boolean	stalePortTable;
	private boolean	staleStbdTable;

	/**
	 * A 360 by 360 grid of 1-degree cells that starts at -180 on both axes.
	 */
	private static Raster createStandardRaster()
	{
		final int nCols = (int) Math.floor ((MAX_ANGLE - MIN_ANGLE));
		final int nRows = (int) Math.floor ((MAX_ANGLE - MIN_ANGLE));
		final Raster raster = new Raster (nRows, nCols, MIN_ANGLE, MIN_ANGLE, CELLSIZE, CELLSIZE, Raster.SURFER_BLANK);
		raster.setAll(0.0);
		return raster;
	}

	public GrazingAngleTable()
	{
		portTxerSum = createStandardRaster();
		portTxerCount = createStandardRaster();
		stbdTxerSum = createStandardRaster();
		stbdTxerCount = createStandardRaster();
		portAveTable = createStandardRaster();
		stbdAveTable = createStandardRaster();
	}

	/**
	 * Only the four sum and count grids are read from disk. The average grids are built at the
	 * standard size and filled on first use.
	 */
	public GrazingAngleTable(String basename) throws IOException
	{
		portTxerSum = Raster.loadSurferASCII (new File (basename + "_port_angle_sum.grd"));
		portTxerCount = Raster.loadSurferASCII (new File (basename + "_port_angle_count.grd"));
		stbdTxerSum = Raster.loadSurferASCII (new File (basename + "_stbd_angle_sum.grd"));
		stbdTxerCount = Raster.loadSurferASCII (new File (basename + "_stbd_angle_count.grd"));
		portAveTable = createStandardRaster();
		stbdAveTable = createStandardRaster();
		// The averages are rebuilt from the loaded sums before the first lookup or save.
		stalePortTable = true;
		staleStbdTable = true;
	}

	public synchronized void save (String basename) throws IOException
	{
		// The blank value of every grid is set to 0.0 before the averages are refreshed and
		// written.
		portTxerSum.setBlankValue(0.0);
		portTxerCount.setBlankValue(0.0);
		stbdTxerSum.setBlankValue(0.0);
		stbdTxerCount.setBlankValue(0.0);
		portAveTable.setBlankValue(0.0);
		if (stalePortTable)
		{
			updatePortTable();
		}
		stbdAveTable.setBlankValue(0.0);
		if (staleStbdTable)
		{
			updateStbdTable();
		}
		// The sum and count files use the same names the loading constructor reads, so a saved
		// table can be loaded again. The average files are written but never read back.
		portTxerSum.saveSurferASCII (new File (basename + "_port_angle_sum.grd"));
		portTxerCount.saveSurferASCII (new File (basename + "_port_angle_count.grd"));
		stbdTxerSum.saveSurferASCII (new File (basename + "_stbd_angle_sum.grd"));
		stbdTxerCount.saveSurferASCII (new File (basename + "_stbd_angle_count.grd"));
		portAveTable.saveSurferASCII (new File (basename + "_port_angle_ave.grd"));
		stbdAveTable.saveSurferASCII (new File (basename + "_stbd_angle_ave.grd"));
	}

	/**
	 * Records the sum and counts for the given samples.
	 */
	public void addPing (Ping ping)
	{
		for (Sample sample : ping.samples())
		{
			if (sample.isRejected())
			{
				continue;
			}
			// Both angles are clamped to -179..179 by truncateRange.
			final double txerX = truncateBoresightRange (sample.txerX());
			final double txerZ = truncateBottomRange (sample.txerZ());
			if (ping.isPortTxer())
			{
				addPort (txerX, txerZ, sample.amp());
			}
			else
			{
				addStarboard (txerX, txerZ, sample.amp());
			}
		}
	}

	/**
	 * Unlike the gain table, the second coordinate is used as given, without negation.
	 */
	private void addPort (double thetaX, double thetaY, double value) throws RasterException
	{
		 // The sum and the count are read and written at the same coordinates, so each sample adds
		 // to one cell in both grids.
		 double sum = portTxerSum.getNearest (thetaX, thetaY);
		 sum += value;
		 portTxerSum.setNearest (thetaX, thetaY, sum);

		 double n = portTxerCount.getNearest (thetaX, thetaY);
		 n += 1;
		 portTxerCount.setNearest (thetaX, thetaY, n);
		 stalePortTable = true;
	}

	private void addStarboard (double thetaX, double thetaY, double value) throws RasterException
	{
		 double sum = stbdTxerSum.getNearest (thetaX, thetaY);
		 sum += value;
		 stbdTxerSum.setNearest (thetaX, thetaY, sum);

		 double n = stbdTxerCount.getNearest (thetaX, thetaY);
		 n += 1;
		 stbdTxerCount.setNearest (thetaX, thetaY, n);
		 staleStbdTable = true;
	}

	public void updatePortTable()
	{
		try
		{
			for (int row = 0; row < portAveTable.nRows(); ++row)
			{
				for (int col = 0; col < portAveTable.nCols(); ++col)
				{
					double sum = portTxerSum.get (row, col);
					double n = portTxerCount.get (row, col);
					// The guard keeps empty cells from producing NaN, which 0.0 / 0.0 would give.
					if (n > 0.0)
					{
						double value = sum / n;
						portAveTable.set (row, col, value);
					}
					else
					{
						// Empty cells are given the blank value explicitly.
						portAveTable.set (row, col, Raster.SURFER_BLANK);
					}
				}
			}
		}
		catch (RasterException e)
		{
			// Any raster error during the rebuild is printed and the process exits with status 1.
			System.err.println ("GrazingAngleTable: error: " + e);
			System.exit (1);
		}
		// Cleared only after the whole grid has been swept, so later lookups skip the rebuild
		// until a new sample marks the side stale again.
		stalePortTable = false;
	}

	public void updateStbdTable()
	{
		try
		{
			for (int row = 0; row < stbdAveTable.nRows(); ++row)
			{
				for (int col = 0; col < stbdAveTable.nCols(); ++col)
				{
					final double sum = stbdTxerSum.get (row, col);
					final double n = stbdTxerCount.get (row, col);
					if (n > 0.0)
					{
						final double value = sum / n;
						stbdAveTable.set (row, col, value);
					}
					else
					{
						stbdAveTable.set (row, col, Raster.SURFER_BLANK);
					}
				}
			}
		}
		catch (RasterException e)
		{
			System.err.println ("GrazingAngleTable.class: error: " + e);
			System.exit (1);
		}
		staleStbdTable = false;
	}

	/**
	 * Returns the bilinear value directly and has no nearest-cell fallback.
	 */
	public double getPort (double thetaX, double thetaY) throws Exception
	{
		if (stalePortTable)
		{
			updatePortTable();
		}

		// The angles are used as given, without the clamping that addPing applies. Cells that got
		// no samples hold the blank value after a rebuild.
		return portAveTable.getBilinear (thetaX, thetaY);
	}

	public double getStarboard (double thetaX, double thetaY) throws  Exception
	{
		if (staleStbdTable)
		{
			updateStbdTable();
		}
		return  stbdAveTable.getBilinear (thetaX, thetaY);
	}

	/**
	 * The bottom angle is clamped as it is, with no change of sign.
	 */
	private double truncateBottomRange(double txerZ)
	{
		return truncateRange(MIN_ANGLE, MAX_ANGLE, txerZ);
	}

	private double truncateBoresightRange(double txerX)
	{
		return truncateRange(MIN_ANGLE, MAX_ANGLE, txerX);
	}

	/**
	 * With the range -180..180 and cellsize 1, a value of 200 becomes 179 and -190 becomes -179.
	 * Values inside that band pass through unchanged.
	 */
	private double truncateRange(double minValue, double maxValue, double value)
	{
		double truncatedRange = Math.min(value, maxValue - CELLSIZE);
		truncatedRange = Math.max(truncatedRange, minValue + CELLSIZE);
		return truncatedRange;
	}
}
