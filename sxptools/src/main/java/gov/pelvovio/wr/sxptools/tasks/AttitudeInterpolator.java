/*
 * Attaches interpolated attitude to each sample of a ping. Pings are pushed into a PingBuffer with
 * addPing. Once isReadyToInterpolate reports the buffer full, getAttributedPing takes the buffer's
 * centre ping and fits one polynomial each for heading, pitch, roll and height over the buffer's
 * time values. Each sample's half time is evaluated on those polynomials, and the results are
 * copied into a rebuilt sample.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.util.ArrayList;
import java.util.List;

import numbercruncher.mathutils.DataPoint;
import numbercruncher.mathutils.InterpolationPolynomial;

/**
 * Class to interpolate the attitude of each sample of a ping using the
 * attitude information from past and future pings.
 */
class AttitudeInterpolator {

    private final PingBuffer buffer;

    public AttitudeInterpolator() {

        buffer = new PingBuffer();
    }

    /**
     * 
     * @param ping
     */
    public void addPing(Ping ping) {
        buffer.addPing(ping);
    }

    public boolean isReadyToInterpolate() {
        return buffer.isFull();
    }

    /**
     * The polynomials are built from the buffer contents at the moment of the call; the task calls
     * this right after each addPing that leaves the buffer full.
     */
    public Ping getAttributedPing() {

        return calculateSampleAttitudes(buffer.getCenterPing());
    }

    private Ping calculateSampleAttitudes(Ping ping) {

        InterpolationPolynomial interpHeading = headingInterpolator();
        InterpolationPolynomial interpPitch = pitchInterpolator();
        InterpolationPolynomial interpRoll = rollInterpolator();
        InterpolationPolynomial interpHeight = txHeightInterpolator();
        // These start as the ping's own attitude and carry over between samples. When a sample's
        // timing throws, any value not yet reassigned keeps the ping's value or the previous
        // sample's interpolated one.
        double roll, height, heading, pitch, halfTime;

        roll = ping.roll();
        height = ping.height();
        heading = ping.heading();
        pitch = ping.pitch();
        List<Sample> newSamples = new ArrayList<Sample>(ping.noSampsFile());

        for (Sample sample : ping.samples()) {
            int status = sample.status();

            try {
                halfTime = ping.halfTime(sample);

                heading = interpHeading.at(halfTime);
                pitch = interpPitch.at(halfTime);
                roll = interpRoll.at(halfTime);
                height = interpHeight.at(halfTime);
            } catch (IllegalArgumentException e) {
                System.err.println(e + "\n");
                System.err.printf("AttitudeInterpolatorTask: "
                        + "Timing error in %s on ping: %d%n",
                        ping.lineName(), ping.pingNum());
            }

            Sample.Builder builder = new Sample.Builder(sample);

            builder.status(status);
            builder.roll(roll);
            builder.height(height);
            builder.heading(heading);
            builder.pitch(pitch);

            newSamples.add(builder.build());
        }

        return ping.newWithSamples(newSamples);
    }

    private InterpolationPolynomial headingInterpolator() {

        return interpolator(buffer.getTimeValues(), buffer.getHeadingValues());
    }

    private InterpolationPolynomial pitchInterpolator() {

        return interpolator(buffer.getTimeValues(), buffer.getPitchValues());
    }

    private InterpolationPolynomial rollInterpolator() {

        return interpolator(buffer.getTimeValues(), buffer.getRollValues());
    }

    private InterpolationPolynomial txHeightInterpolator() {

        return interpolator(buffer.getTimeValues(), buffer.getHeightValues());
    }

    private InterpolationPolynomial interpolator(double[] times,
            double[] values) {

        // Each time pairs with the value at the same index; this check runs only when assertions
        // are enabled.
        assert times.length == values.length;

        DataPoint[] dataPoints = new DataPoint[times.length];

        for (int i = 0; i < times.length; i++) {
            dataPoints[i] = new DataPoint(times[i], values[i]);
        }

        return new InterpolationPolynomial(dataPoints);
    }
}
