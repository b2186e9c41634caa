/*
 * Stores every 16-bit sample written to an AudioTrack, as the Robolectric shadow listener receives
 * it, in one growing array so tests can count samples and find where ticks begin after silence.
 * The writer and readers are synchronized because the audio thread appends while the test thread
 * reads.
 */
package digital.am.kyserandroidapp.metronome;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Keeps the 16-bit samples that the app writes to the audio output. */
class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
    private short[] samples = new short[1 << 16];
    private int size;
    volatile AudioTrack track;

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
        this.track = track;
        // Doubles capacity until the new samples fit: with 65536 slots, 65500 used and 100 new,
        // one doubling to 131072 suffices.
        while (size + audioData.length / 2 > samples.length) {
            samples = java.util.Arrays.copyOf(samples, samples.length * 2);
        }
        // An odd trailing byte is dropped, since length / 2 rounds down.
        ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, size, audioData.length / 2);
        size += audioData.length / 2;
    }

    synchronized int size() {
        return size;
    }

    /** Indexes from `from` on where a tick starts: sound after at least 100 silent samples. */
    synchronized List<Integer> tickStarts(int from) {
        List<Integer> starts = new ArrayList<>();
        // The silence count starts at zero, so sound at from itself, or after fewer than 100
        // scanned zeros, is not reported.
        int silent = 0;
        for (int i = from; i < size; i++) {
            if (samples[i] == 0) {
                silent++;
            } else {
                if (silent >= 100) {
                    starts.add(i - 1);
                }
                silent = 0;
            }
        }
        return starts;
    }
}
