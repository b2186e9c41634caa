/*
 * Drives the fingering and chord note screens through the navigation activity, clicking views and
 * draining the main looper with the TestApp helpers. The fingering test reads the carousel
 * pickers' items and picks a note, modulation and capo. It then compares the drawn fretboard pixel
 * for pixel with a BigFretboardView set to the expected shape, and probes single finger dots. The
 * other tests step through chords and round-trip through the selector activity, feeding its result
 * back by hand. They also check that instructions open by themselves only once, and host
 * ChordFragment directly. Static helpers draw views into bitmaps and find chords in ChordFactory
 * by flat spelling and modulation.
 */
package digital.am.kyserandroidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import digital.am.kyserandroidapp.chordchart.ChordFragment;
import digital.am.kyserandroidapp.chordfingering.FingeringInstructionActivity;
import digital.am.kyserandroidapp.chordnote.ChordSelectorActivity;
import digital.am.kyserandroidapp.chordnote.NoteInstructionActivity;
import digital.am.kyserandroidapp.support.BigFretboardView;
import digital.am.kyserandroidapp.support.Chord;
import digital.am.kyserandroidapp.support.ChordFactory;
import digital.am.kyserandroidapp.support.MiniFretboardView;
import digital.am.kyserandroidapp.support.carousel.CarouselPicker;

