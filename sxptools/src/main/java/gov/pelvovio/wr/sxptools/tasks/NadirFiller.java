package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.util.RunningMean;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces samples in a band around nadir with positions spaced along a line from the offset ping
 * position to the first normal sample. The result is then smoothed against the previous ping.
 */
class NadirFiller {
	/**
	 * The window spans depths from many pings, not one.
	 */
	public final static int NUM_SAMPS_RUNNING_MEAN = 4000;
	
	CLIProgressIndicatorTask progress;
	
	private final double startClipFactor;
	private final double endClipFactor;
	private final double overlapFactor;
	private final RunningMean rmean;
	private boolean firstRun = true;
	private LocalPingBuffer pingBuff;

	/**
	 * NadirFiller interpolates data from altitude (thickest uncovery)
	 * to the most inner non-rejected data point on each side of the survey 
	 * vessel.
	 * @param startClipFactor Factor x mean height above bottom to begin 
	 * interpolation
	 * @param endClipFactor Factor x mean height above bottom to end 
	 * interpolation
	 * @param overlapFactor Factor x mean height above bottom to 
	 * overlap the strip swath
	 * @param progress Progress indicator
	 */
	public NadirFiller(double startClipFactor, double endClipFactor,
			double overlapFactor, CLIProgressIndicatorTask progress) {
		if (startClipFactor <= 0) {
			throw new IllegalArgumentException(
					"NadirFiller start clip factor must be greater than 0.0: "
							+ startClipFactor);
		}
		// A strict ordering keeps the interpolation band [xmin, xmax) non-empty.
		if (endClipFactor <= startClipFactor) {
			throw new IllegalArgumentException(
					"NadirFiller end clip factor must be greater than start clip factor: "
							+ endClipFactor);
		}
		if (overlapFactor < 0) {
			throw new IllegalArgumentException(
					"NadirFiller overlap clip factor must be greater or equal to 0.0: "
							+ overlapFactor);
		}
		this.startClipFactor = startClipFactor;
		this.endClipFactor = endClipFactor;
		this.overlapFactor = overlapFactor;
		this.progress = progress;
		this.rmean = new RunningMean(NUM_SAMPS_RUNNING_MEAN);
	}

	public Ping filter(Ping ping) {
		for (Sample s: ping.samples()) {
			if (s.isRejected()) {
				continue;
			}
			// The mean is updated with this ping's depths before the band limits are derived from
			// it.
			this.rmean.addValue(s.depth());
		}
		
		double meanDepth = this.rmean.getMean();
		// Example: meanDepth 10, start 1.5, end 3 gives xmin 15 and xmax 30. Samples with |bodyY|
		// < 15 are dropped, 15 to 30 are interpolated, and 30 or more are kept.
		double xmin = meanDepth * this.startClipFactor;
		double xmax = meanDepth * this.endClipFactor;
		
		List<Sample> interpSamps = new ArrayList<Sample>();
		List<Sample> normSamps = new ArrayList<Sample>();
		for (Sample s : ping.samples()) {
			// Exclude rejected samples
			if (s.isRejected()) {
				continue;
			}
			double horzDist = Math.abs(s.bodyY());
			if (horzDist < xmin) {
				continue;
			} else if (horzDist < xmax) {
				interpSamps.add(s);
			} else {
				normSamps.add(s);
			}
		}
		
		// if no normal samples, we are in the nadir... pass through
		if (normSamps.isEmpty()) {
			return ping;
		}
		
		// We add 1*overlapFactor to each side of nadir,
		// corrected, here, for mean height
		double x1 = normSamps.get(0).y();
		double y1 = normSamps.get(0).x();
		double x2 = ping.posnE();
		double y2 = ping.posnN();
		// The start point is pushed meanDepth*overlapFactor further along the direction from the
		// first normal sample toward the ping position.
		double angle = Math.atan2(y2-y1, x2-x1);
		double delX = meanDepth * overlapFactor * Math.cos(angle);
		double delY = meanDepth * overlapFactor * Math.sin(angle);
		x2 += delX;
		y2 += delY;
		x1 = x2;
		y1 = y2;
		x2 = normSamps.get(0).y();
		y2 = normSamps.get(0).x();
		
		// Interpolate
		delX = (x2 - x1)/interpSamps.size();
		delY = (y2 - y1)/interpSamps.size();
		List<Sample> newSamps = new ArrayList<Sample>(ping.noSampsFile());
		for (int i = 0; i < interpSamps.size(); i ++) {
			double x = x1 + (delX * i);
			double y = y1 + (delY * i);
			// When generating bodyY
			double bodyY;
			// bodyY starts at the overlap distance on the far side of nadir and moves toward the
			// normal samples by the distance travelled.
			if (ping.isPortTxer()) {
				// add corrected normal overlap -> y neg... subtract
				bodyY = (meanDepth * overlapFactor) - Math.hypot(delX * i, delY * i);
			} else {
				// add corrected normal overlap -> y pos... add
				bodyY = (-1.0 * meanDepth * overlapFactor) + Math.hypot(delX * i, delY * i);
			}
			Sample newSamp = new Sample.Builder(interpSamps.get(i))
				.x(y) // sample x holds northing
				.y(x) // sample y holds easting
				.bodyY(bodyY)
				.build();
			newSamps.add(newSamp);
		}
		// Output order is interpolated samples, then normal ones. Rejected samples and those
		// inside xmin are absent.
		newSamps.addAll(normSamps);
		
		Ping newPing = ping.newWithSamples(newSamps);

		// smooth new Ping samples outside of nadir based on the previous ping
		Ping outPing;
		// The first ping has no predecessor and passes unsmoothed. The buffer always keeps the
		// unsmoothed newPing, never outPing.
		if (firstRun) {
			this.pingBuff = new LocalPingBuffer(newPing);
			outPing = newPing;
			firstRun = false;
		} else {
			outPing =  this.pingBuff.smooth(newPing);
			this.pingBuff = new LocalPingBuffer(newPing);
		}
		
		return outPing;
	}
}
