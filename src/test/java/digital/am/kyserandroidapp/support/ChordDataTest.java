/*
 * Checks that the chord library holds 36 chords built from 12 notes and three modulations, and
 * that each chord's fingering really sounds its chord. The expected pitch set is the root
 * transposed by each interval of the modulation. For every played string, the highest fret row of
 * any finger covering it becomes an absolute fret through the chord's offset, and the open string
 * is transposed by it. Both sets are spelled with flats so that enharmonic names compare equal.
 */
package digital.am.kyserandroidapp.support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChordDataTest {
    /** Open strings 1 (low E, thickest) to 6 (high E). */
    private static final String[] OPEN_STRINGS = {"E", "A", "D", "G", "B", "E"};
    /**
     * Semitones above the root: for C major, 0, 4 and 7 give C, E and G.
     */
    private static final Map<String, int[]> INTERVALS = new HashMap<>();
    static {
        INTERVALS.put("major", new int[] {0, 4, 7});
        INTERVALS.put("minor", new int[] {0, 3, 7});
        INTERVALS.put("maj7", new int[] {0, 4, 7, 11});
    }

    @Test
    public void everyRootHasEachModulationAndEveryShapeSoundsItsChord() {
        List<Chord> chords = ChordFactory.getInstance().getChords();
        assertEquals(36, chords.size());
        assertEquals(12, ChordFactory.getInstance().getNotes().size());
        assertEquals(Arrays.asList("major", "minor", "maj7"), ChordFactory.getInstance().getModulations());

        for (Chord chord : chords) {
            assertNotNull(chord);
            Set<String> expected = new TreeSet<>();
            for (int interval : INTERVALS.get(chord.modulation)) {
                expected.add(chord.baseNote.transpose(interval).asFlat());
            }
            Set<String> sounding = new TreeSet<>();
            for (int string = 1; string <= 6; string++) {
                if (Arrays.asList(chord.unplayedStrings).contains(string)) {
                    continue;
                }
                // Row 0 means the string rings open. Where fingers overlap on a string, the
                // highest row wins, because the fret nearest the body is the one that sounds.
                int row = 0;
                for (FingerPosition finger : chord.fingers) {
                    assertTrue(finger.fret >= 1 && finger.fret <= 4);
                    if (finger.startString <= string && string <= finger.endString) {
                        row = Math.max(row, finger.fret);
                    }
                }
                // Rows count from the chord's fret offset: with fretOffset 3, row 1 is fret 3 and
                // row 4 is fret 6.
                int fret = row == 0 ? 0 : chord.fretOffset + row - 1;
                sounding.add(Note.createFrom(OPEN_STRINGS[string - 1]).transpose(fret).asFlat());
            }
            // TreeSets compare as sets, so doubled notes and order do not matter. The chord's
            // short name labels any failure.
            assertEquals(chord.shortName(true), expected, sounding);
        }
    }
}
