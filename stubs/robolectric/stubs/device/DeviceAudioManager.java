/*
 * Stand-in for the device's audio output settings under Robolectric, whose AudioManager reports
 * none: the output sample rate and buffer size that a phone gives MetronomeSoundGenerator.
 */
package stubs.device;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class DeviceAudioManager extends ShadowAudioManager {
    public static final int SAMPLE_RATE = 48000;
    public static final int FRAMES_PER_BUFFER = 240;

    @Implementation
    protected String getProperty(String key) {
        // Fixed values; a real AudioManager reports the device's own.
        switch (key) {
            case AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE:
                return String.valueOf(SAMPLE_RATE);
            case AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER:
                return String.valueOf(FRAMES_PER_BUFFER);
            default:
                return null;
        }
    }
}
