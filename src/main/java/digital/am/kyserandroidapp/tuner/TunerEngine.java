/*
 * Listens to the microphone, finds the pitch of the sound and reports the nearest note with its
 * offset in cents, and tracks whether the player has held one note in tune long enough to count as
 * locked. start runs a TarsosDSP dispatcher on its own thread. For each YIN result, pdh pushes
 * into a FrequencyBuffer, turns the smoothed frequency into a NoteTuning, updates the lock count
 * and passes the result to the handler. A handler must be set before start, because pdh and the
 * lock code call it without a check.
 */
package digital.am.kyserandroidapp.tuner;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchProcessor;

import java8.util.Optional;

public class TunerEngine {
    private static TunerEngine instance;
    private AudioDispatcher dispatcher;
    private HandleTuningUpdate handler;
    /**
     * Keeps 10 results, needs at least 3 with a probability above 0.5, and allows a spread of 0.1
     * octave.
     */
    private FrequencyBuffer buffer = new FrequencyBuffer(10, 3, 0.5f, 0.1f);
    private Thread tuningThread;

    /**
     * Runs on the dispatcher thread, so the handler is called from that thread for every pitch
     * result, including empty ones.
     */
    private PitchDetectionHandler pdh = (result, e) -> {
        buffer.push(result);
        Optional<NoteTuning> noteTuningResult = getTuningFromPitch(buffer.getSmoothedFrequency());
        recordProgressTowardsLock(noteTuningResult);
        handler.handleTuningUpdate(noteTuningResult);
    };

    private int sampleRate = 8000;               // in Hz
    private int sampleWindow = 2048;
    /**
     * Each window shares 1536 of its 2048 samples with the one before, so a new result arrives
     * every 512 samples, about 64 ms at 8000 Hz.
     */
    private int sampleOverlap = sampleWindow * 3 / 4;

    private static double inTuneTolerance = 3.5;
    private static int lockRequiredSamples = 12;
    /**
     * Mistakes are not cleared by good samples, so the 7th mistake since the last reset ends
     * progress, even with good samples in between.
     */
    private static int lockSampleErrorsTolerated = 6; // roughly how many bad samples we tolerate before losing lock on a note

    private int lockedSamples = 0;
    private int lockedSampleErrors = 0;
    private Optional<String> lockedNote = Optional.empty();


    /**
     * Reference pitches for the twelve notes of one octave. Index i matches index i of both name
     * arrays, and normalizeFrequency folds every frequency into this octave.
     */
    private static double[] noteFrequencies = {
            16.35,
            17.32,
            18.35,
            19.45,
            20.6,
            21.83,
            23.12,
            24.5,
            25.96,
            27.5,
            29.14,
            30.87
    };

    private static String[] noteNamesWithSharps = {
        "C",
            "C♯",
            "D",
            "D♯",
            "E",
            "F",
            "F♯",
            "G",
            "G♯",
            "A",
            "A♯",
            "B"
    };

    private static String[] noteNamesWithFlats = {
            "C",
            "D♭",
            "D",
            "E♭",
            "E",
            "F",
            "G♭",
            "G",
            "A♭",
            "A",
            "B♭",
            "B"
    };


    private boolean preferFlats = true;

    private TunerEngine() {
    }

    /**
     * Created on first use and shared afterwards, so the lock state and the buffer carry over
     * between start and stop.
     */
    static TunerEngine getEngine() {
        if (instance == null) {
            instance = new TunerEngine();
        }
        return instance;
    }

