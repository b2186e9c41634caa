package digital.am.kyserandroidapp.tuner;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import digital.am.kyserandroidapp.TestApp;

/**
 * The microphone the tuner hears: tones and silence that a test hands it, given out as 16-bit
 * samples at 8000 Hz as fast as the tuner reads them.
 */
class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static final int RATE = 8000;
    /** The tuner's first reading takes a whole 2048-sample window, each later one 512 more. */
    static final int WINDOW = 2048, HOP = 512;

    private short[] samples = new short[0];
    private int position;
    private double phase;
    private boolean starved;

    /** Adds enough of a tone (0 Hz for silence) for that many more tuner readings. */
    synchronized void play(double hz, int readings) {
        // Only the first play adds WINDOW - HOP, so the first reading has a full window: 10
        // readings give 1536 + 5120 = 6656 samples.
        int count = readings * HOP + (samples.length == 0 ? WINDOW - HOP : 0);
        int start = samples.length;
        samples = Arrays.copyOf(samples, start + count);
        for (int i = start; i < samples.length; i++) {
            // Phase carries over between plays so a change of tone has no jump; 12000 stays inside
            // the short range.
            samples[i] = (short) Math.round(12000 * Math.sin(phase));
            phase += 2 * Math.PI * hz / RATE;
        }
        // awaitHeard then waits for these new samples to be read.
        starved = false;
    }

    /** Waits until the tuner has read and handled everything played, then runs its UI updates. */
    void awaitHeard() throws InterruptedException {
        synchronized (this) {
            long end = System.currentTimeMillis() + 10000;
            while (!starved && System.currentTimeMillis() < end) {
                wait(20);
            }
        }
        TestApp.idle();
    }

    @Override
    public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        if (position == samples.length) {
            // Waits 20 ms and returns 0 rather than signalling end of input, so the tuner keeps
            // polling for the next play.
            starved = true;
            notifyAll();
            try {
                wait(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return 0;
        }
        int count = Math.min(size / 2, samples.length - position);
        for (int i = 0; i < count; i++) {
            short sample = samples[position++];
            buffer[offset + 2 * i] = (byte) sample;
            buffer[offset + 2 * i + 1] = (byte) (sample >> 8);
        }
        return count * 2;
    }
}
