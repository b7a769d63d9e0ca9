/*
 * Trims each ping's samples by three checks run in order: an absolute depth window, a horizontal
 * offset window scaled from a running mean of depth, and an absolute horizontal range window.
 * filter sends every sample through the checks in that order, and each check passes an already
 * rejected sample straight through, so the first failure decides. Rejected samples are left out of
 * the rebuilt ping, and their byte size is taken off the progress count. The running mean lives in
 * this instance and carries over from one ping to the next.
 */
package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;
import gov.pelvovio.wr.sxptools.util.RunningMean;

import java.util.ArrayList;
import java.util.List;

class SwathFilter {

    /**
     * Shared with the calling task; filter reports each dropped sample's bytes to it.
     */
    CLIProgressIndicatorTask progress;

    private final double minDepth;
    private final double maxDepth;
    private final double minMult;
    private final double maxMult;
    private final double minRange;
    private final double maxRange;

    /**
     * Fed only by samples that pass the depth check, across all pings this filter sees, so the
     * mean follows depth over many samples rather than per ping.
     */
    private final RunningMean rmean;

    public static class Builder {
        private CLIProgressIndicatorTask progress;
        private double minDepth = TrimSwathFilterTask.MIN_DEPTH;
        private double maxDepth = TrimSwathFilterTask.MAX_DEPTH;
        private double minMult = TrimSwathFilterTask.MIN_MULT;
        private double maxMult = TrimSwathFilterTask.MAX_MULT;
        private double minRange = TrimSwathFilterTask.MIN_RANGE;
        private double maxRange = TrimSwathFilterTask.MAX_RANGE;
        /**
         * Each Builder owns one mean, which is handed to the filter it builds.
         */
        private RunningMean rmean = new RunningMean(TrimSwathFilterTask.NUM_SAMPS_RUNNING_MEAN);

        public Builder(CLIProgressIndicatorTask progress) {
            this.progress = progress;
        }

        public Builder minDepth(double value) {
            this.minDepth = value;
            return this;
        }

        public Builder maxDepth(double value) {
            this.maxDepth = value;
            return this;
        }

        public Builder minMult(double value) {
            this.minMult = value;
            return this;
        }

        public Builder maxMult(double value) {
            this.maxMult = value;
            return this;
        }

        public Builder minRange(double value) {
            this.minRange = value;
            return this;
        }

        public Builder maxRange(double value) {
            this.maxRange = value;
            return this;
        }

        public SwathFilter build() {
            // Checked only when the JVM runs with assertions enabled; an inverted depth window
            // would reject every sample, since each depth is then below min or above max.
            assert this.minDepth < this.maxDepth;
            assert this.minMult < this.maxMult;
            assert this.minRange < this.maxRange;
            return new SwathFilter(this);
        }
    }

    private SwathFilter(Builder builder) {
        this.progress = builder.progress;
        this.minDepth = builder.minDepth;
        this.maxDepth = builder.maxDepth;
        this.minMult = builder.minMult;
        this.maxMult = builder.maxMult;
        this.minRange = builder.minRange;
        this.maxRange = builder.maxRange;
        this.rmean = builder.rmean;
    }

    public Ping filter(Ping ping) {

        List<Sample> newSamples = new ArrayList<Sample>(ping.noSampsFile());

        for (Sample sample : ping.samples()) {

            // Depth goes first, so the running mean in the next step only sees depths that passed
            // the window.
            sample = filterOnDepth(sample);
            sample = filterOnDepthMultiple(sample, ping.isPortTxer());
            sample = filterOnRange(sample, ping.isPortTxer());

            if (sample.isRejected()) {
                // Dropping a sample shrinks the output, so the progress total loses one sample
                // block.
                progress.removeBytes(Sample.blockSize());
                continue;
            } else {
                newSamples.add(sample);
            }
        }

        return ping.newWithSamples(newSamples);
    }

    private Sample filterOnDepth(Sample samp) {

        if (samp.isRejected()) {
            return samp;
        }

        // Both bounds are inclusive; with the defaults of 0 to 300, depth 350 is rejected and
        // depth 0 passes.
        if ((samp.depth() < this.minDepth) || (this.maxDepth < samp.depth())) {
            return samp.newRejectedSample();
        } else {
            return samp;
        }
    }

    private Sample filterOnDepthMultiple(Sample samp, boolean isPort) {

        if (samp.isRejected()) {
            return samp;
        }

        // The current depth is added before the window is computed, so it counts toward its own
        // limit.
        this.rmean.addValue(samp.depth());
        // Example: a mean of 20 with multipliers 0 and 10 gives limits of 0 and 200, so starboard
        // keeps bodyY from 0 to 200 and port keeps -200 to 0.
        double minHorzRange = this.rmean.getMean() * this.minMult;
        double maxHorzRange = this.rmean.getMean() * this.maxMult;

        // Port samples lie at negative bodyY, so the window is mirrored about zero.
        if (isPort) {
            if ((samp.bodyY() < -maxHorzRange) || (-minHorzRange < samp.bodyY())) {
                return samp.newRejectedSample();
            } else {
                return samp;
            }

        } else {
            if ((samp.bodyY() < minHorzRange) || (maxHorzRange < samp.bodyY())) {
                return samp.newRejectedSample();
            } else {
                return samp;
            }
        }
    }

    private Sample filterOnRange(Sample samp, boolean isPort) {

        if (samp.isRejected()) {
            return samp;
        }

        // Same mirroring with fixed limits; with the defaults of 0 to 300, a port sample at -350
        // or at 5 is rejected and one at -120 is kept.
        if (isPort) {
            if ((samp.bodyY() < -this.maxRange) || (-this.minRange < samp.bodyY())) {
                return samp.newRejectedSample();
            } else {
                return samp;
            }
        } else {
            if ((samp.bodyY() < this.minRange) || (this.maxRange < samp.bodyY())) {
                return samp.newRejectedSample();
            } else {
                return samp;
            }
        }
    }
}
