package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A cached Ping instance; allows for Ping smoothing prior to interpolation
 * based on a nearby Ping.
 */
class LocalPingBuffer {
	private Ping storedPing;

	LocalPingBuffer(Ping ping) {
		this.storedPing = ping;
	}

	/**
	 * Given an incoming Ping, smooth its samples outside of the nadir region 
	 * using linear interpolation grounded on the stored LocalPingBuffer 
	 * Ping samples.
	 * @param inPing
	 * @return a new, interpolated Ping.
	 */
	public Ping smooth(Ping inPing) {
		// Only a ping from the opposite transducer side to the stored one is smoothed. A ping from
		// the same side is returned unchanged.
		if (inPing.isPortTxer() == this.storedPing.isPortTxer()) {
			return inPing;
		}
		
		// First, constrain input and stored Pings
		double x1 = this.storedPing.samples().get(0).bodyY();
		// x1 and x2 are the first-sample bodyY of the stored and incoming pings. They bound the
		// blend, and the weights below divide by |x2 - x1|.
		double x2 = inPing.samples().get(0).bodyY();
		List<Sample> storedSamps = new ArrayList<Sample>();
		for (Sample s: this.storedPing.samples()) {
			if (storedPing.isPortTxer() && (s.bodyY() > x2)) {
				storedSamps.add(s);
			} else if (storedPing.isStbdTxer() && (s.bodyY() < x2)) { 
				storedSamps.add(s);
			}
		}
		// The stored ping has no samples past x2, or both start at one bodyY (an overlap of zero),
		// so there is nothing to blend with.
		if (storedSamps.isEmpty() || x1 == x2) {
			return inPing;
		}
		// Reversed, the list runs toward the stored side: ascending in bodyY after a port ping and
		// descending after a starboard one, the order in which the incoming samples come.
		Collections.reverse(storedSamps);
		int storedIdx = 0;
		Sample storedSamp = storedSamps.get(storedIdx);
		
		List<Sample> newSamples = new ArrayList<Sample>();
		for (Sample s : inPing.samples()) {
			// Leave all samples on new side of nadir unchanged
			if (storedPing.isPortTxer() && (s.bodyY() > x1)) { 
				newSamples.add(s);
				continue;
			} else if (storedPing.isStbdTxer() && (s.bodyY() < x1)) { 
				newSamples.add(s);
				continue;
			}
			
			// Now, interpolate all other samples
			// Get appropriately-bounded samples from stored Ping:
			while ((storedIdx < storedSamps.size()) && (storedPing.isPortTxer()
					? storedSamps.get(storedIdx).bodyY() <= s.bodyY()
					: storedSamps.get(storedIdx).bodyY() >= s.bodyY())) {
				storedSamp = storedSamps.get(storedIdx++);
			}

			// Perform interpolation: sample is at default xyzt representation.
			double w1 = Math.abs(s.bodyY() - x2) / Math.abs(x2 - x1);
			double w2 = 1.0 - w1;
			// Amplitude values
			int amp = (int) Math.rint((s.amp() * w1) + (storedSamp.amp() * w2));
			int procAmp = (int) Math.rint((s.procAmp() * w1) + (storedSamp.procAmp() * w2));
			// depth values
			double z = (s.z() * w1) + (storedSamp.z() * w2);
			newSamples.add(new Sample.Builder(s).z(z).amp(amp).procAmp(procAmp).build());
		}
		
		return inPing.newWithSamples(newSamples);
	}

}
