/*
 * A chord fingering loaded by ChordFactory: the root note, a modulation name, a fret offset,
 * finger placements and unplayed strings. Chords sort by root note and then by modulation, so a
 * sorted list groups each root together.
 */
package digital.am.kyserandroidapp.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Chord implements Comparable<Chord> {
    public Note baseNote;
    public String modulation;
    public int fretOffset;
    public Integer[] unplayedStrings;
    public FingerPosition[] fingers;

    Chord(Note baseNote, String modulation, int fretOffset, FingerPosition[] fingers, Integer[] unplayedStrings) {
        this.baseNote = baseNote;
        this.modulation = modulation;
        this.fretOffset = fretOffset;
        this.fingers = fingers;
        this.unplayedStrings = unplayedStrings;
    }

    /**
     * Returns, for example, "C# minor", or the flat spelling of the note when useFlats is set.
     */
    public String shortName(boolean useFlats) {
        String noteName = useFlats ? baseNote.asFlat() : baseNote.asSharp();
        return String.format("%s %s", noteName, modulation);
    }

    @Override
    public int compareTo(Chord that) {
        // Compare base notes first.
        if (!this.baseNote.equals(that.baseNote)) {
            return this.baseNote.compareTo(that.baseNote);
        }

        // Custom sorting for modulations: major sorts before minor,
        // which sorts before maj7.
        List<String> characterizations = new ArrayList<>(Arrays.asList(
                "maj7", "minor", "major"
        ));
        // indexOf gives maj7 0, minor 1, major 2 and any other name -1, and subtracting in reverse
        // puts major before minor before maj7, with other names last; for example, this major
        // against that minor gives 1 - 2 = -1.
        int thisModIndex = characterizations.indexOf(this.modulation);
        int thatModIndex = characterizations.indexOf(that.modulation);

        return thatModIndex - thisModIndex;
    }
}