import static digital.am.kyserandroidapp.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChordScreensTest {

    @Test
    public void fingeringShowsTheShapeForTheChosenChordUnderTheCapo() {
        NavigationActivity activity = launch();
        click(activity, R.id.fingeringBtn);
        ViewPager notes = activity.findViewById(R.id.notePicker);
        ViewPager modulations = activity.findViewById(R.id.modulationPicker);
        // Items are placed by each page's tag, not by child order, so the order the pager keeps
        // its pages in does not matter.
        assertEquals(Arrays.asList("C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B"), pickerItems(notes));
        assertEquals(Arrays.asList("major", "minor", "maj7"), pickerItems(modulations));
        // A picker made in code shows three items, as the modulation picker from the layout.
        CarouselPicker inCode = new CarouselPicker(activity);
        // The in-code picker is given the same exact width as the layout's picker; the raw 0
        // height is an UNSPECIFIED spec, so only the width can feed its page margin.
        inCode.measure(View.MeasureSpec.makeMeasureSpec(modulations.getMeasuredWidth(), View.MeasureSpec.EXACTLY), 0);
        assertEquals(modulations.getPageMargin(), inCode.getPageMargin());

        // Index 2 is D and index 1 is minor in the lists asserted above.
        notes.setCurrentItem(2);
        modulations.setCurrentItem(1);
        chooseCapo(activity, R.id.capoSelection2);
        assertEquals("CAPO ON 2ND FRET", text(activity, R.id.capoSelectBtn));

        // D minor under a capo on the 2nd fret is played as the C minor shape: a barre on row 1
        // over strings 2-6, row 3 on strings 3 and 4, row 2 on string 5.
        View fretboard = activity.findViewById(R.id.fretboard);
        Bitmap shown = draw(fretboard);
        BigFretboardView expected = new BigFretboardView(activity);
        // The expected view is laid out at the fretboard's own size because Bitmap.sameAs needs
        // equal dimensions as well as equal pixels.
        expected.setState(chord("C", "minor"), 2);
        expected.layout(0, 0, fretboard.getWidth(), fretboard.getHeight());
        assertTrue(shown.sameAs(draw(expected)));
        // Each pair is {string, row}; the barre is probed at strings 2, 4 and 6, the single
        // fingers at their own spots.
        for (int[] dot : new int[][] {{2, 1}, {4, 1}, {6, 1}, {3, 3}, {4, 3}, {5, 2}}) {
            assertTrue(Arrays.toString(dot), isFingerDot(shown, dot[0], dot[1]));
        }
        // Spots that must stay bare: string 1 beside the barre, strings 2 and 6 on row 3, and row
        // 4.
        for (int[] empty : new int[][] {{1, 1}, {2, 3}, {6, 3}, {5, 4}}) {
            assertFalse(Arrays.toString(empty), isFingerDot(shown, empty[0], empty[1]));
        }

        // C under the same capo wraps below the lowest root to the B♭ minor shape.
        notes.setCurrentItem(0);
        // The expected view keeps the size it was laid out at above, so it can be reused for the
        // second comparison.
        expected.setState(chord("B♭", "minor"), 2);
        assertTrue(draw(fretboard).sameAs(draw(expected)));
    }

    @Test
    public void chordNoteStepsWrapsSpellsTheSoundingRootAndPicksFromTheGrid() {
        NavigationActivity activity = launch();
        click(activity, R.id.chordBtn);
        assertEquals("C MAJOR", text(activity, R.id.noteName));
        click(activity, R.id.fingeringNextBtn);
        assertEquals("C MINOR", text(activity, R.id.noteName));
        // Two steps back from C minor go past C major to the last chord, B maj7, so stepping wraps
        // at both ends.
        click(activity, R.id.fingeringPrevBtn);
        click(activity, R.id.fingeringPrevBtn);
        // The change button names the fingered shape, while noteName names the sounding chord.
        assertEquals("B MAJ7", text(activity, R.id.changeFingeringBtn));
        click(activity, R.id.fingeringNextBtn);

        chooseCapo(activity, R.id.capoSelection3);
        // A capo on the 3rd fret raises the sounding root by three semitones: the C shape sounds
        // E♭, shown with both spellings.
        assertEquals("E♭ / D♯ MAJOR", text(activity, R.id.noteName));
        assertEquals("C MAJOR", text(activity, R.id.changeFingeringBtn));

        ShadowActivity shadow = shadowOf(activity);
        click(activity, R.id.changeFingeringBtn);
        // The selector was only requested for a result, so the test builds it from that intent
        // itself.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        ChordSelectorActivity selector = Robolectric.buildActivity(ChordSelectorActivity.class, request).setup().get();
        idle();
        GridView grid = selector.findViewById(R.id.chordGrid);
        // 36 cells are 12 roots times the three modulations.
        assertEquals(36, grid.getAdapter().getCount());
        // Cells run by root, then by modulation: index 4 = 1 × 3 + 1 is root D♭, modulation minor.
        View cell = grid.getChildAt(4);
        assertTrue(cell.findViewById(R.id.fretboard) instanceof MiniFretboardView);
        assertEquals("D♭ minor", text(cell, R.id.noteName));
        grid.performItemClick(cell, 4, 0);
        assertTrue(selector.isFinishing());
        // Handing the selector's result code and intent back runs the navigation activity's result
        // handling.
        shadow.receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle();
        assertEquals("D♭ MINOR", text(activity, R.id.changeFingeringBtn));
        // The D♭ shape under the capo on the 3rd fret sounds E: D♭ plus three semitones.
        assertEquals("E MINOR", text(activity, R.id.noteName));

        click(activity, R.id.changeFingeringBtn);
        request = shadow.getNextStartedActivityForResult().intent;
        ChordSelectorActivity closed = Robolectric.buildActivity(ChordSelectorActivity.class, request).setup().get();
        // Closing without picking a chord leaves the fingered chord as it was, as the assertion
        // below checks.
        clickText(closed, "Close");
        assertTrue(closed.isFinishing());
        shadow.receiveResult(request, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        idle();
        assertEquals("D♭ MINOR", text(activity, R.id.changeFingeringBtn));
    }

    @Test
    public void instructionsOpenOnceByThemselvesAndAgainFromTheButton() throws Exception {
        NavigationActivity activity = launch();
        click(activity, R.id.fingeringBtn);
        // The first visit to each of the two screens starts its instruction activity on its own.
        assertEquals(FingeringInstructionActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        click(activity, R.id.chordBtn);
        Intent noteHelp = nextStartedActivity();
        assertEquals(NoteInstructionActivity.class.getName(), noteHelp.getComponent().getClassName());
        click(activity, R.id.fingeringBtn);
        click(activity, R.id.chordBtn);
        // Returning to either screen starts nothing more.
        assertNull(nextStartedActivity());

        // The button opens the instructions of the screen now shown, which is the chord note
        // screen.
        click(activity, R.id.instructionsBtn);
        Intent again = nextStartedActivity();
        assertEquals(NoteInstructionActivity.class.getName(), again.getComponent().getClassName());

        Activity noteInstructions = Robolectric.buildActivity(NoteInstructionActivity.class, again).setup().get();
        // The WebView's loaded data must equal the raw asset text, so the HTML reaches the view
        // unchanged.
        assertEquals(asset(activity, "note-instructions.html"),
                shadowOf((android.webkit.WebView) noteInstructions.findViewById(R.id.instructionContent)).getLastLoadDataWithBaseURL().data);
        clickText(noteInstructions, "Close");
        assertTrue(noteInstructions.isFinishing());

        // Built without an intent; it still loads its own asset.
        Activity fingeringInstructions = Robolectric.buildActivity(FingeringInstructionActivity.class).setup().get();
        assertEquals(asset(activity, "fingering-instructions.html"),
                shadowOf((android.webkit.WebView) fingeringInstructions.findViewById(R.id.instructionContent)).getLastLoadDataWithBaseURL().data);
        clickText(fingeringInstructions, "Close");
        assertTrue(fingeringInstructions.isFinishing());
    }

    @Test
    public void chordFragmentTogglesBetweenFingeringAndNoteWhenHosted() {
        NavigationActivity activity = launch();
        ChordFragment chordFragment = new ChordFragment();
        // commitNow runs the transaction at once, so the fragment's view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainView, chordFragment).commitNow();
        idle();
        View root = chordFragment.getView();
        assertNotNull(root.findViewById(R.id.notePicker));
        // The selected toggle button carries a background; the unselected one has none, as the
        // later asserts show.
        assertNotNull(root.findViewById(R.id.fingeringBtn).getBackground());

        root.findViewById(R.id.noteBtn).performClick();
        idle();
        // The picker is gone once the note view replaces the fingering view inside the fragment.
        assertNull(root.findViewById(R.id.notePicker));
        assertEquals("C MAJOR", text(root, R.id.noteName));
        assertNull(root.findViewById(R.id.fingeringBtn).getBackground());

        root.findViewById(R.id.fingeringBtn).performClick();
        idle();
        assertNotNull(root.findViewById(R.id.notePicker));
        // Clears earlier started activities so the next read is the one this click starts.
        skipStartedActivities();
        root.findViewById(R.id.instructionsBtn).performClick();
        assertEquals(FingeringInstructionActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        click(activity, R.id.metronomeBtn);
        // Picking another tab replaces the fragment in the main view, which removes this one.
        assertFalse(chordFragment.isAdded());
    }

    private static List<String> pickerItems(ViewGroup picker) {
        // Sized by the attached pages; each tag must be a distinct index below that count, or the
        // cast or store fails or a slot stays null.
        String[] items = new String[picker.getChildCount()];
        for (int i = 0; i < items.length; i++) {
            View page = picker.getChildAt(i);
            items[(Integer) page.getTag()] = ((TextView) page.findViewById(R.id.tv)).getText().toString().trim();
        }
        return Arrays.asList(items);
    }

    private static void chooseCapo(Activity activity, int id) {
        click(activity, R.id.capoSelectBtn);
        // Runs the capo menu item as if tapped, without showing the popup.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static Chord chord(String root, String modulation) {
        for (Chord chord : ChordFactory.getInstance().getChords()) {
            // Matches on the flat spelling, so "D♭" finds a chord and "C♯" does not; the loop
            // returns null when nothing matches.
            if (chord.baseNote.asFlat().equals(root) && chord.modulation.equals(modulation)) {
                return chord;
            }
        }
        return null;
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Whether the big fretboard shows a white finger dot on that string (1-6) and diagram row
     * (1-4): its board leaves 12% of the width at each side for numbers and splits into six
     * string slots and four fret rows; the dot is checked just above its centre, clear of its
     * number.
     */
    private static boolean isFingerDot(Bitmap board, int string, int row) {
        int width = board.getWidth();
        float margin = Math.round(width * 0.12f);
        float boardWidth = width - 2 * margin;
        float fretHeight = Math.round(boardWidth * 0.03f);
        // Four rows share the height plus one fret line; for an 800-pixel height each row is (800
        // + 16) / 4 = 204.
        float rowHeight = (board.getHeight() + fretHeight) / 4;
        float x = margin + boardWidth / 6 * (string - 0.5f);
        // Row 1 on that 800-pixel board: -8 + 204 × 0.5 - 25.2 = 68.8, rounded to 69.
        float y = -fretHeight / 2 + rowHeight * (row - 0.5f) - width * 0.035f;
        // Only fully opaque white counts; anti-aliased or tinted pixels do not.
        return board.getPixel(Math.round(x), Math.round(y)) == 0xffffffff;
    }

    private static String asset(Activity activity, String name) throws Exception {
        // The whole asset is read as UTF-8, and try-with-resources closes the stream.
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
