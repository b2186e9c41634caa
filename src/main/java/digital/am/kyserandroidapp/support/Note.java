/*
 * Stores one of twelve pitch classes as an index into parallel sharp and flat name tables, so one
 * note can be printed either way. Notes are created by name, shifted by semitones with wraparound,
 * and compared by index.
 */
package digital.am.kyserandroidapp.support;

public class Note implements Comparable<Note> {
  private static String[] notesSharp = {
    "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B"
  };
  private static String[] notesFlat = {
    "C", "D♭", "D", "E♭", "E", "F", "G♭", "G", "A♭", "A", "B♭", "B"
  };
  private int noteIndex;

  private Note(int noteIndex) {
    this.noteIndex = noteIndex;
  }

  static Note createFrom(String name) {
    int noteIndex = convertNameToIndex(name);
    return new Note(noteIndex);
  }

  public Note transpose(int amount) {
    int newNoteIndex = noteIndex + amount;
    // Java's % keeps the sign, so a negative result is corrected on the next line. Example: B (11)
    // up 2 gives 13 % 12 = 1, which is C♯. C (0) down 1 gives -1, which becomes 11, B.
    newNoteIndex %= notesSharp.length;
    if (newNoteIndex < 0) newNoteIndex += notesSharp.length;
    return new Note(newNoteIndex);
  }

  public String asFlat() {
    return notesFlat[noteIndex];
  }

  public String asSharp() {
    return notesSharp[noteIndex];
  }

  private static int convertNameToIndex(String name) {
    // Natural names appear in both tables at the same index, so either search gives the same
    // index. A name found in neither table throws.
    for (int i = 0; i < notesSharp.length; i++) {
      if (name.equals(notesSharp[i])) return i;
    }
    for (int i = 0; i < notesFlat.length; i++) {
      if (name.equals(notesFlat[i])) return i;
    }
    throw new Error("Note name not recognized.");
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other instanceof Note && noteIndex == ((Note) other).noteIndex;
  }

  @Override
  public int compareTo(Note o) {
    // Orders notes by index within one octave, with C lowest and B highest.
    return this.noteIndex - o.noteIndex;
  }
}
