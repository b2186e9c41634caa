/*
 * Tests the metronome through the navigation screen with its real audio thread. A Robolectric
 * audio listener collects the samples written to the AudioTrack, and TestApp.await waits in
 * wall-clock time while draining the main looper. Setup registers the listener and opens the
 * metronome tab; teardown stops playback on the shared MetronomeControl and removes the listener.
 * The tests cover tick spacing and the ring's flash, and tempo set by steps, taps and the dial
 * knob. They also cover the status bar on other screens, the foreground service's notification and
 * silence while the tuner is shown.
 */
package digital.am.kyserandroidapp.metronome;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.time.Duration;
import java.util.List;

import digital.am.kyserandroidapp.AboutActivity;
import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;
import stubs.device.DeviceAudioManager;

import static android.os.Looper.getMainLooper;
import static digital.am.kyserandroidapp.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {
    /**
     * Samples per beat at the starting tempo of 135: SAMPLE_RATE / 2.25, so 48000 samples a second
     * would give round(21333.3) = 21333.
     */
    private static final int BEAT_AT_135 = Math.round(DeviceAudioManager.SAMPLE_RATE / (135 / 60.0f));

    private final Speaker speaker = new Speaker();
    private NavigationActivity activity;

    @Before
    public void openMetronome() {
        // Registered before launch so no written samples are missed.
        ShadowAudioTrack.addAudioDataListener(speaker);
        activity = launch();
        click(activity, R.id.metronomeBtn);
    }

    @After
    public void stopPlaying() {
        // Playback state lives on the MetronomeControl singleton, so it is stopped here rather
        // than left to the activity.
        MetronomeControl.getInstance().setPlaying(false);
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    @Test
    public void playTicksOnEveryBeatAndFlashesTheRingUntilPaused() throws Exception {
        click(activity, R.id.playPauseBtn);
        // Waits for more than two beats of samples plus a margin, or gives up after five seconds.
        await(() -> speaker.size() > 2 * BEAT_AT_135 + 1000, 5000);

        List<Integer> ticks = speaker.tickStarts(0);
        assertTrue(ticks.size() >= 2);
        // Consecutive ticks must be exactly one beat apart, counted in samples.
        assertEquals(BEAT_AT_135, ticks.get(1) - ticks.get(0));

        View ring = activity.findViewById(R.id.flashCircle);
        int active = activity.getResources().getColor(R.color.colorMetronomeRingActive);
        int inactive = activity.getResources().getColor(R.color.colorMetronomeRingInactive);
        assertEquals(new PorterDuffColorFilter(active, PorterDuff.Mode.MULTIPLY), ring.getBackground().getColorFilter());
        // idleFor moves the looper's clock on, so the ring's return to inactive needs no real
        // wait.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.MULTIPLY), ring.getBackground().getColorFilter());

        click(activity, R.id.playPauseBtn);
        int atPause = speaker.size();
        // After pausing, the track reads uninitialized, as an AudioTrack does once released.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, speaker.track.getState());
        Thread.sleep(300);
        // At most one buffer already in flight may still arrive after the pause.
        assertTrue(speaker.size() - atPause <= DeviceAudioManager.FRAMES_PER_BUFFER);
    }

    @Test
    public void stepsTapAndKnobSetTheTempoWithin30To240() throws Exception {
        click(activity, R.id.stepUpBtn);
        // Each step moves the tempo by 1 from 135.
        assertEquals("136", text(activity, R.id.tempoValue));
        click(activity, R.id.stepDownBtn);
        click(activity, R.id.stepDownBtn);
        assertEquals("134", text(activity, R.id.tempoValue));

        // Four taps half a second apart: the tempo follows the mean of their three intervals.
        long first = System.nanoTime(), last = first;
        for (int i = 0; i < 4; i++) {
            if (i > 0) {
                Thread.sleep(500);
                last = System.nanoTime();
            }
            click(activity, R.id.tapBtn);
        }
        // Three intervals over last - first nanoseconds: 60 × 3e9 / 1.5e9 = 120 BPM; sleep overrun
        // only lowers it, hence the range and the ±2 tolerance.
        int expected = (int) (60 * 3e9 / (last - first));
        assertTrue(expected > 100 && expected <= 120);
        assertEquals(expected, MetronomeControl.getInstance().getState().getTempo(), 2);

        // The dial runs clockwise from the bottom: left of centre is 90 degrees, 77 BPM.
        dragKnobTo(-100, 0);
        assertEquals("77", text(activity, R.id.tempoValue));
        // A finger held still on the turned knob keeps the tempo; a drag from it lands where it ends.
        float[] knob = centreInWindow(R.id.draggableKnob);
        // A press and release at the knob's own centre leaves the angle, and so the tempo, as it
        // was.
        dragKnobToWindowPoint(knob[0], knob[1]);
        assertEquals("77", text(activity, R.id.tempoValue));
        // A point 10 degrees further round, above the left, raises the tempo to 83.
        dragKnobTo(-100, -100 * (float) Math.tan(Math.toRadians(10)));
        assertEquals("83", text(activity, R.id.tempoValue));
        // Just right of the bottom (about 350 degrees) is past the top of the range.
        dragKnobTo(15, 100);
        assertEquals("240", text(activity, R.id.tempoValue));
        click(activity, R.id.stepUpBtn);
        // At the top of the range a step up changes nothing.
        assertEquals("240", text(activity, R.id.tempoValue));
        // Just left of the bottom (about 8 degrees) is below the range.
        dragKnobTo(-15, 100);
        assertEquals("30", text(activity, R.id.tempoValue));
        click(activity, R.id.stepDownBtn);
        // At the bottom of the range a step down changes nothing.
        assertEquals("30", text(activity, R.id.tempoValue));
    }

    @Test
    public void barShowsElsewhereWhileLeftPlayingAndPausesFromThere() {
        click(activity, R.id.playPauseBtn);
        // The metronome screen shows no status bar of its own.
        assertNull(activity.findViewById(R.id.statusLabel));

        click(activity, R.id.fingeringBtn);
        View bar = activity.findViewById(R.id.globalMetView);
        assertEquals("Playing", text(bar, R.id.statusLabel));
        assertEquals("135", text(bar, R.id.tempoLabel));
        // Found by id through the activity, this is the bar's play/pause button on the fingering
        // screen.
        click(activity, R.id.playPauseBtn);
        assertEquals("Paused", text(bar, R.id.statusLabel));
        assertFalse(MetronomeControl.getInstance().getState().isPlaying());

        skipStartedActivities();
        clickText(activity, "About");
        Intent about = nextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        idle();
        // A separately built activity shows the same paused state, read from the shared control.
        assertEquals("Paused", text(aboutActivity.findViewById(R.id.globalMetView), R.id.statusLabel));

        click(activity, R.id.metronomeBtn);
        assertNull(activity.findViewById(R.id.statusLabel));
    }

    @Test
    public void startedServiceGoesForegroundWithANotificationThatOpensTheMetronome() {
        Application app = RuntimeEnvironment.getApplication();
        // Launching in setup started the service; the test takes that intent from the
        // application's queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MetronomeService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1, which puts the service in the
        // foreground.
        MetronomeService service = Robolectric.buildService(MetronomeService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's pending intent must open the navigation activity on the metronome
        // tab.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();

        NavigationActivity opened = Robolectric.buildActivity(NavigationActivity.class, open).setup().get();
        idle();
        assertTrue(opened.findViewById(R.id.metronomeBtn).isSelected());
        assertNotNull(opened.findViewById(R.id.tempoValue));
    }

    @Test
    public void ticksAreSilentWhileTheTunerIsShown() throws Exception {
        click(activity, R.id.playPauseBtn);
        click(activity, R.id.tunerBtn);
        // The 100 ms pause lets buffers already queued drain, so only samples written on the tuner
        // screen are checked.
        Thread.sleep(100);
        int onTuner = speaker.size();
        await(() -> speaker.size() > onTuner + 2 * BEAT_AT_135, 5000);
        assertTrue(speaker.tickStarts(onTuner).isEmpty());

        click(activity, R.id.chordBtn);
        // After leaving the tuner, ticks are heard again.
        Thread.sleep(100);
        int offTuner = speaker.size();
        await(() -> speaker.size() > offTuner + 2 * BEAT_AT_135, 5000);
        assertFalse(speaker.tickStarts(offTuner).isEmpty());
    }

    /** Drags the knob from its centre to a point given relative to the ring's centre, in pixels. */
    private void dragKnobTo(float dx, float dy) {
        float[] ring = centreInWindow(R.id.flashCircle);
        // The ring's centre is the dial's centre, so dx and dy set the angle the knob is dragged
        // to.
        dragKnobToWindowPoint(ring[0] + dx, ring[1] + dy);
    }

    /** A finger pressed on the knob's centre and moved, through the window as a screen delivers it. */
    private void dragKnobToWindowPoint(float x, float y) {
        float[] knob = centreInWindow(R.id.draggableKnob);
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Events go through the decor view, so the knob gets them by normal hit-testing from its
        // centre.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, knob[0], knob[1], 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        // All three events share one timestamp; only their positions matter for the angle.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The centre of a view that the ring's parent holds, in window coordinates; turning keeps it. */
    private float[] centreInWindow(int id) {
        View view = activity.findViewById(id);
        int[] parent = new int[2];
        ((View) view.getParent()).getLocationInWindow(parent);
        // getX and getY include any translation, so the centre follows the knob as it is moved.
        return new float[] {parent[0] + view.getX() + view.getWidth() / 2f, parent[1] + view.getY() + view.getHeight() / 2f};
    }
}
