/*
 * Drives the tuner screen under Robolectric, with a fake microphone feeding synthetic tones. The
 * tests read the note label, the pointer rotation, the check mark and the colour drawn at the
 * centre of seven dots. Each test launches the activity, opens the tuner, and then returns home so
 * the audio thread ends. hear() appends enough tone for a given number of tuner readings and
 * blocks until the microphone is drained and the UI work has run. Assertions made after it
 * therefore see the state after exactly those readings. Offsets are built as 440·2^(cents/1200)
 * and checked at 2.55 degrees of rotation per cent.
 */
package digital.am.kyserandroidapp.tuner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.metronome.MetronomeControl;

import static digital.am.kyserandroidapp.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerTest {
    /**
     * The microphone keeps its samples and phase across hear calls, so one tone follows another
     * without a jump.
     */
    private final Microphone microphone = new Microphone();
    /**
     * Set by the create listener when the app makes its MediaPlayer, and stays null until then.
     */
    private ShadowMediaPlayer ding;
    private NavigationActivity activity;

    @Before
    public void openTuner() {
        ShadowAudioRecord.setSource(microphone);
        // Registers the ding resource's URI so the shadow player has media info to load for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://digital.am.kyserandroidapp/"
                + R.raw.correct_ding_short), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> ding = shadow);
        activity = launch();
        click(activity, R.id.tunerBtn);
    }

    @After
    public void leaveTuner() {
        // Going home leaves the tuner, and idle runs the resulting work before the next test
        // starts.
        activity.showHome(null);
        idle();
    }

    @Test
    public void anInTuneAShowsTheNoteThePointerAtZeroAndTheMiddleDotGood() throws Exception {
        hear(440, 10);
        assertEquals("A", text(activity, R.id.frequencyLabel));
        View pointer = activity.findViewById(R.id.dialPointer);
        assertEquals(View.VISIBLE, pointer.getVisibility());
        // A tolerance of 8 degrees is about three cents.
        assertEquals(0, pointer.getRotation(), 8);
        int good = color(R.color.colorTunerDotGood);
        assertArrayEquals(new int[] {0, 0, 0, good, 0, 0, 0}, dotColors());
    }

    @Test
    public void offsetsLightDotsOnTheirSideAndTurnThePointerUpToTheDialEdge() throws Exception {
        int major = color(R.color.colorTunerDotMajor);
        View pointer = activity.findViewById(R.id.dialPointer);

        // +25 cents expects 63.75 degrees, with three dots lit on the right side.
        hear(440 * Math.pow(2, 25 / 1200.0), 10);
        assertArrayEquals(new int[] {0, 0, 0, major, major, major, 0}, dotColors());
        assertEquals(25 * 2.55, pointer.getRotation(), 8);

        // 13 readings: the first three windows still overlap the previous tone, which leaves ten
        // of the new tone alone.
        hear(440 * Math.pow(2, -25 / 1200.0), 13);
        assertArrayEquals(new int[] {0, major, major, major, 0, 0, 0}, dotColors());
        assertEquals(-25 * 2.55, pointer.getRotation(), 8);

        hear(440 * Math.pow(2, 45 / 1200.0), 13);
        assertEquals("A", text(activity, R.id.frequencyLabel));
        // +45 cents would be 114.75 degrees, but the pointer is held exactly at the 102-degree
        // dial edge, and all four right-side dots turn severe.
        assertEquals(102, pointer.getRotation(), 0.01);
        int severe = color(R.color.colorTunerDotSevere);
        assertArrayEquals(new int[] {0, 0, 0, severe, severe, severe, severe}, dotColors());
    }

    @Test
    public void notesAreNamedWithFlats() throws Exception {
        hear(466.16, 10);
        // 466.16 Hz is a semitone above A4, and it is named with a flat, not as A♯.
        assertEquals("B♭", text(activity, R.id.frequencyLabel));
        hear(277.18, 13);
        assertEquals("D♭", text(activity, R.id.frequencyLabel));
    }

    @Test
    public void aCAFewCentsFlatIsNamedCOnTheFlatSide() throws Exception {
        // C3 two cents flat: in tune, though it folds to just under the table's lowest C.
        hear(130.66, 10);
        assertEquals("C", text(activity, R.id.frequencyLabel));
        // Two cents flat is -5.1 degrees, checked with 2 degrees of slack.
        assertEquals(-2 * 2.55, activity.findViewById(R.id.dialPointer).getRotation(), 2);
        int good = color(R.color.colorTunerDotGood);
        assertArrayEquals(new int[] {0, 0, 0, good, 0, 0, 0}, dotColors());
    }

    @Test
    public void aNewNoteShowsOnlyOnceTheLastNotesReadingsHaveLeftTheLastTen() throws Exception {
        hear(174.61, 10);
        assertEquals("F", text(activity, R.id.frequencyLabel));
        // The first three readings of C a fourth below still hear F in their window.
        hear(130.81, 3);
        // F and C spread too far to agree while both are among the last ten readings.
        for (int reading = 4; reading <= 12; reading++) {
            hear(130.81, 1);
            // Readings 4 to 12 still share the last ten with windows that heard F.
            assertEquals("", text(activity, R.id.frequencyLabel));
        }
        // At reading 13 of C the last ten are readings 4 to 13, all pure C.
        hear(130.81, 1);
        assertEquals("C", text(activity, R.id.frequencyLabel));
    }

    @Test
    public void twelveInTuneReadingsLockWithADingUntilTheToneGoesOutOfTune() throws Exception {
        View check = activity.findViewById(R.id.checkMark);
        View pointer = activity.findViewById(R.id.dialPointer);
        // Ten in-tune readings of G, a note no other test plays, start the lock count afresh.
        hear(392, 10);
        assertEquals(View.INVISIBLE, check.getVisibility());

        int inTune = 0;
        // Takes at most 30 single readings and stops once the check mark shows. A reading counts
        // when it shows A within 3.5 cents of zero, which is 8.925 degrees.
        for (int reading = 0; reading < 30 && check.getVisibility() != View.VISIBLE; reading++) {
            hear(440, 1);
            if (text(activity, R.id.frequencyLabel).equals("A") && Math.abs(pointer.getRotation()) <= 3.5 * 2.55) {
                inTune++;
            }
        }
        // The lock comes on the twelfth in-tune reading, and the loop stops right there.
        assertEquals(12, inTune);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, ding.getState());

        double outOfTune = 440 * Math.pow(2, 15 / 1200.0);
        // 15 cents sharp: two readings keep the lock, while ten in all release it.
        hear(outOfTune, 2);
        assertEquals(View.VISIBLE, check.getVisibility());
        hear(outOfTune, 8);
        assertEquals(View.INVISIBLE, check.getVisibility());
    }

    @Test
    public void silenceClearsTheNoteAndHidesThePointer() throws Exception {
        hear(440, 10);
        // The first three readings of silence still hear the tone: three confident readings hold it.
        hear(0, 10);
        assertEquals("A", text(activity, R.id.frequencyLabel));
        hear(0, 1);
        // One more silent reading clears the label, hides the pointer and leaves every dot as an
        // outline.
        assertEquals("", text(activity, R.id.frequencyLabel));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dialPointer).getVisibility());
        assertArrayEquals(new int[7], dotColors());
    }

    @Test
    public void aDotMeterShowsItsCentsAndKeepsShowingWhenItsViewIsMadeAgain() {
        // The meter is built directly at +25 cents, so its dots are checked without any audio.
        TunerDotMeterFragment meter = TunerDotMeterFragment.newInstance(25);
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().replace(R.id.mainView, meter).commitNow();
        idle();
        int major = color(R.color.colorTunerDotMajor);
        assertArrayEquals(new int[] {0, 0, 0, major, major, major, 0}, dotColors());

        // Detaching and reattaching recreates the fragment's view, and the new view must still
        // show the later status of -25.
        fragments.beginTransaction().detach(meter).commitNow();
        fragments.beginTransaction().attach(meter).commitNow();
        meter.setStatus(true, -25);
        idle();
        assertArrayEquals(new int[] {0, major, major, major, 0, 0, 0}, dotColors());
    }

    @Test
    public void theMetronomeIsMutedWhileListeningAndTheAudioThreadStopsOnLeaving() throws Exception {
        assertTrue(MetronomeControl.getInstance().getState().isMuted());
        assertTrue(listening());

        click(activity, R.id.metronomeBtn);
        assertFalse(MetronomeControl.getInstance().getState().isMuted());
        // The audio thread ends asynchronously, so await polls until it stops or the 2000 limit
        // passes.
        await(() -> !listening(), 2000);
        assertFalse(listening());
    }

    private void hear(double hz, int readings) throws InterruptedException {
        microphone.play(hz, readings);
        microphone.awaitHeard();
    }

    private static boolean listening() {
        // Finds the tuner's audio thread by its name among all live threads.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().equals("Audio Dispatcher"));
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /** The colour at the centre of each dot as drawn: 0 where it is only an outline. */
    private int[] dotColors() {
        int[] ids = {R.id.tunerDot0, R.id.tunerDot1, R.id.tunerDot2, R.id.tunerDot3, R.id.tunerDot4,
                R.id.tunerDot5, R.id.tunerDot6};
        int[] colors = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View dot = activity.findViewById(ids[i]);
            // Each dot is drawn into its own bitmap and its centre pixel is read. An outlined dot
            // leaves that pixel transparent, which reads as 0.
            Bitmap bitmap = Bitmap.createBitmap(dot.getWidth(), dot.getHeight(), Bitmap.Config.ARGB_8888);
            dot.draw(new Canvas(bitmap));
            colors[i] = bitmap.getPixel(dot.getWidth() / 2, dot.getHeight() / 2);
        }
        return colors;
    }
}
