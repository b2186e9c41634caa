/*
 * Stand-in for TarsosDSP's Android input (package be.tarsos.dsp.io.android), which no registry
 * serves. Written from its one caller, TunerEngine: an AudioDispatcher that reads mono 16-bit PCM
 * from the default microphone through android.media.AudioRecord.
 */
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.UniversalAudioInputStream;

import java.io.InputStream;

public class AudioDispatcherFactory {

    /**
     * Starts recording at once; the dispatcher's stop() closes the stream, which stops and
     * releases the recorder.
     */
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minBufferBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // A buffer below the device minimum is raised here; TarsosDSP's own factory throws
        // IllegalArgumentException instead.
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferBytes, bufferSize * 2));
        record.startRecording();

        InputStream microphone = new InputStream() {
            @Override
            public int read() {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                int read = record.read(buffer, offset, length);
                return read < 0 ? -1 : read;
            }

            @Override
            public void close() {
                record.stop();
                record.release();
            }
        };
        TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        return new AudioDispatcher(new UniversalAudioInputStream(microphone, format), bufferSize, overlap);
    }
}
