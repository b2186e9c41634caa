/*
 * Loads chord fingerings from the fingerings.json asset into a process-wide singleton, sorts them,
 * and derives the distinct notes and modulations for selection lists. initialize must run before
 * getInstance, which returns null until then, and any later initialize call is ignored. A lookup
 * shifts the requested note down by the capo fret and scans the sorted list. Static helpers build
 * capo labels from "No capo" up to fret maxCapoPosition.
 */
package digital.am.kyserandroidapp.support;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChordFactory {
    private static ChordFactory instance;
    private List<Chord> chords;
    private List<Note> notes;
    private List<String> modulations;
    private Context context;
    private static int maxCapoPosition = 10;

    private ChordFactory(Context context) {
        this.chords = new ArrayList<>();
        this.notes = new ArrayList<>();
        this.modulations = new ArrayList<>();
        this.context = context;

        importChords();
        // Sorting happens before the options are built, so notes come out in Note order and
        // modulations in the order they first appear in the sorted list.
        Collections.sort(this.chords);

        generateCachedSelectionOptions();
    }

    public static void initialize(Context context) {
        // Only the first call's context is used.
        if (instance == null) {
            ChordFactory.instance = new ChordFactory(context);
        }
    }

    public static ChordFactory getInstance() {
        if (ChordFactory.instance == null) {
            return null;
        }

        return ChordFactory.instance;
    }

    public Chord getChordFor(String note, String modulation, int capoLocation) {
        Note noteObj = Note.createFrom(note);
        // A name that Note.createFrom does not turn into a Note gives null.
        if (noteObj == null) {
            return null;
        }

        // For example, capo 2 looks up the chord for noteObj.transpose(-2).
        Note noteObjForCapoPosition = noteObj.transpose(0 - capoLocation);
        return getChordFor(noteObjForCapoPosition, modulation);
    }

    /**
     * These getters return the internal lists themselves, so callers share them.
     */
    public List<Chord> getChords() {
        return chords;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public List<String> getModulations() {
        return modulations;
    }

    public static List<String> getCapoPositionLabels() {
        List<String> labels = new ArrayList<>();
        // The bound is inclusive, so there are 11 labels, for frets 0 to 10.
        for (int i = 0; i <= maxCapoPosition; i++) {
            labels.add(getCapoPositionLabel(i));
        }
        return labels;
    }

    public static String getCapoPositionLabel(int capoPosition) {
        if (capoPosition == 0) {
            return "No capo";
        } else {
            // For example, 3 gives "Capo on 3rd fret".
            return "Capo on " + ordinal(capoPosition) + " fret";
        }
    }

    private Chord getChordFor(Note note, String modulation) {
        // This returns the first match in sorted order, or null when there is none.
        for (Chord c : chords) {
            if (c.baseNote.equals(note) && c.modulation.equals(modulation)) {
                return c;
            }
        }
        return null;
    }

    private void importChords() {
        String jsonData;
        try {
            InputStream is = context.getAssets().open("fingerings.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The whole asset is read into one buffer and decoded as UTF-8.
            jsonData = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // If the read fails, the import stops, so chords, notes and modulations all stay
            // empty.
            return;
        }

        try {
            JSONArray jsonRootArray = new JSONArray(jsonData);

            // A JSON error at one element ends the loop, and the chords added before it remain.
            for (int i = 0; i < jsonRootArray.length(); i++) {
                JSONObject fingeringNode = jsonRootArray.getJSONObject(i);
                Chord latest = constructChord(fingeringNode);
                chords.add(latest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void generateCachedSelectionOptions() {
        for (Chord c : chords) {
            if (!notes.contains(c.baseNote)) {
                notes.add(c.baseNote);
            }

            if (!modulations.contains(c.modulation)) {
                modulations.add(c.modulation);
            }
        }
    }

    /**
     * Each node is expected to hold baseNote, modulation, fretOffset, unplayedStrings, and fingers
     * entries with finger, fret, startString and endString.
     */
    private Chord constructChord(JSONObject node) {
        try {
            String baseNote = node.getString("baseNote");
            String modulation = node.getString("modulation");
            int fretOffset = node.getInt("fretOffset");
            List<FingerPosition> fingers = new ArrayList<>();

            List<Integer> unplayedStrings = new ArrayList<>();
            JSONArray usArray = node.getJSONArray("unplayedStrings");
            for (int i = 0; i < usArray.length(); i++) {
                unplayedStrings.add(usArray.getInt(i));
            }

            JSONArray fpArray = node.getJSONArray("fingers");
            for (int i = 0; i < fpArray.length(); i++) {
                fingers.add(
                        constructFingerPosition(
                                fpArray.getJSONObject(i)
                        )
                );
            }

            return new Chord(
                    Note.createFrom(baseNote),
                    modulation,
                    fretOffset,
                    fingers.toArray(new FingerPosition[fingers.size()]),
                    unplayedStrings.toArray(new Integer[unplayedStrings.size()])
            );
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private FingerPosition constructFingerPosition(JSONObject node) {
        try {
            return new FingerPosition(
                    node.getInt("finger"),
                    node.getInt("fret"),
                    node.getInt("startString"),
                    node.getInt("endString")
            );
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String ordinal(int i) {
        String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        // Remainders 11, 12 and 13 take "th", and otherwise the last digit picks the suffix: 22
        // gives "22nd" and 112 gives "112th".
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + suffixes[i % 10];

        }
    }
}
