/*
 * Builds gain tables by adding up sonar sample amplitudes and counting them in grid cells. Each
 * cell is keyed by the sample's transducer boresight range (txerX) and bottom range (txerZ), with
 * separate grids for port and starboard pings. addPing feeds the sum and count rasters and marks
 * that side stale. The average rasters are rebuilt from sum divided by count only when a lookup or
 * save finds them stale. normalizePing divides each sample's amplitude by its cell mean and
 * rescales the result into an output range. The sums, counts and stale flags are shared state,
 * guarded by the synchronized helpers rather than by addPing or normalizePing themselves.
 */
package gov.pelvovio.wr.sxptools.util;

import gov.pelvovio.wr.raster.Raster;
import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GainNormalizationTable
{
	public double	minBoresightRange	= 0.0;
	public double	maxBoresightRange	= 250.0;
	public double	minBottomRange		= -150.0;
	public double	maxBottomRange		= 150.0;
	public double	cellsize			= 1.0;

	private final Raster	portTxerSum;
	private final Raster	portTxerCount;
	private final Raster	stbdTxerSum;
	private final Raster	stbdTxerCount;
	private final Raster	portAveTable;
	private final Raster	stbdAveTable;

	private boolean	stalePortTable;
	private boolean	staleStbdTable;

	private static Raster createStandardRaster (double minBoresightRange, double maxBoresightRange, double minBottomRange, double maxBottomRange, double cellsize)
	{
		assert minBoresightRange < maxBoresightRange;
		assert minBottomRange < maxBottomRange;
		// Partial cells are dropped by the floor. With the default ranges and cellsize 1, this
		// gives 250 columns (0 to 250) and 300 rows (-150 to 150). The asserts run only when
		// assertions are enabled.
		final int nCols = (int) Math.floor ((maxBoresightRange - minBoresightRange) / cellsize);
		final int nRows = (int) Math.floor ((maxBottomRange - minBottomRange) / cellsize);
		final Raster raster = new Raster (nRows, nCols, minBoresightRange, minBottomRange, cellsize, cellsize, Raster.SURFER_BLANK);
		// Starting at zero lets the sum and count rasters be added to directly.
		raster.setAll (0.0);
		return raster;
	}

	public GainNormalizationTable (double minBoresightRange, double maxBoresightRange, double minBottomRange, double maxBottomRange, double cellsize)
	{
		this.minBoresightRange = minBoresightRange;
		this.maxBoresightRange = maxBoresightRange;
		this.minBottomRange = minBottomRange;
		this.maxBottomRange = maxBottomRange;
		this.cellsize = cellsize;
		portTxerSum = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		portTxerCount = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		stbdTxerSum = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		stbdTxerCount = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		portAveTable = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		stbdAveTable = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
	}

	public GainNormalizationTable (double minBoresightRange, double maxBoresightRange, double minBottomRange, double maxBottomRange, double cellsize, String basename) throws IOException
	{
		this.minBoresightRange = minBoresightRange;
		this.maxBoresightRange = maxBoresightRange;
		this.minBottomRange = minBottomRange;
		this.maxBottomRange = maxBottomRange;
		this.cellsize = cellsize;
		// Only the sum and count rasters are read from disk. The average rasters start empty and
		// are rebuilt from these sums.
		portTxerSum = Raster.loadSurferASCII (new File (basename + "_port_gain_sum.grd"));
		portTxerCount = Raster.loadSurferASCII (new File (basename + "_port_gain_count.grd"));
		stbdTxerSum = Raster.loadSurferASCII (new File (basename + "_stbd_gain_sum.grd"));
		stbdTxerCount = Raster.loadSurferASCII (new File (basename + "_stbd_gain_count.grd"));
		portAveTable = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		stbdAveTable = createStandardRaster (minBoresightRange, maxBoresightRange, minBottomRange, maxBottomRange, cellsize);
		// Each loaded grid is compared with a fresh grid built from the configured ranges and
		// cellsize. Any geometry mismatch throws rather than mixing grids of different shape.
		if (portTxerSum.sameButValues (portAveTable)
												&& portTxerCount.sameButValues (portAveTable)
												&& stbdTxerSum.sameButValues (stbdAveTable)
												&& stbdTxerCount.sameButValues (stbdAveTable))
		{
			// Both flags are set so that the first lookup or save fills the zeroed average tables
			// from the loaded sums.
			stalePortTable = true;
			staleStbdTable = true;
		}
		else
		{
			throw new IllegalStateException ("Loaded EGN tables are not the same size as specified in sxptools.properties!");
		}
	}

	public synchronized void save (String basename) throws IOException
	{
		// The averages are recomputed first so the written _ave files match the sums written
		// beside them.
		if (stalePortTable)
		{
			updatePortTable();
		}
		if (staleStbdTable)
		{
			updateStbdTable();
		}
		portTxerSum.saveSurferASCII (new File (basename + "_port_gain_sum.grd"));
		portTxerCount.saveSurferASCII (new File (basename + "_port_gain_count.grd"));
		stbdTxerSum.saveSurferASCII (new File (basename + "_stbd_gain_sum.grd"));
		stbdTxerCount.saveSurferASCII (new File (basename + "_stbd_gain_count.grd"));
		portAveTable.saveSurferASCII (new File (basename + "_port_gain_ave.grd"));
		stbdAveTable.saveSurferASCII (new File (basename + "_stbd_gain_ave.grd"));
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
			// Out-of-range coordinates are clamped, so such samples are added to edge cells rather
			// than falling off the grid. Rejected samples add to neither the sum nor the count.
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
	 * Normalizes each Sample in the Ping and returns a new sampset.
	 */
	public Ping normalizePing (Ping ping, boolean overwriteRawAmp, double ampHistMinIn, double ampHistMaxIn, int ampHistMaxOut)
	{
		// Rejected samples are passed through unchanged, so the new ping keeps the same sample
		// order and count as the input.
		final List<Sample> completed = new ArrayList<Sample> (ping.noSampsFile());
		for (Sample sample : ping.samples())
		{
			if (sample.isRejected())
			{
				completed.add (sample);
			}
			else
			{
				completed.add (normalizeSample (sample, ping.isPortTxer(), overwriteRawAmp, ampHistMinIn, ampHistMaxIn, ampHistMaxOut));
			}
		}
		return ping.newWithSamples (completed);
	}

	private synchronized void addPort (double txerX, double txerZ, double value)
	{
		// The raster's y axis is the negated bottom range. Every lookup in this class uses the
		// same (txerX, -txerZ) pair, so reads and writes hit the same cell.
		double sum = portTxerSum.getNearest (txerX, -txerZ);
		sum += value;
		portTxerSum.setNearest (txerX, -txerZ, sum);
		double n = portTxerCount.getNearest (txerX, -txerZ);
		n += 1.0;
		portTxerCount.setNearest (txerX, -txerZ, n);
		stalePortTable = true;
	}

	private synchronized void addStarboard (double txerX, double txerZ, double value)
	{
		double sum = stbdTxerSum.getNearest (txerX, -txerZ);
		sum += value;
		stbdTxerSum.setNearest (txerX, -txerZ, sum);
		double n = stbdTxerCount.getNearest (txerX, -txerZ);
		n += 1.0;
		stbdTxerCount.setNearest (txerX, -txerZ, n);
		staleStbdTable = true;
	}

	private Sample normalizeSample (Sample sample, boolean isPortTxer, boolean overwriteRawAmp, double ampHistMinIn, double ampHistMaxIn, int ampHistMaxOut)
	{
		final double amp = sample.amp();
		final double meanAmp = getMeanAmp (sample.txerX(), sample.txerZ(), isPortTxer);
		// Values at or above the blank value mean the cell has no data, so the sample is rejected
		// instead of divided.
		if (meanAmp >= Raster.SURFER_BLANK)
		{
			return sample.newRejectedSample();
		}
		// For example, amp 200 with mean 100 gives a ratio of 2. With an input range of 0 to 4 and
		// ampHistMaxOut 1000, this maps to 500. The result is then clamped to the 0..65535 range
		// rather than to ampHistMaxOut, and rint rounds halves to even.
		double procAmp = amp / meanAmp;
		procAmp = (procAmp - ampHistMinIn) / (ampHistMaxIn - ampHistMinIn) * ampHistMaxOut;
		procAmp = Math.min (procAmp, 65535.0);
		procAmp = Math.max (procAmp, 0.0);
		procAmp = Math.rint (procAmp);
		final Sample newSample;
		// When overwriteRawAmp is true, the raw amp is replaced as well as procAmp. Otherwise only
		// procAmp changes.
		if (overwriteRawAmp)
		{
			newSample = new Sample.Builder (sample).amp ((int) procAmp).procAmp ((int) procAmp).build();
		}
		else
		{
			newSample = new Sample.Builder (sample).procAmp ((int) procAmp).build();
		}
		return newSample;
	}

	private double getMeanAmp (double txerX, double txerZ, boolean isPortTxer)
	{
		// Callers pass raw sample coordinates, so the clamping here must match the clamping
		// addPing used when filling the cells.
		txerX = truncateBoresightRange (txerX);
		txerZ = truncateBottomRange (txerZ);
		return isPortTxer ? getPort (txerX, txerZ) : getStarboard (txerX, txerZ);
	}

	private double truncateBottomRange (double txerZ)
	{
		// The clamp is applied to the negated value, matching the raster's y axis. For example,
		// txerZ 200 becomes -200, is clamped to -149, and 149 is returned.
		return -truncateRange (minBottomRange, maxBottomRange, -txerZ);
	}

	private double truncateBoresightRange (double txerX)
	{
		return truncateRange (minBoresightRange, maxBoresightRange, txerX);
	}

	private double truncateRange (double minValue, double maxValue, double value)
	{
		// The value is kept one whole cell inside each edge. With range 0..250 and cellsize 1, an
		// input of 300 becomes 249 and -5 becomes 1.
		double truncatedRange = Math.min (value, maxValue - 1.0 * cellsize);
		truncatedRange = Math.max (truncatedRange, minValue + 1.0 * cellsize);
		return truncatedRange;
	}

	/**
	 * A cell with no counted samples is set blank rather than 0. This is what lets normalizeSample
	 * reject samples that land in empty cells.
	 */
	private synchronized void updatePortTable()
	{
		for (int row = 0; row < portAveTable.nRows(); ++row)
		{
			for (int col = 0; col < portAveTable.nCols(); ++col)
			{
				final double sum = portTxerSum.get (row, col);
				final double n = portTxerCount.get (row, col);
				if (n > 0.0)
				{
					portAveTable.set (row, col, sum / n);
				}
				else
				{
					portAveTable.setBlank (row, col);
				}
			}
		}
		stalePortTable = false;
	}

	private synchronized void updateStbdTable()
	{
		for (int row = 0; row < stbdAveTable.nRows(); ++row)
		{
			for (int col = 0; col < stbdAveTable.nCols(); ++col)
			{
				final double sum = stbdTxerSum.get (row, col);
				final double n = stbdTxerCount.get (row, col);
				if (n > 0.0)
				{
					stbdAveTable.set (row, col, sum / n);
				}
				else
				{
					stbdAveTable.setBlank (row, col);
				}
			}
		}
		staleStbdTable = false;
	}

	/**
	 * Bilinear interpolation can return a blank value near empty cells, so the lookup falls back
	 * to the single nearest cell. If that cell is also blank, the caller rejects the sample.
	 */
	private synchronized double getPort (double txerX, double txerZ)
	{
		if (stalePortTable)
		{
			updatePortTable();
		}
		double amp = portAveTable.getBilinear (txerX, -txerZ);
		if (amp >= Raster.SURFER_BLANK)
		{
			amp = portAveTable.getNearest (txerX, -txerZ);
		}
		return amp;
	}

	/**
	 * This mirrors getPort, using the starboard tables and flag.
	 */
	private synchronized double getStarboard (double txerX, double txerZ)
	{
		if (staleStbdTable)
		{
			updateStbdTable();
		}
		double amp = stbdAveTable.getBilinear (txerX, -txerZ);
		if (amp >= Raster.SURFER_BLANK)
		{
			amp = stbdAveTable.getNearest (txerX, -txerZ);
		}
		return amp;
	}
}
