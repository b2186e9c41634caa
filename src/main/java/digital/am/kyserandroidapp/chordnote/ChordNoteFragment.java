/*
 * Steps through the full ChordFactory chord list one fingering at a time and shows the selected
 * chord on a large fretboard with its transposed note name. currentChord is an index into
 * chordFactory.getChords(). The previous and next buttons move it with wrap-around, and the
 * change-fingering button opens ChordSelectorActivity, whose returned grid index replaces it in
 * onActivityResult. The capo position is kept in the host NavigationActivity. Every change ends in
 * updateUi, which rereads the index and the capo position and redraws.
 */
package digital.am.kyserandroidapp.chordnote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import digital.am.kyserandroidapp.NavigationActivity;
import digital.am.kyserandroidapp.R;
import digital.am.kyserandroidapp.support.BigFretboardView;
import digital.am.kyserandroidapp.support.Chord;
import digital.am.kyserandroidapp.support.ChordFactory;
import digital.am.kyserandroidapp.support.Note;

public class ChordNoteFragment extends Fragment implements View.OnClickListener {

    Button capoBtn;
    Button changeFingeringBtn;
    Button fingeringPrevBtn;
    Button fingeringNextBtn;
    TextView noteName;
    BigFretboardView fretboard;

    ChordFactory chordFactory = ChordFactory.getInstance();
    /**
     * This is an index into chordFactory.getChords(). It starts at the first chord and can also be
     * set directly from the selector's result.
     */
    int currentChord = 0;
    boolean preferFlats = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chord_note, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Link to the note name and capo button UI elements
        noteName = view.findViewById(R.id.noteName);
        capoBtn = view.findViewById(R.id.capoSelectBtn);
        capoBtn.setOnClickListener(this);

        // Link to the fretboard view
        fretboard = view.findViewById(R.id.fretboard);

        // Add click support for the fingering buttons
        fingeringPrevBtn = view.findViewById(R.id.fingeringPrevBtn);
        fingeringPrevBtn.setOnClickListener(this);
        fingeringNextBtn = view.findViewById(R.id.fingeringNextBtn);
        fingeringNextBtn.setOnClickListener(this);
        changeFingeringBtn = view.findViewById(R.id.changeFingeringBtn);
        changeFingeringBtn.setOnClickListener(this);

        // Get the UI updated
        updateUi();
    }

    @Override
    public void onResume() {
        // Each resume points the host's instructions screen at this mode's page, replacing the
        // value the fingering mode sets.
        super.onResume();

        // Set the new instructions activity for this screen
        ((NavigationActivity)getActivity()).setInstructionsActivity(NoteInstructionActivity.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.capoSelectBtn:
                showCapoSelectionPopup(view);
                break;
            case R.id.changeFingeringBtn:
                // onActivityResult accepts a result only when it carries this request code 1.
                startActivityForResult(new Intent(this.getActivity(), ChordSelectorActivity.class), 1);
                break;
            case R.id.fingeringNextBtn:
                changeCurrentChord(1);
                break;
            case R.id.fingeringPrevBtn:
                changeCurrentChord(-1);
                break;
        }
    }

    /**
     * Displays the capo option selection menu.
     * @param anchor The view to anchor the popup to.
     */
    private void showCapoSelectionPopup(View anchor) {
        PopupMenu popup = new PopupMenu(this.getActivity(), anchor);
        popup.getMenuInflater().inflate(R.menu.capo_selection_options, popup.getMenu());
        popup.setOnMenuItemClickListener(item -> {
            // Set the new capo position
            int[] capoIds = new int[] {R.id.capoSelectionNone, R.id.capoSelection1, R.id.capoSelection2, R.id.capoSelection3,
                    R.id.capoSelection4, R.id.capoSelection5, R.id.capoSelection6, R.id.capoSelection7,
                    R.id.capoSelection8, R.id.capoSelection9, R.id.capoSelection10 };
            int capoSelection;
            // The index mapping is the same as in the fingering mode: the list position is the
            // capo fret from 0 to 10, and an id that matches nothing leaves 11.
            for (capoSelection = 0; capoSelection < 11; capoSelection++) {
                if (capoIds[capoSelection] == item.getItemId() ) {
                    break;
                }
            }

            // Update our UI
            setCapoPosition(capoSelection);
            updateUi();

            return true;
        });
        popup.show();
    }

    private void changeCurrentChord(int delta) {
        // Wrap around within the bounds of the chord count
        currentChord = (currentChord + delta) % chordFactory.getChords().size();
        // Java's % keeps the sign of the left operand, so stepping back from 0 gives a negative
        // value and needs the list size added. With 12 chords, (0 - 1) % 12 = -1, then -1 + 12 =
        // 11; stepping forward from 11 gives 12 % 12 = 0. An empty chord list makes the % throw
        // ArithmeticException.
        if (currentChord < 0) currentChord = (currentChord + chordFactory.getChords().size());

        // Update the UI
        updateUi();
    }

    /*
     * Helper methods
     */

    private void setCapoPosition(int capoPosition) { ((NavigationActivity)getActivity()).setCapoPosition(capoPosition); }

    private int getCapoPosition() { return ((NavigationActivity)getActivity()).getCapoPosition(); }

    /*
     * UI Methods
     */

    /**
     * Update the UI to reflect the current chord/capo position.
     */
    private void updateUi() {
        // Update the capo display
        capoBtn.setText(ChordFactory.getCapoPositionLabel(getCapoPosition()).toUpperCase());

        // Update the chord display
        Chord chord = chordFactory.getChords().get(currentChord);

        changeFingeringBtn.setText(chord.shortName(true).toUpperCase());

        // The shown name is the chord root transposed by the capo position. The fretboard, by
        // contrast, gets the untransposed chord together with the capo value.
        Note name = chord.baseNote.transpose(getCapoPosition());
        String label = name.asFlat();
        // When the flat and sharp spellings differ, both are shown joined by " / ". The chord type
        // is then appended in upper case after a space.
        if (!name.asFlat().equals(name.asSharp()))
            label = name.asFlat() + " / " + name.asSharp();
        label = label.concat(" ").concat(chord.modulation.toUpperCase());
        noteName.setText(label);
        fretboard.setState(chord, getCapoPosition());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled selector returns RESULT_CANCELED, so currentChord stays unchanged. The
        // default of 0 applies only when the extra is missing from an OK result.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            currentChord = data.getIntExtra(ChordSelectorActivity.SELECTED_CHORD, 0);
            updateUi();
        }
    }
}
