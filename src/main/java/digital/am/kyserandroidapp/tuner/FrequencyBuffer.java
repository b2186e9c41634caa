/*
 * Smooths pitch readings from the detector into a single frequency, or into nothing when the
 * recent readings are too few or too scattered. push adds a copy of each result to a rolling
 * window and drops the cached list of usable pitches. getSmoothedFrequency keeps only confident,
 * pitched samples and moves them to a log2 scale. It rejects the set when it spreads too widely,
 * and otherwise returns 2 raised to the mean, which is the geometric mean of the pitches.
 */
package digital.am.kyserandroidapp.tuner;

import be.tarsos.dsp.pitch.PitchDetectionResult;

import java.util.ArrayList;

import java8.util.Optional;

class FrequencyBuffer {
    private ArrayList<PitchDetectionResult> samples = new ArrayList<>();
    /**
     * Cache of the pitches from samples that pass isSampleUsable. It is null whenever samples has
     * changed since it was last built.
     */
    private ArrayList<Float> usableSamples;
    private int size;

    private float confidenceThreshold;
    private int minimumSamplesRequired;
    /**
     * Measured in log2 units, so it works in octaves. A value of 0.1 allows a spread of 120 cents.
     */
    private float standardDeviationTolerance;

    FrequencyBuffer(int size, int minimumSamplesRequired, float confidenceThreshold, float standardDeviationTolerance) {
        usableSamples = new ArrayList<>();
        this.size = size;
        this.confidenceThreshold = confidenceThreshold;
        this.minimumSamplesRequired = minimumSamplesRequired;
        this.standardDeviationTolerance = standardDeviationTolerance;
    }

    void push(final PitchDetectionResult detectionResult) {
        // A copy, because the pitch detector hands over the same result object on every call.
        samples.add(detectionResult.clone());
        // The window never holds more than size results. When it is full, the oldest is dropped
        // first.
        if (samples.size() > size) {
            samples.remove(0);
        }
        usableSamples = null;
    }

    Optional<Float> getSmoothedFrequency() {
        if (!hasEnoughUsableSamples()) {
            return Optional.empty();
        }
        final ArrayList<Float> linearizedFrequencies = linearizeSamples();
        // The spread is measured on the log scale, so it is the same for every octave. For
        // example, pitches of 220 and 440 become 7.78 and 8.78, with a deviation of 0.5, and are
        // rejected by a tolerance of 0.1.
        if (standardDeviation(linearizedFrequencies) > standardDeviationTolerance) {
            return Optional.empty();
        }
        final float mean = mean(linearizedFrequencies);
        // Going back from the log scale gives the geometric mean. For 220 and 440 the mean of the
        // logs is 8.28, and 2 to that power is about 311, the square root of 220 × 440.
        final float result = (float) Math.pow(2, mean);
        return Optional.of(result);
    }

    private ArrayList<Float> linearizeSamples() {
        ArrayList<Float> result = new ArrayList<>();
        for (float frequency : getUsableSamples()) {
            result.add((float) (Math.log(frequency) / Math.log(2)));
        }
        return result;
    }

    private boolean hasEnoughUsableSamples() {
        return getUsableSamples().size() >= minimumSamplesRequired;
    }

    private ArrayList<Float> getUsableSamples() {
        // Built again only after a push, because getSmoothedFrequency reads it two or three times
        // for each result.
        if (usableSamples != null) {
            return usableSamples;
        }
        usableSamples = new ArrayList<>();
        for (PitchDetectionResult sample : samples) {
            if (isSampleUsable(sample)) {
                usableSamples.add(sample.getPitch());
            }
        }
        return usableSamples;
    }

    private boolean isSampleUsable(final PitchDetectionResult sample) {
        // A sample needs the pitched flag and a probability strictly above the threshold. A
        // probability equal to the threshold is left out.
        return (sample.isPitched() && (sample.getProbability() > confidenceThreshold));
    }

    private static float standardDeviation(final ArrayList<Float> samples) {
        float result = 0;
        final float mean = mean(samples);
        for (float sample : samples) {
            result += (float) Math.pow(sample - mean, 2);
        }
        // Divides by the count, so this is the population deviation. Callers only reach it after
        // hasEnoughUsableSamples has passed.
        result = (float) Math.sqrt(result / samples.size());
        return result;
    }

    private static float mean(final ArrayList<Float> samples) {
        float result = 0;
        for (float sample : samples) {
            result += sample;
        }
        return result / samples.size();
    }
}
