/*
 * Runs the metronome sound as an Android service that is both started and bound. Starting it
 * promotes it to the foreground with a notification, at most once per instance. Bound clients get
 * a MetronomeBinder, which pushes a whole MetronomeState and registers a beat callback. Starting
 * playback builds a new MetronomeSoundGenerator and runs its loop on a fresh thread, and stopping
 * kills it. Tempo and mute live in fields here, so they outlast any one generator and are applied
 * to the next.
 */
package digital.am.kyserandroidapp.metronome;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;

public class MetronomeService extends Service {
    private MetronomeSoundGenerator generator;
    /**
     * The last requested settings are kept even while no generator exists, so a later start uses
     * them.
     */
    private boolean isPlaying = false;
    private int tempo = 135;
    private boolean isMuted = false;
    /**
     * This is read on every beat through executeBeatHandler, so a handler registered after
     * playback has started still takes effect.
     */
    private Runnable beatHandler = null;
    private final IBinder binder = new MetronomeBinder();

    private static final int SERVICE_NOTIFICATION_ID = 1;

    /**
     *
     * Tracks whether the service has already been promoted to the foreground,
     * so the promotion only happens once.
     *
     */
    private boolean isForeground = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        promoteToForegroundIfNotAlready();
        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
    }

    public void setIsPlaying(boolean isPlaying) {
        // A repeated value does nothing, so a setState call with an unchanged play flag neither
        // restarts the sound nor creates a second generator.
        if (this.isPlaying == isPlaying) {
            return;
        }

        this.isPlaying = isPlaying;

        if (this.isPlaying == true) {
            // Each start needs a new generator, because kill stops and releases that generator's
            // AudioTrack.
            generator = new MetronomeSoundGenerator(getAudioManager());
            // This must come before the thread starts: samplesBetweenTicks stays zero until
            // setTempo runs, and then every sample would count as a beat.
            generator.setTempo(tempo);
            generator.setIsMuted(isMuted);
            generator.setBeatHandler(() -> executeBeatHandler());
            // The loop only ends when kill sets its flag, and it blocks on track writes, so it
            // gets its own thread.
            new Thread(generator.getProcess()).start();
        } else {
            if (generator != null) {
                generator.kill();
            }
            generator = null;
        }
    }

    public void setTempo(int tempo) {
        // The value is stored first so that it carries over to the next generator even when
        // nothing is playing.
        this.tempo = tempo;
        if (generator != null) {
            generator.setTempo(tempo);
        }
    }

    public void setIsMuted(boolean isMuted) {
        this.isMuted = isMuted;
        if (generator != null) {
            generator.setIsMuted(isMuted);
        }
    }

    private void executeBeatHandler() {
        if (beatHandler != null) {
            beatHandler.run();
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void promoteToForegroundIfNotAlready() {
        if (isForeground) {
            return;
        } else {
            // The flag is set before the notification is built, so later onStartCommand calls
            // return at once.
            isForeground = true;
        }

        Intent notificationIntent = new Intent(this, NavigationActivity.class);
        // Tapping the notification opens NavigationActivity on the metronome tab.
        notificationIntent.putExtra(NavigationActivity.ACTIVE_TAB, NavigationActivity.Screen.METRONOME);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("Kyser Metronome")
                .setContentText("Playing now")
                .setSmallIcon(R.drawable.status_bar_metronome_icon)
                .setTicker("Some ticker text here!")
                .setContentIntent(pendingIntent)
        ;

        startForeground(
                SERVICE_NOTIFICATION_ID,
                builder.build()
        );
    }

    class MetronomeBinder extends Binder {
        /**
         * Play is applied first, so a start picks up the previously stored tempo and mute, and the
         * two setters after it then update the live generator.
         */
        void setState(MetronomeState state) {
            setIsPlaying(state.isPlaying());
            setTempo(state.getTempo());
            setIsMuted(state.isMuted());
        }

        void registerBeatHandler(Runnable handler) {
            // This replaces any earlier handler, and null stops the callbacks.
            beatHandler = handler;
        }
    }
}
