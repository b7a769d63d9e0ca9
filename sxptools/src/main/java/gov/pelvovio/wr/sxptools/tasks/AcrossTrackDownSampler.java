package gov.pelvovio.wr.sxptools.tasks;

import gov.pelvovio.wr.sxptools.blocks.Ping;
import gov.pelvovio.wr.sxptools.blocks.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges consecutive samples that lie within outputResolution of their group's first sample into
 * one mean sample. The sums are reset at the start of every ping.
 */
class AcrossTrackDownSampler {

    CLIProgressIndicatorTask progress;
    /**
     * Variable to store the minimum distance between samples for output
     */
    private final double outputResolution;
    /**
     * Sample number mean calculator variables.
     */
    private int sampleNumberSum;
    private int sampleNumberCount;
    /**
     * East mean calculator variables.
     */
    private double xSum;
    private int xCount;
    /**
     * North mean calculator variables.
     */
    private double ySum;
    private int yCount;
    /**
     * Depth mean calculator variables.
     */
    private double zSum;
    private int zCount;
    /**
     * Amplitude mean calculator variables.
     */
    private int ampSum;
    private int ampCount;
    /**
     * Processed amplitude mean calculator variables.
     */
    private int procAmpSum;
    private int procAmpCount;
    private Sample start = null;
    /**
     * The group's first member; it differs from start only when start is rejected.
     */
    private Sample first = null;

    public AcrossTrackDownSampler(double distance,
            CLIProgressIndicatorTask progress) {

        // Zero is accepted; only negative distances are rejected.
        if (distance < 0) {
            throw new IllegalArgumentException(
                    "AcrossTrackDownSampler minimum distance must be > 0.0 : "
                    + distance);
        }
        this.outputResolution = distance;
        this.progress = progress;
    }

    /**
     * This method takes a Ping as an input and produces an identical Ping with
     * the exception of the number of samples as the averaging works to remove
     * samples depending on the desired minimum distance between samples.
     *
     * @param ping
     * @return - A new ping with a potentially smaller number of samples.
     */
    public Ping filter(Ping ping) {

        List<Sample> oldSamples = ping.samples();
        // Both the capacity and the loop bound come from noSampsFile(), so samples() must hold at
        // least that many entries.
        List<Sample> newSamples = new ArrayList<Sample>(ping.noSampsFile());

        for (int i = 0; i < ping.noSampsFile(); i++) { // IGNORE_STYLE_CHECK
            Sample sample = oldSamples.get(i);

            // First iteration through reset the
            // mean calculator variables for the new line
            // and set the start to the first
            // sample of the line.
            if (i == 0) {
                // The first sample anchors the group even if it is rejected.
                resetMeanValues(sample);
            }

            // If the sample from the previous stage is rejected drop
            // it and modify the running progress bar as
            // no calculations are required.
            if (sample.isRejected()) {
                progress.removeBytes(Sample.blockSize());
            } else if (this.start.distanceTo(sample) < this.outputResolution) {
                addSample(sample);
            } else {
                // If far enough away from starting point
                // calculate the mean and add a new sample
                // to the output samples
                if (sampleNumberCount > 1) {
                    newSamples.add(calculateMeanSample());
                    progress.removeBytes(Sample.blockSize()
                            * (sampleNumberCount - 1));
                    // If only one in set bypass averaging
                } else if (sampleNumberCount == 1) {
                    newSamples.add(this.first);
                    progress.removeBytes(Sample.blockSize());
                }
                // The current sample anchors the next group and is its first member.
                resetMeanValues(sample);
                addSample(sample);
            }
        }
        // The last group of the ping is added too.
        if (sampleNumberCount > 1) {
            newSamples.add(calculateMeanSample());
        } else if (sampleNumberCount == 1) {
            newSamples.add(this.first);
        }
        resetMeanValues(null);
        return ping.newWithSamples(newSamples);
    }

    /**
     * Method to add a sample to the numbers used to calculate the mean sample.
     *
     * @param sample
     */
    private void addSample(Sample sample) {
        if (sampleNumberCount == 0) {
            this.first = sample;
        }
        sampleNumberSum += sample.sampNum();
        sampleNumberCount++;
        xSum += sample.x();
        xCount++;
        ySum += sample.y();
        yCount++;
        zSum += sample.z();
        zCount++;
        ampSum += sample.amp();
        ampCount++;
        procAmpSum += sample.procAmp();
        procAmpCount++;
    }

    /**
     * Calculate the sample returning the mean of the sample values.
     *
     * @return - The mean averaged sample.
     */
    private Sample calculateMeanSample() {
        int aveNum;
        double aveX;
        double aveY;
        double aveZ;
        int aveAmp;
        int aveProcAmp;

        // This is integer division, so it truncates: sample numbers 3 and 4 average to 7 / 2 = 3.
        // The amplitudes work the same way.
        aveNum = sampleNumberSum / sampleNumberCount;
        aveX = xSum / xCount;
        aveY = ySum / yCount;
        aveZ = zSum / zCount;
        aveAmp = ampSum / ampCount;
        aveProcAmp = procAmpSum / procAmpCount;
        // Build a new sample containing the mean values.
        return new Sample.Builder(aveNum, aveX,
                aveY, aveZ, aveAmp, aveProcAmp, 1).build();
    }

    /**
     * This sets a new anchor and clears all sums and counts, so the next mean covers only samples
     * added after this point.
     */
    private void resetMeanValues(Sample sample) {
        this.start = sample;
        sampleNumberSum = 0;
        sampleNumberCount = 0;
        xSum = 0;
        xCount = 0;
        ySum = 0;
        yCount = 0;
        zSum = 0;
        zCount = 0;
        ampSum = 0;
        ampCount = 0;
        procAmpSum = 0;
        procAmpCount = 0;
    }
}