    void start() {
        // A new dispatcher and thread are made on each call. stop only stops the dispatcher from
        // the last start.
        dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(sampleRate, sampleWindow, sampleOverlap);
        PitchProcessor processor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.YIN, sampleRate, sampleWindow, pdh);
        dispatcher.addAudioProcessor(processor);
        tuningThread = new Thread(dispatcher, "Audio Dispatcher");
        tuningThread.start();
    }

    void stop() {
        dispatcher.stop();
    }

    void setTuningHandler(HandleTuningUpdate handler) {
        this.handler = handler;
    }

    interface HandleTuningUpdate {
        void handleTuningUpdate(Optional<NoteTuning> tuningResult);
        void tunerEngineLockAcquired();
        void tunerEngineLockLost();
    }

    private float normalizeFrequency(float _frequency) {
        // A frequency under 0.1 Hz becomes 0. getClosestNote then finds every offset infinite,
        // none below 1000, and keeps index 0.
        if (_frequency < 0.1) {
            return 0;
        }
        float frequency = _frequency;

        // Halves down to the top of the table. For example, 440 becomes 220, 110, 55 and then
        // 27.5, which is at most 30.87.
        while (frequency > noteFrequencies[noteFrequencies.length - 1]) {
            frequency = (float) (frequency / 2.0);
        }

        // Only what lies more than half a semitone below the table's C is doubled, so a C a little
        // flat stays next to that C instead of landing above B.
        while (frequency < noteFrequencies[0] / Math.pow(2, 1.0 / 24)) {
            frequency = (float) (frequency * 2.0);
        }
        return frequency;
    }

    private int getClosestNote(double frequency) {
        double closestOffset = 1000;
        int closestNote = 0;

        // The first note with the smallest distance wins a tie. The sign does not matter here,
        // because only the absolute offset is compared.
        for (int i = 0; i < noteFrequencies.length; i++) {
            double offset = Math.abs(centOffset(frequency, noteFrequencies[i]));
            if (offset < closestOffset) {
                closestNote = i;
                closestOffset = offset;
            }
        }
        return closestNote;
    }

    private String getPreferredNoteName(int noteIndex) {
        return preferFlats ? TunerEngine.noteNamesWithFlats[noteIndex] : TunerEngine.noteNamesWithSharps[noteIndex];
    }

    private static double log2(double num) {
        return (Math.log(num) / Math.log(2));
    }

    private double centOffset(double fromFrequency, double toFrequency) {
        // Positive when toFrequency is higher. For example, from 27.5 to 28.0 gives 1200 ×
        // log2(1.0182), about +31 cents.
        return log2(toFrequency / fromFrequency) * 1200;
    }

    private Optional<NoteTuning> getTuningFromPitch(final Optional<Float> _frequency) {
        if (!_frequency.isPresent()) {
            return Optional.empty();
        }
        final NoteTuning tuning = new NoteTuning();
        final double frequency = normalizeFrequency(_frequency.get());
        final int noteIndex = getClosestNote(frequency);
        final String noteName = getPreferredNoteName(noteIndex);
        // The offset is measured from the note to the heard frequency, so a positive value means
        // sharp. 28.0 Hz gives note A at about +31 cents, because the C♯ below is about 69 cents
        // away.
        tuning.centOffset = centOffset(noteFrequencies[noteIndex], frequency);
        tuning.note = noteName;
        return Optional.of(tuning);
    }

    private void recordLockMistake() {
        lockedSampleErrors++;
        if (lockedSampleErrors > lockSampleErrorsTolerated) {
            resetLockProgress();
        }
    }

    private void resetLockProgress() {
        // Lock loss is reported only if the count had reached the lock threshold. Dropping partial
        // progress stays silent.
        boolean wasLocked = lockedSamples >= lockRequiredSamples;

        lockedNote = Optional.empty();
        lockedSamples = 0;
        lockedSampleErrors = 0;

        if (wasLocked) {
            handler.tunerEngineLockLost();
        }
    }

    private void recordProgressTowardsLock(final Optional<NoteTuning> tuningResult) {
        if (!tuningResult.isPresent()) {
            recordLockMistake();
            return;
        }
        final NoteTuning tuning = tuningResult.get();
        if (tuning.inTune()) {
            // The same note index always gives the same string from the static arrays, so
            // comparing references matches the same note.
            if (lockedNote.isPresent() && lockedNote.get() == tuning.note) {
                lockedSamples++;
            } else {
                // An in-tune sample on a different note ends any lock on the old note, reporting
                // the loss if it was held, and starts counting the new note at 1.
                resetLockProgress();
                lockedNote = Optional.of(tuning.note);
                lockedSamples = 1;
            }

            // Equality makes the report fire once, on the 12th matching sample. Later samples keep
            // counting without reporting again.
            if (lockedSamples == lockRequiredSamples) {
                handler.tunerEngineLockAcquired();
            }
        } else {
            recordLockMistake();
        }
    }

    class NoteTuning {
        double centOffset;
        String note;

        public boolean inTune() {
            // Within 3.5 cents either way counts as in tune, with the bound itself included.
            return Math.abs(centOffset) <= inTuneTolerance;
        }
    }
}
