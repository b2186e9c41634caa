/*
 * Stand-in for the device's audio output under Robolectric, whose AudioTrack drops short[]
 * samples at once: it takes them at the track's sample rate, as a playing device does, and hands
 * them on as 16-bit little-endian bytes to ShadowAudioTrack's data listeners.
 */
package stubs.device;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

@Implements(AudioTrack.class)
public class DeviceAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long startNanos;
    private long framesWritten;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking) / 2;
        // Paces every write, even non-blocking ones; a real AudioTrack returns at once from
        // WRITE_NON_BLOCKING.
        waitForPlayback(written);
        return written;
    }

    /** Blocks until the frames written so far would have played since the first write. */
    private void waitForPlayback(int frames) {
        if (framesWritten == 0) {
            startNanos = System.nanoTime();
        }
        framesWritten += frames;
        long due = startNanos + TimeUnit.SECONDS.toNanos(framesWritten) / track.getSampleRate();
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
