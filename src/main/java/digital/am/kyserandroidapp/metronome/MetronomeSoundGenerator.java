/*
 * Synthesises the click track as 16-bit mono PCM and streams it to an AudioTrack. The sample rate
 * and buffer size come from the device's preferred output settings. Each beat is a short sine
 * burst followed by silence, and the beat callback fires when the first sample of a beat is
 * generated. The owner must call setTempo before running getProcess on a thread, and it ends the
 * loop with kill.
 */
package digital.am.kyserandroidapp.metronome;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Generates metronome sounds that user hears and
 * allows us to sync the Metronome UI with the
 * played tempo.
 *
 */
class MetronomeSoundGenerator {
    // Pitch of the tick tone in Hz
    private static final float tickFrequency = 2000.0f;

    // Length of each tick in seconds
    private static final float tickLengthSeconds = 0.01f;

    private int bufferSize;
    private int sampleRate;
    private AudioTrack track;

    private int tempo;
    private int samplesBetweenTicks;
    /**
     * kill writes this from another thread, and the loop reads it once per sample.
     */
    private volatile boolean killThyself = false;
    private boolean isMuted;

    private Runnable beatHandler = null;

    private Runnable play = new Runnable() {
        @Override
        public void run() {
            // At 48000 Hz this gives 480 samples, a 10 ms tick.
            int tickSampleLength = tickSampleLength();
            // At 48000 Hz this is 48000 / 2000 = 24 samples per sine cycle, so one tick holds 20
            // cycles.
            int samplesPerCycle = Math.round(sampleRate / tickFrequency);
            int sampleIndex = 0;
            int bufferIndex = 0;
            short[] buffer = new short[bufferSize];

            track.play();

            do {
                // When muted, the loop writes zeros but still counts samples and fires the beat
                // handler, so the UI keeps its timing.
                if (!isMuted && sampleIndex < tickSampleLength) {
                    double arg = sampleIndex * 2 * Math.PI / samplesPerCycle;
                    double sineValue = Math.sin(arg);

                    // An amplitude of 30000 keeps the peaks inside the short range of ±32767.
                    short value = (short) Math.round(30000 * sineValue);

                    buffer[bufferIndex] = value;
                } else {
                    buffer[bufferIndex] = 0;
                }

                // This runs on the generator thread before the buffer holding the sample is
                // written, so it leads the audible tick.
                if (sampleIndex == 0 && beatHandler != null) {
                    beatHandler.run();
                }

                sampleIndex += 1;
                bufferIndex += 1;

                // Reset sample index every time we need to reset for silence between ticks.
                if (sampleIndex >= samplesBetweenTicks) {
                    // Because the check uses >=, lowering the tempo mid-beat ends the current beat
                    // at once.
                    sampleIndex = 0;
                }

                // Only full buffers are written, and a streaming write blocks until the track
                // takes the data, which paces the loop to playback.
                if (bufferIndex >= bufferSize) {
                    track.write(buffer, 0, bufferSize);
                    bufferIndex = 0;
                }
            } while (!killThyself);
        }
    };

    /**
     * The settings must be read first, because createAudioTrack uses sampleRate and bufferSize.
     */
    MetronomeSoundGenerator(AudioManager audioManager) {
        grabPreferredAudioSettings(audioManager);
        createAudioTrack();
    }

    Runnable getProcess() {
        return play;
    }

    void kill() {
        killThyself = true;
        track.stop();
        track.release();
    }

    void setTempo(int tempo) {
        this.tempo = tempo;
        // For example, at 48000 Hz and 120 bpm there are 2 beats a second, giving 24000 samples
        // between ticks.
        samplesBetweenTicks = Math.round(sampleRate / (tempo / 60.0f));
    }

    void setIsMuted(boolean isMuted) {
        this.isMuted = isMuted;
    }

    void setBeatHandler(Runnable beatHandler) {
        this.beatHandler = beatHandler;
    }

    private void createAudioTrack() {
        // Mono 16-bit PCM output, streamed on the music stream; the buffer size is in bytes, two a
        // frame.
        track = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize * 2,
                AudioTrack.MODE_STREAM
        );
    }

    /**
     * The properties are strings holding the rate in Hz and the buffer length in frames.
     */
    private void grabPreferredAudioSettings(AudioManager audioManager) {
        sampleRate = Integer.parseInt(
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        );

        bufferSize = Integer.parseInt(
                audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        );
    }

    private int tickSampleLength() {
        return Math.round(sampleRate * tickLengthSeconds);
    }
}
