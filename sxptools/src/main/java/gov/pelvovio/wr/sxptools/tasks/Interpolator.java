package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Bare-bones interpolator for points in a binary block.
 */
class Interpolator {

  /**
   * Take a ping from a source file and create a new ping with
   * all sample values that may have changed.
   *
   * @param ping
   * @return ping
   */
  public static Ping interpPing(final Ping ping) {

    // Between iterations this holds at most one sample: the latest accepted one, the left bound
    // for the next run of rejected samples.
    Queue<Sample> accepted = new LinkedList<Sample>();
    Queue<Sample> rejected = new LinkedList<Sample>();
    List<Sample> completed = new ArrayList<Sample>(ping.noSampsFile());

    for (Sample sample : ping.samples()) {

      // Leading rejected samples, simply stack them.
      if (sample.isRejected() && accepted.size() == 0) {
        // No accepted sample precedes these, so there is no left bound and they are kept
        // unchanged.
        completed.add(sample);
        continue;
      }

      // Queue up rejected samples for interpolation
      if (sample.isRejected() && accepted.size() == 1) {
        // Held until the next accepted sample provides the right bound.
        rejected.add(sample);
        continue;
      }

      // Count up the accepted samples first.
      if (! sample.isRejected() && accepted.size() == 0) {
        accepted.add(sample);
        continue;
      }

      // Place a second accepted sample on deck, then emit the first
      // accepted one followed by the interpolated rejected samples.
      if (! sample.isRejected() && accepted.size() == 1) {
        accepted.add(sample);

        // Removing s1 leaves s2 as the only queued sample, so accepted.size() stays at 1.
        Sample s1 = accepted.remove();
        Sample s2 = accepted.peek();    // still need this one to interpolate against

        completed.add(s1);

        while (rejected.size() > 0) {
          completed.add(interpSample(s1, s2, rejected.remove()));
        }
      }
    }

    // Guards the at-most-one invariant above.
    if (accepted.size() > 1) {
      throw new IllegalStateException(Thread.currentThread() + " :: GeoreferenceAmplitudeSamples: "
                   + "accepted.size(): " + accepted.size());
    }

    // Trailing rejected samples have no right bound; they follow the last accepted sample
    // unchanged, preserving sample order.
    completed.addAll(accepted);
    completed.addAll(rejected);

    return ping.newWithSamples(completed);
  }

  /**
   * Create a new sample from source samples and copy non-interpolated
   * features from the old (rejected) sample, setting the status
   * for the new one and interpolating desired parameters.
   * @param s1
   * @param s2
   * @param oldSamp
   * @return a new interpolated sample.
   */
  private static Sample interpSample(final Sample s1, final Sample s2, final Sample oldSamp) {
    // Interpolation runs along sample number; x, y and z are interpolated independently.
    double n1 = s1.sampNum();
    double x1 = s1.x();
    double y1 = s1.y();
    double z1 = s1.z();

    double n2 = s2.sampNum();
    double x2 = s2.x();
    double y2 = s2.y();
    double z2 = s2.z();

    double n = oldSamp.sampNum();

    double newX = interpolate(n1, x1, n2, x2, n);
    double newY = interpolate(n1, y1, n2, y2, n);
    double newZ = interpolate(n1, z1, n2, z2, n);

    Sample.Builder builder = new Sample.Builder(oldSamp);
    builder.x(newX);
    builder.y(newY);
    builder.z(newZ);
    builder.status(1);

    return builder.build();
  }

  /**
   * (x1,y1)
   * o-----------------o (x2,y2)
   *
   * Basic linear interpolation, does not do extrapolation.
   *
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param x
   * @return an interpolated co-ordinate.
   */
  private static double interpolate(final double x1,
                                    final double y1,
                                    final double x2,
                                    final double y2,
                                    final double x) {
    // Throws for x outside [x1, x2], for example when sample numbers decrease.
    if (x < x1 || x2 < x) {
      throw new IllegalArgumentException("x1: " + x1 + " x2: " + x2 + " x: " + x);
    }
    // Example: x1=10, y1=2.0, x2=14, y2=4.0, x=12 gives 2.0 + 0.5 * 2 = 3.0.
    return y1 + ((y2 - y1) / (x2 - x1)) * (x - x1);
  }

}
